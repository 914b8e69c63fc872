/*
 * Runs the purchase screen for the product picked by the "index" extra, through either Alipay or
 * WeChat Pay. The Alipay path fetches order info on a worker thread, runs the blocking PayTask on
 * another thread, and posts the result to mHandler on the main thread. The WeChat path fetches
 * prepay fields, builds a PayReq and hands it to WeChat; its outcome comes back as a local
 * broadcast to paySuccessBroadcastReceiver. Both paths end in handleSuccessPay, which extends the
 * stored VIP or ad-free status, records the purchase on the server when a user is stored,
 * broadcasts completion and closes the screen.
 */
package com.mivitra.metronome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.mivitra.metronome.Util.AppUtil;
import com.mivitra.metronome.Util.NetClient;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class PayActivity extends AppCompatActivity {
    String TAG = "devlog";
    int pay_style = 0;//0:alipay 1:wechat
    private IWXAPI iwxapi;
    /**
     * Product slot used to index Singleton's productions and prices arrays; handleLocalVIPStatus
     * also maps it to a term (0 month, 1 year, 2 hundred years, 3 ad removal).
     */
    int index;
    private final BroadcastReceiver paySuccessBroadcastReceiver = new PaySuccessBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        Intent intent = getIntent();
        // Without the extra, the first product (0) is shown and sold.
        index = intent.getIntExtra("index", 0);

        AppUtil.setStatusBarFullTransparent(this);

        ImageView back_img = findViewById(R.id.back_img);
        back_img.setOnClickListener(new BackButtonOnClickListener());

        TextView detail_tv = findViewById(R.id.detail_tv);
        TextView price_tv = findViewById(R.id.price_tv);
        detail_tv.setText(getString(R.string.order_detail) + getString(Singleton.getInstance().productions[index]));
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // The "0.00" pattern always prints two decimals, so a price of 6 shows as ￥6.00 and 12.5
        // as ￥12.50.
        price_tv.setText(getString(R.string.order_amount) + "￥" + decimalFormat.format(Singleton.getInstance().prices[index]));

        Button pay_button = findViewById(R.id.pay_button);
        pay_button.setOnClickListener(new ConfirmPayButtonClickListener());

        RelativeLayout rl_1 = findViewById(R.id.rl_1);
        // Both rows share one listener, which tells them apart by view id.
        rl_1.setOnClickListener(changePayStyleListener);
        RelativeLayout rl_2 = findViewById(R.id.rl_2);
        rl_2.setOnClickListener(changePayStyleListener);

        regToWx();
        //微信支付结果广播
        IntentFilter intentFilter = new IntentFilter("付款结果");
        // WeChat reports its result as a local broadcast with this action string, carrying an int
        // "pay_result" extra.
        LocalBroadcastManager.getInstance(PayActivity.this).registerReceiver(paySuccessBroadcastReceiver, intentFilter);
    }

    // A closed pay screen must not take the result of a later purchase as its own.
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(PayActivity.this).unregisterReceiver(paySuccessBroadcastReceiver);
        super.onDestroy();
    }

    class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    class ConfirmPayButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Any other pay_style value makes the button do nothing.
            if (pay_style == 0) {
                payWithAlipay();
            } else if (pay_style == 1) {
                payWithWechat();
            }
        }
    }

    private View.OnClickListener changePayStyleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView select_1 = findViewById(R.id.select_1);
            ImageView select_2 = findViewById(R.id.select_2);
            // Any view other than rl_1 selects WeChat, and the two check images are toggled so
            // only the chosen one is visible.
            if (view.getId() == R.id.rl_1) {
                pay_style = 0;
                select_1.setVisibility(View.VISIBLE);
                select_2.setVisibility(View.INVISIBLE);
            } else {
                pay_style = 1;
                select_1.setVisibility(View.INVISIBLE);
                select_2.setVisibility(View.VISIBLE);
            }

        }
    };

    private class PaySuccessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the extra gets -2 and takes the failure toast, like any non-zero
            // code.
            int pay_result = intent.getIntExtra("pay_result", -2);
            if (pay_result == 0) {
                handleSuccessPay();
            } else {
                Toast.makeText(PayActivity.this, getString(R.string.pay_failed), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Runs on the main thread from both payment paths. Local status is saved first, so a failed or
     * ignored server call cannot undo the purchase on this device.
     */
    void handleSuccessPay() {
        handleLocalVIPStatus();
        String user = Singleton.getInstance().sp.getString("user", "");
        // A stored user shorter than six characters is treated as not signed in: instead of a
        // server record, a broadcast asks other screens to prompt registration.
        if (user.length() < 6) {
            Intent remind_register_intent = new Intent("提醒注册");
            LocalBroadcastManager.getInstance(PayActivity.this).sendBroadcast(remind_register_intent);
        } else {
            long time_long = System.currentTimeMillis();
            // The server record carries the user, the product index as sku and the payment time in
            // epoch milliseconds.
            String url = "http://api.example/paid/metronome_paid_add.php?user=" + user + "&sku=" + index + "&pay_time=" + time_long;
            // Both callbacks are empty, so the server's answer or a network failure has no effect
            // here.
            NetClient.getNetClient().callNet(url, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                }
            });
        }
        // Sent on both branches above, just before the screen closes.
        Intent alert_over_intent = new Intent("付款并保存成功");
        LocalBroadcastManager.getInstance(PayActivity.this).sendBroadcast(alert_over_intent);
        finish();
    }

    /**
     * Index 3 sets the ad-free flag; other indices extend "expire_date", an int in yyyyMMdd form.
     */
    void handleLocalVIPStatus() {
        Singleton singleton = Singleton.getInstance();
        if (index == 3) {
            singleton.sp.edit().putBoolean("remove_ad", true).apply();
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            int expire_date = singleton.sp.getInt("expire_date", 0);
            // yyyyMMdd integers sort in date order because year, month and day digits run from
            // most to least significant, so a plain < compares dates.
            int now_date = Integer.parseInt(simpleDateFormat.format(new Date()));
            // A lapsed or never-set expiry (0) restarts from today, while one still in the future
            // is extended from its own end, so buying early loses no remaining days.
            if (expire_date < now_date) {
                expire_date = now_date;
            }

            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            Date now = new Date();
            try {
                // If parsing fails, now keeps the current time and the term is added to today.
                now = simpleDateFormat.parse("" + expire_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            calendar.setTime(now);
            // Indices above 2 add nothing, so the saved value is just the later of the old expiry
            // and today.
            if (index == 0) {
                calendar.add(Calendar.MONTH, 1);
            } else if (index == 1) {
                calendar.add(Calendar.YEAR, 1);
            } else if (index == 2) {
                calendar.add(Calendar.YEAR, 100);
            }
            int new_expire = Integer.parseInt(simpleDateFormat.format(calendar.getTime()));
            singleton.sp.edit().putInt("expire_date", new_expire).apply();
        }
    }

    /**
     * Registers the app id with WeChat, then registers it again whenever WeChat broadcasts its
     * refresh action.
     */
    private void regToWx() {
        iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");
        registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                iwxapi.registerApp("YOUR_WECHAT_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Network fetch runs on a new thread so the UI stays responsive; any exception, including a
     * failed fetch, shows a "failed" toast through runOnUiThread.
     */
    void payWithAlipay() {
        new Thread() {
            public void run() {
                try {
                    String requestUrl = "http://api.example/alipay/orderinfo_metronome.php?description=" + getString(Singleton.getInstance().productions[index])
                            + "&price=" + new DecimalFormat("0.00").format(Singleton.getInstance().prices[index]);
                    String orderInfo = AppUtil.getHtmlResource(requestUrl);
                    Log.e(TAG, "run: " + orderInfo);
                    alipayV2(orderInfo);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PayActivity.this, "failed", Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on its own thread; the result
     * map goes to mHandler.
     */
    public void alipayV2(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.e(TAG, result.toString());
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Toasts and handleSuccessPay must run on the main thread, which is where mHandler
                // delivers messages.
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created with the no-argument Handler constructor while the activity is constructed on the
     * main thread, so it is bound to the main looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (resultStatus.equals("9000")) {
                        handleSuccessPay();
                    } else {
                        Toast.makeText(PayActivity.this, getString(R.string.pay_failed), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }

        ;
    };

    //微信支付
    void payWithWechat() {
        // The server returns the prepay fields as JSON; a body that is not JSON throws in the
        // JSONObject constructor and shows the "failed" toast.
        new Thread() {
            public void run() {
                try {
                    String requestUrl = "http://api.example/wechat/pre_id_metronome.php?description=" + getString(Singleton.getInstance().productions[index])
                            + "&price=" + new DecimalFormat("0.00").format(Singleton.getInstance().prices[index]);
                    String orderInfo = AppUtil.getHtmlResource(requestUrl);
                    JSONObject json = new JSONObject(orderInfo);
                    PayReq request = new PayReq();
                    request.appId = "YOUR_WECHAT_APP_ID";
                    request.partnerId = "YOUR_WECHAT_PARTNER_ID";
                    // optString yields an empty string for a missing key instead of throwing, so
                    // missing fields reach WeChat rather than the catch block.
                    request.prepayId = json.optString("prepay_id");
                    request.packageValue = "Sign=WXPay";
                    request.nonceStr = json.optString("nonceStr");
                    request.timeStamp = json.optString("timeStamp");
                    request.sign = json.optString("paySign");
                    // Only hands the request to WeChat; success or failure arrives later through
                    // paySuccessBroadcastReceiver.
                    iwxapi.sendReq(request);

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PayActivity.this, "failed", Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                }

            }
        }.start();
    }
}
