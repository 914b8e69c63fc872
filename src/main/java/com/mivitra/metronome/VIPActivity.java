/*
 * Shows the account and membership status and sends the user on to login, registration, payment or
 * a help screen. configureVIPStatusTextView reads the user name and expiry value through Singleton
 * and sets the texts and button visibility. It runs in onCreate, after logout, and whenever one of
 * three local broadcasts arrives; a fourth broadcast opens a dialog urging registration. The buy
 * buttons open PayActivity with an index taken from the tapped button's tag, but only once a user
 * name is present; otherwise a dialog offers sign-up or login by clicking the header buttons.
 */
package com.mivitra.metronome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivitra.metronome.Util.AppUtil;

public class VIPActivity extends AppCompatActivity {
    String TAG = "marlow";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        AppUtil.setStatusBarFullTransparent(this);

        ImageView back = findViewById(R.id.back_img);
        back.setOnClickListener(new BackButtonOnClickListener());

        configureVIPStatusTextView();

        Button buy_0 = findViewById(R.id.buy_button_0);
        Button buy_1 = findViewById(R.id.buy_button_1);
        Button buy_2 = findViewById(R.id.buy_button_2);
        Button buy_3 = findViewById(R.id.buy_button_3);
        // All four buttons share one listener class; the product chosen comes from each button's
        // tag, which BuyButtonPressed reads.
        buy_0.setOnClickListener(new BuyButtonPressed());
        buy_1.setOnClickListener(new BuyButtonPressed());
        buy_2.setOnClickListener(new BuyButtonPressed());
        buy_3.setOnClickListener(new BuyButtonPressed());

        TextView productTextView_0 = findViewById(R.id.product_tv_0);
        TextView productTextView_1 = findViewById(R.id.product_tv_1);
        TextView productTextView_2 = findViewById(R.id.product_tv_2);
        TextView productTextView_3 = findViewById(R.id.product_tv_3);
        // The price is wrapped in del, so Html.fromHtml draws it struck through after the product
        // name.
        productTextView_0.setText(Html.fromHtml(getString(R.string.production_0) + "    <del>" + getString(R.string.price_0) + "</del>"));
        productTextView_1.setText(Html.fromHtml(getString(R.string.production_1) + "    <del>" + getString(R.string.price_1) + "</del>"));
        productTextView_2.setText(Html.fromHtml(getString(R.string.production_2) + "    <del>" + getString(R.string.price_2) + "</del>"));
        productTextView_3.setText(Html.fromHtml(getString(R.string.production_3) + "    <del>" + getString(R.string.price_3) + "</del>"));

        Button question = findViewById(R.id.normal_question_button);
        // These listener fields get their values from initializers when the activity is
        // constructed, so they are not null by the time onCreate runs.
        question.setOnClickListener(normalQuestionButtonPressed);

        Button registerNow = findViewById(R.id.register_now);
        Button register = findViewById(R.id.register_btn);
        // Both buttons open RegisterActivity through the same listener.
        registerNow.setOnClickListener(registerNowClickListener);
        register.setOnClickListener(registerNowClickListener);

        Button login = findViewById(R.id.login_btn);
        login.setOnClickListener(loginButtonClickListener);

        Button logout = findViewById(R.id.logout_btn);
        logout.setOnClickListener(logoutButtonClickListener);

        // Receivers match these action strings exactly, so a sender must use the same text. The
        // first three receivers only refresh the status area; the fourth shows a reminder dialog.
        IntentFilter filter = new IntentFilter("付款并保存成功");
        LocalBroadcastManager.getInstance(this).registerReceiver(new PaySuccessBroadcastReceiver(), filter);

        IntentFilter filter_1 = new IntentFilter("注册成功");
        LocalBroadcastManager.getInstance(this).registerReceiver(new RegisterSuccessBroadcastReceiver(), filter_1);

        IntentFilter filter_2 = new IntentFilter("登陆成功");
        LocalBroadcastManager.getInstance(this).registerReceiver(new LoginSuccessBroadcastReceiver(), filter_2);

