/*
 * Full-screen activity that shows one course image, Chinese or English according to the app
 * language, with a back button that finishes it.
 */
package com.mivitra.metronome;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivitra.metronome.Util.AppUtil;

public class JiaochengActivity extends AppCompatActivity {

    private final String LANGUAGE_CN="zh-CN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jiaocheng);
        AppUtil.setStatusBarFullTransparent(this);

        findViewById(R.id.back_img).setOnClickListener(new BackButtonOnClickListener());

        ImageView jiaocheng_img=findViewById(R.id.imageView);
        // Only an exact "zh-CN" match selects course_cn. Any other value falls back to course_en,
        // including null, since equals on null returns false.
        if (LANGUAGE_CN.equals(AppUtil.getLanguage(this)))
            jiaocheng_img.setImageDrawable(getDrawable(R.drawable.course_cn));
        else
            jiaocheng_img.setImageDrawable(getDrawable(R.drawable.course_en));


    }

    class BackButtonOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            finish();
        }
    }
}
