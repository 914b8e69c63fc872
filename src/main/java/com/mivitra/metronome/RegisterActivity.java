package com.mivitra.metronome;

/**
 * Signs up with a user name and password at the back end; the login screen's form and steps,
 * with "注册成功" broadcast on success.
 */
public class RegisterActivity extends LoginActivity {
    @Override
    int buttonText() {
        return R.string.sign_up;
    }

    @Override
    String accountUrl() {
        return "http://api.example/account/metronome_register.php";
    }

    @Override
    String successAction() {
        return "注册成功";
    }

    @Override
    int failedText() {
        return R.string.register_failed;
    }
}