        IntentFilter filter_3 = new IntentFilter("提醒注册");
        LocalBroadcastManager.getInstance(this).registerReceiver(new RemindRegisterBroadcastReceiver(), filter_3);
    }

    /**
     * A non-empty user name counts as logged in here, the same test that gates buying. expireDate
     * defaults to 0 and is printed as the raw integer after the expiry label.
     */
    void configureVIPStatusTextView() {
        TextView userNameTextView = findViewById(R.id.account_tv);
        Button login = findViewById(R.id.login_btn);
        Button register = findViewById(R.id.register_btn);
        Button logout = findViewById(R.id.logout_btn);
        TextView vip_status = findViewById(R.id.vip_status_tv);
        Button sign_up_button = findViewById(R.id.register_now);

        Singleton singleton = Singleton.getInstance();
        String userName = singleton.sp.getString("user", "");
        int expireDate = singleton.sp.getInt("expire_date", 0);
        if (userName.length() > 0) {
            userNameTextView.setText(userName + " " + getString(R.string.welcome));
            // INVISIBLE keeps the space that login and register take up, so the header does not
            // shift when logout appears; the sign-up button uses GONE and gives up its space.
            login.setVisibility(View.INVISIBLE);
            register.setVisibility(View.INVISIBLE);
            logout.setVisibility(View.VISIBLE);
            if (singleton.isVIP()) {
                vip_status.setText(getString(R.string.vip_will_expired) + " " + expireDate);
            } else {
                vip_status.setText(R.string.not_vip_yet);
            }
            // A logged-in user never sees the sign-up button, whether VIP or not.
            sign_up_button.setVisibility(View.GONE);
        } else {
            userNameTextView.setText(R.string.not_logged_in);
            login.setVisibility(View.VISIBLE);
            register.setVisibility(View.VISIBLE);
            logout.setVisibility(View.INVISIBLE);
            // Membership without a user name shows the expiry plus a reminder to register, and the
            // sign-up button is shown.
            if (singleton.isVIP()) {
                vip_status.setText(getString(R.string.vip_will_expired) + " " + expireDate + "\n" + getString(R.string.register_as_soon_as));
                sign_up_button.setVisibility(View.VISIBLE);
            } else {
                vip_status.setText(R.string.not_vip_yet);
                sign_up_button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The sign-up choice clicks register_btn so that its own listener opens RegisterActivity, just
     * as a direct tap would; cancel only closes the dialog.
     */
    private class RemindRegisterBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(VIPActivity.this)
                    .setTitle(getString(R.string.notice))
                    .setMessage(getString(R.string.register_as_soon_as))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.sign_up), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Button button = findViewById(R.id.register_btn);
                            button.performClick();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {}
                    })
                    .create()
                    .show();
        }
    }

    /**
     * This and the next two receivers only re-read the saved values, so the sender must save the
     * new user or expiry before broadcasting, or the refresh shows the old state.
     */
    private class RegisterSuccessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            configureVIPStatusTextView();
        }
    }

    private class PaySuccessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            configureVIPStatusTextView();
        }
    }

    private class LoginSuccessBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            configureVIPStatusTextView();
        }
    }

    /**
     * Opens LoginActivity; the status area changes only when the login broadcast arrives
     * afterwards.
     */
    private View.OnClickListener loginButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(VIPActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener logoutButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A blank user makes every later length check treat the user as logged out, and the
            // password is blanked as well. The refresh that follows switches the header to the
            // logged-out state at once.
            Singleton.getInstance().sp.edit().putString("user", "").apply();
            Singleton.getInstance().sp.edit().putString("password", "").apply();
            configureVIPStatusTextView();
            AppUtil.makeToast(VIPActivity.this, VIPActivity.this.getString(R.string.log_out_ed));
        }
    };

    private View.OnClickListener normalQuestionButtonPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(VIPActivity.this, QuestionActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener registerNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(VIPActivity.this, RegisterActivity.class);
            startActivity(intent);
        }
    };

    /**
     * The tag must be a numeric string such as "2"; a missing or non-numeric tag makes
     * Integer.parseInt throw NumberFormatException.
     */
    class BuyButtonPressed implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String userName = Singleton.getInstance().sp.getString("user", "");
            if (userName.length() > 0) {
                int index = Integer.parseInt(String.valueOf(v.getTag()));
                Intent intent = new Intent(VIPActivity.this, PayActivity.class);
                intent.putExtra("index", index);
                startActivity(intent);
            } else {
                // Sign-up is the negative button and log-in the positive one; each dismisses the
                // dialog and then clicks the matching header button, reusing that button's
                // listener.
                new AlertDialog.Builder(VIPActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.please_login_or_signup)
                        .setNegativeButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Button button = findViewById(R.id.register_btn);
                                button.performClick();
                            }
                        })
                        .setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Button button = findViewById(R.id.login_btn);
                                button.performClick();
                            }
                        })
                        .create().show();
            }
        }
    }

    class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }
}
