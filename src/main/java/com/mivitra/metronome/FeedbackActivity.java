/*
 * Takes a feedback message and optional contact text, and mails them through SendMailUtil,
 * together with the device model, OS version and language, at most once an hour. The last attempt
 * time is kept as a formatted string under "feedbacktime" in the "config" preferences. On submit,
 * timeCompare() checks that stamp before anything is sent. Either outcome shows a dialog that
 * cannot be cancelled and whose button closes the activity.
 */
package com.mivitra.metronome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.metronome.Util.SystemUtil;
import com.mivitra.metronome.mail.SendMailUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedbackActivity extends AppCompatActivity {

    SharedPreferences sp;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setStatusBarFullTransparent();
        sp=getSharedPreferences("config",MODE_PRIVATE);
        editor=sp.edit();

        // An empty or whitespace-only message only shows a toast; nothing is sent and the stored
        // time is left alone.
        Button submit=findViewById(R.id.submit_button);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText contact = findViewById(R.id.feedback_contact_edit);
                EditText content = findViewById(R.id.feedback_content_edit);

                String content_str = content.getText().toString().trim();
                String contact_str = contact.getText().toString().trim();
                if (content_str.equals("")) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_content_hint, Toast.LENGTH_SHORT).show();
                } else {
                    contact.clearFocus();
                    content.clearFocus();

                    if (timeCompare()) {
                        //发送邮件
                        SendMailUtil.send("节拍器安卓/"+ SystemUtil.getSystemModel()+"/"+SystemUtil.getSystemVersion()+"/"+SystemUtil.getSystemLanguage(),contact_str+"\n"+content_str);

                        // Stamps the send time so the next attempt within the hour is refused.
                        updateDate();

                        AlertDialog.Builder builder=new AlertDialog.Builder(FeedbackActivity.this);
                        builder.setTitle(R.string.thanks);
                        builder.setMessage(R.string.str1);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        AlertDialog alertDialog=builder.create();
                        alertDialog.show();
                    }else{
                        AlertDialog.Builder builder=new AlertDialog.Builder(FeedbackActivity.this);
                        builder.setTitle(R.string.notice);
                        builder.setMessage(R.string.str2);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        AlertDialog alertDialog=builder.create();
                        alertDialog.show();
                    }
                }
            }
        });

        ImageView back_img = findViewById(R.id.back_img);
        back_img.setOnClickListener(new BackButtonOnClickListener());
    }
    class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }

    }

    /**
     * Locale.CHINA is used for both formatting and parsing, so the stored string always parses
     * back with the same pattern.
     */
    String updateDate(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String date = formatter.format(curDate);
        editor.putString("feedbacktime",date);
        editor.apply();
        return date;
    }

    //两次发送邮件的时间间隔不少于1个小时就返回true，否则返回false
    boolean timeCompare() {
        boolean passed = false;
        String olddate = sp.getString("feedbacktime", "2015-01-29 09:12:11");
        // This call also stores the current time, so a refused attempt restarts the hour as well
        // as a successful one does.
        String date = updateDate();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            Date date_olddate = df.parse(olddate);
            Date date_date = df.parse(date);
            long diff = date_date.getTime() - date_olddate.getTime(); // 获取时间差
            // Integer division by 3600000 ms truncates, so 59 minutes gives 0 and is refused,
            // while 61 minutes gives 1 and passes.
            long hour = diff / (1000 * 60 * 60); // 小时差
            if (hour >= 1) {
                passed = true;
            }
        } catch (ParseException e) {
            // If either string fails to parse, passed stays false and the send is refused.
            e.printStackTrace();
        }
        return passed;
    }

    protected void setStatusBarFullTransparent() {
        // On API 21+ the content is laid out under a fully transparent status bar; on 19–20 only
        // the translucent flag is used, and below that nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//21
            Window window = getWindow();
            int flag =  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(flag);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){//19
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
