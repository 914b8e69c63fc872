/*
 * Reads a user name and password, sends them as URL-encoded query values in a GET through
 * NetClient, and reads a JSON reply in which code 0 means success. Subclasses reuse the whole flow
 * by overriding buttonText, accountUrl, successAction and failedText, as RegisterActivity does.
 * The network callbacks run off the main thread, so every UI step goes through runOnUiThread.
 */
package com.mivitra.metronome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivitra.metronome.Util.AppUtil;
import com.mivitra.metronome.Util.NetClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Logs in with a user name and password at the back end. On success the pair is saved in
 * Singleton's prefs, "登陆成功" is broadcast and the screen closes.
 */
public class LoginActivity extends AppCompatActivity {
    String TAG = "marlow";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppUtil.setStatusBarFullTransparent(this);

        ImageView back = findViewById(R.id.back_img);
        back.setOnClickListener(new BackButtonOnClickListener());

        Button confirm = findViewById(R.id.confirm_button);
        confirm.setText(buttonText());
        confirm.setOnClickListener(new ConfirmButtonOnClickListener());
    }

    /**
     * Together with the three hooks below, this is overridden by RegisterActivity.
     */
    int buttonText() {
        return R.string.log_in;
    }

    String accountUrl() {
        return "http://api.example/account/metronome_login.php";
    }

    String successAction() {
        return "登陆成功";
    }

    int failedText() {
        return R.string.login_failed;
    }

    class ConfirmButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            EditText user_edit = findViewById(R.id.user_edit);
            EditText password_edit = findViewById(R.id.password_edit);
            final String user = user_edit.getText().toString().trim();
            final String password = password_edit.getText().toString().trim();
            // The values are trimmed first, so a field holding only spaces counts as empty.
            if (user.length() == 0 || password.length() == 0) {
                AppUtil.makeToast(LoginActivity.this, getString(R.string.empty_field));
                return;
            }
            String url;
            // URLEncoder with "UTF-8" declares UnsupportedEncodingException, an IOException. Every
            // Java platform supports UTF-8, so this return is not reached in practice.
            try {
                url = accountUrl() + "?user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            } catch (IOException e) {
                return;
            }
            NetClient.getNetClient().callNet(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    showFailure(getString(failedText()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // A missing code reads as -1 and counts as failure; optString yields ""
                        // when there is no msg.
                        if (json.optInt("code", -1) == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // handleSuccess finishes the activity, so it is posted to the
                                    // UI thread.
                                    handleSuccess(user, password);
                                }
                            });
                        } else {
                            showFailure(getString(failedText()) + ": " + json.optString("msg"));
                        }
                    } catch (JSONException e) {
                        showFailure(getString(failedText()));
                    }
                }
            });
        }
    }

    void handleSuccess(String user, String password) {
        // Saving before the broadcast lets receivers read the new user from the prefs.
        Singleton.getInstance().sp.edit().putString("user", user).putString("password", password).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(successAction()));
        finish();
    }

    /**
     * Safe to call from OkHttp's thread, because the toast is posted to the UI thread.
     */
    void showFailure(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtil.makeToast(LoginActivity.this, text);
            }
        });
    }

    class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }
}
