/*
 * Holds one OkHttpClient for the app behind a lazy, synchronized getter. callNet queues GETs on
 * it, and AppUtil.getHtmlResource runs blocking calls on the same client.
 */
package com.mivitra.metronome.Util;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class NetClient {
    private static NetClient netClient;
    /**
     * Package-visible so AppUtil can make blocking calls with it.
     */
    final OkHttpClient client = new OkHttpClient();

    public static synchronized NetClient getNetClient() {
        if (netClient == null) {
            netClient = new NetClient();
        }
        return netClient;
    }

    /**
     * Asynchronous GET; the callback runs on OkHttp's thread.
     */
    public void callNet(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }
}
