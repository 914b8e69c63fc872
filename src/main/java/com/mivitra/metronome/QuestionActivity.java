/*
 * Shows a help page in a WebView built in code, loading the Chinese page when the app language is
 * "zh-CN" and the English page otherwise.
 */
package com.mivitra.metronome;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.metronome.Util.AppUtil;

public class QuestionActivity extends AppCompatActivity {

    /**
     * Compared as LANGUAGE_CN.equals(...), so a null language code falls to the English page
     * instead of throwing.
     */
    private final String LANGUAGE_CN = "zh-CN";
    private FrameLayout web_view_container;
    private WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        AppUtil.setStatusBarFullTransparent(this);
        initView();

        ImageView back_img = findViewById(R.id.back_img);
        back_img.setOnClickListener(new BackButtonOnClickListener());
    }

    private void initView() {
        web_view_container = findViewById(R.id.web_view_container);
        // The WebView is created with the application context and added to the layout container by
        // hand, not inflated from XML.
        web_view = new WebView(getApplicationContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        web_view.setLayoutParams(layoutParams);

        WebViewClient webViewClient = new WebViewClient();
        // With a WebViewClient set, links opened from the page load in this WebView rather than in
        // an external browser.
        web_view.setWebViewClient(webViewClient);
        web_view_container.addView(web_view);

        String language_code = AppUtil.getLanguage(this);
        if (LANGUAGE_CN.equals(language_code)) {
            web_view.loadUrl("https://docs.example/metronome_question_cn.html");
        } else {
            web_view.loadUrl("https://docs.example/metronome_question_en.html");
        }
    }

    class BackButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            finish();
        }
    }
}
