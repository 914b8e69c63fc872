/*
 * Runs the metronome's main screen. It builds every view in code, keeps the bpm, the paihao index
 * and the jiezou type in the shared Singleton and its preferences, and starts or stops the
 * AudioTrackPlayer. The bpm can change from the seek bar, the two arrow buttons, tapping the BPM
 * text or the rate-name list. Each of these paths stores the new value, stops playback if it was
 * running, rebuilds the player's sound data and then restarts playback, either after a delay or at
 * once. onPeriodicNotificationMethod turns beats into indicator blinks, a jiezou-strip animation
 * and an optional torch flash on the first beat of each bar. A one-second timer counts this
 * session's and today's practice seconds and saves the daily total to preferences.
 */
package com.mivitra.metronome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.mivitra.metronome.Util.AdManager;
import com.mivitra.metronome.Util.AppUtil;
import com.mivitra.metronome.Util.StatusBarUtil;
import com.mivitra.metronome.tuner.TunerActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Views are created in onCreate in a fixed order because later configure methods read the ids or
 * layout params of earlier views. Whether sound is playing is read from
 * audioTrackPlayer.audioTrack.getPlayState() each time rather than kept in a field.
 */
public class MetronomeActivity extends AppCompatActivity {
    AudioTrackPlayer audioTrackPlayer;
    IndicatorLayout indicatorLayout;
    JiezouTypeLayout jiezouTypeLayout;
    ConstraintLayout controlLayout;

    ImageView start_button;
    TextView time_tv,bpm_tv;
    SeekBar seekBar;
    ImageButton setting_button,account_button;
    RateNameLayout rate_name_layout;
    ImageView yinfu_imageview;

    String TAG = "richard";
    /**
     * Bpm range. The seek bar maps progress 0..220 onto 30..250, and both the arrow buttons and
     * tap tempo keep values inside it.
     */
    int bpm_max = 250;
    int bpm_min = 30;

    /**
     * Height of the indicator strip; the jiezou strip uses it plus 15 dp. It is a quarter of
     * Singleton's screen_h_c, read while the activity is being constructed, so that value must
     * already be set by then.
     */
    int base_height = (int)(Singleton.getInstance().screen_h_c*0.25f);

    /**
     * Practice seconds. The first is today's running total, restored from and saved to
     * preferences; the second counts from the last press of play and is shown after the slash.
     */
    int today_exercise_time = 0,this_exercise_time = 0;

    /**
     * Set when a bpm change stopped playback, so that a restart happens only if the user was
     * playing. bpm_change_delay_handler carries that pending restart.
     */
    boolean playing_state_changed_because_modifybpm = false;
    Handler bpm_change_delay_handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this);

        setContentView(R.layout.activity_metronome);

        // The player is created before the views because start_button_method and all the change
        // handlers query its audioTrack.
        audioTrackPlayer = new AudioTrackPlayer(this);
        // Order matters here. The BPM text sets the yinfu image's horizontal constraints, the seek
        // bar and arrow buttons hang off the BPM text, and the round buttons hang off the start
        // button. makeChain needs all five column views to exist.
        configureIndicatorLayout();
        configureJiezouTypeLayout();
        configureControlLayout();
        configureStartButton();
        initTimeTextView();
        configureYinfuImageView();
        configureBPMTextView();
        configureSeekBar();
        configureJiaJianButton();
        configureSettingButton();
        configureAccountButton();
        configureTunerButton();
        configureRateNameButton();
        makeChain();

        AppUtil.checkPrivacy(this);

        // The three course overlays appear only on the first launch. The flag is written right
        // away, so leaving without dismissing them still counts as shown.
        if(!Singleton.getInstance().sp.getBoolean("course_shown", false))
        {
            configureCourseViews();
            Singleton.getInstance().sp.edit().putBoolean("course_shown", true).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a day change that happened in the background resets today's
        // total before the next tick.
        configureTimeTextView();

        // The screen stays on by default. The preference is re-read on each resume, so a changed
        // value takes effect when the user returns.
        boolean keep_screen_on = Singleton.getInstance().sp.getBoolean("keep_screen_on", true);
        if(keep_screen_on)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Stops the practice clock and any pending restart, then stops and frees the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimeHandler();
        // Dropping the pending restarts keeps posted runnables from toggling a player that the
        // next line releases.
        bpm_change_delay_handler.removeCallbacksAndMessages(null);
        paihao_change_delay_handler.removeCallbacksAndMessages(null);
        jiezou_type_change_delay_handler.removeCallbacksAndMessages(null);
        audioTrackPlayer.release();
    }

    /**
     * Acts only on the first subdivision of each beat. notification_count_sub is a running
     * subdivision count, and the length of the current jiezou_type_array entry gives subdivisions
     * per beat. Example: with an entry of length 2 and a paihao_up_array value of 4, a count of 6
     * gives beat 3 and blinks indicator 3, while a count of 7 is skipped.
     */
    void onPeriodicNotificationMethod(int notification_count_sub){
        Singleton singleton = Singleton.getInstance();
        int paihao_child_count = singleton.jiezou_type_array[singleton.getJiezou_type()].length;
        if(notification_count_sub%paihao_child_count!=0)
            return;
        int paihao_count_sub = notification_count_sub/paihao_child_count;
        // The paihao_up_array entry is the number of beats per bar, so indicators must have at
        // least that many entries.
        int paihao_n = singleton.paihao_up_array[singleton.paihao];
        int paihao_this = paihao_count_sub%paihao_n;
        int bpm = singleton.sp.getInt("bpm", 60);
        // One beat in ms, using integer division: 120 bpm gives 500 and 70 bpm gives 857.
        long visibility_time = 60000/bpm;
        Indicator indicator = indicatorLayout.indicators[paihao_this];
        indicator.handleBlink(visibility_time);
        jiezouTypeLayout.shadowViewWidthChangeAnimation(visibility_time);
        // The torch flashes only on beat 0 of the bar and only when heavy_light is on; it is
        // switched off 50 ms later.
        if(paihao_this==0) {
            if(singleton.sp.getBoolean("heavy_light", false)) {
                lightsOn23(this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightsOff23();
                    }
                }, 50);
            }
        }
    }

    /**
     * Top strip of indicators, placed below the status bar and base_height tall.
     * configureIndicators is called after the strip has been added to main_layout.
     */
    void configureIndicatorLayout(){
        indicatorLayout = new IndicatorLayout(this);
        indicatorLayout.setId(View.generateViewId());
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,base_height);
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topMargin = AppUtil.getStatusBarHeight(this);
        lp.leftMargin = AppUtil.dip2px(this,0);
        lp.rightMargin = AppUtil.dip2px(this,0);
        ConstraintLayout main_layout = findViewById(R.id.main_layout);
        main_layout.addView(indicatorLayout,lp);
        indicatorLayout.configureIndicators();
    }
    /**
     * Strip placed directly under the indicators, 15 dp taller than base_height, with a 2 dp gap.
     */
    void configureJiezouTypeLayout(){
        jiezouTypeLayout = new JiezouTypeLayout(this);
        jiezouTypeLayout.setId(View.generateViewId());
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,base_height+AppUtil.dip2px(this,15));
        lp.topToBottom = indicatorLayout.getId();
        lp.topMargin = AppUtil.dip2px(this,2);
        lp.leftMargin=AppUtil.dip2px(this,0);
        lp.rightMargin = AppUtil.dip2px(this,0);
        ConstraintLayout main_layout = findViewById(R.id.main_layout);
        main_layout.addView(jiezouTypeLayout,lp);
        jiezouTypeLayout.configureJiezouTypes();
    }
    /**
     * A height of 0 with top and bottom constraints makes this panel fill the space from the
     * jiezou strip to the bottom of the screen. All remaining controls are added inside it.
     */
    void configureControlLayout(){
        controlLayout = new ConstraintLayout(this);
        controlLayout.setId(View.generateViewId());
        controlLayout.setBackgroundColor(getResources().getColor(R.color.second_bg_color));
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToBottom = jiezouTypeLayout.getId();
        lp.topMargin = AppUtil.dip2px(this,2);
        ConstraintLayout main_layout = findViewById(R.id.main_layout);
        main_layout.addView(controlLayout, lp);
    }
    /**
     * Square play/stop image. Width and height 0 with a 1:1 ratio take their size from
     * constraints, and its vertical constraints are set only in makeChain.
     */
    void configureStartButton(){
        start_button = new ImageView(this);
        start_button.setId(View.generateViewId());
        start_button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        start_button.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play));
        start_button.setBackgroundColor(Color.TRANSPARENT);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(0, 0);
        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomMargin = AppUtil.dip2px(this, 30);
        lp.dimensionRatio = "1:1";
        controlLayout.addView(start_button, lp);
        start_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start_button_method();
                // Runs after the toggle, so the ad code sees the new play state.
                if(AdManager.shouldInterstitialADBeShow()) configureAdmobInterstitialAd();
            }
        });
    }
    /**
     * The single toggle used by every control. It reads the track's live state, so two calls in a
     * row return to the original state. Starting resets and starts the session timer; stopping
     * freezes it.
     */
    void start_button_method(){
        if (audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            audioTrackPlayer.stop();
            start_button.setImageDrawable(AppCompatResources.getDrawable(MetronomeActivity.this, R.drawable.play));
            stopTimeHandler();
        }
        else {
            audioTrackPlayer.play();
            start_button.setImageDrawable(AppCompatResources.getDrawable(MetronomeActivity.this, R.drawable.stop));
            startTimeHandler();
        }
    }
    /**
     * Loads an ad when playback has just started and shows it when playback has just stopped. Any
     * other play state does nothing.
     */
    void configureAdmobInterstitialAd(){
        if (audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            AdManager.sharedManager().loadAdmobInterstitialAd(this);
        }
        else if(audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED){
            AdManager.sharedManager().showAdmobInterstitialAd(this);
        }
    }

    /**
     * Image above the BPM text, 10% of the panel's height. It shows jz_00 when paihao is above 2
     * and jz_0 otherwise, the same rule paihaoChanged uses. Its horizontal constraints come from
     * configureBPMTextView and its vertical ones from makeChain.
     */
    void configureYinfuImageView(){
        yinfu_imageview = new ImageView(this);
        yinfu_imageview.setId(View.generateViewId());
        yinfu_imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        yinfu_imageview.setBackgroundColor(getResources().getColor(R.color.third_bg_color));
        int resId;
        if(Singleton.getInstance().paihao>2)
            resId = R.drawable.jz_00;
        else
            resId = R.drawable.jz_0;
        yinfu_imageview.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resId, null));
        ConstraintLayout.LayoutParams lp_iv = new ConstraintLayout.LayoutParams(0, 0);
        lp_iv.matchConstraintPercentHeight = 0.1f;
        lp_iv.topMargin = AppUtil.dip2px(this, 15);
        controlLayout.addView(yinfu_imageview, lp_iv);
    }
    /**
     * Large bpm readout at an 8:5 aspect ratio, auto-sized on one line. Tapping it feeds
     * bpmTvTaped.
     */
    void configureBPMTextView(){
        bpm_tv = new TextView(this);
        bpm_tv.setId(View.generateViewId());
        bpm_tv.setTextColor(Color.WHITE);
        bpm_tv.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(bpm_tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        bpm_tv.setGravity(Gravity.CENTER);
        bpm_tv.setBackgroundColor(getResources().getColor(R.color.third_bg_color));
        bpm_tv.setTypeface(Typeface.MONOSPACE);
        Singleton singleton = Singleton.getInstance();
        // The preference key bpm, defaulting to 60, holds the current tempo for the whole screen.
        bpm_tv.setText(""+singleton.sp.getInt("bpm", 60));
        ConstraintLayout.LayoutParams lp_tv = new ConstraintLayout.LayoutParams(0, 0);
        lp_tv.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp_tv.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        lp_tv.dimensionRatio = "8:5";
        controlLayout.addView(bpm_tv, lp_tv);
        bpm_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bpmTvTaped();
            }
        });

        // Centers the yinfu image over the BPM text. This needs yinfu_imageview to exist, so
        // configureYinfuImageView must run first.
        ConstraintLayout.LayoutParams lp_iv = (ConstraintLayout.LayoutParams)yinfu_imageview.getLayoutParams();
        lp_iv.leftToLeft = bpm_tv.getId();
        lp_iv.rightToRight = bpm_tv.getId();
    }
    void configureSeekBar(){
        seekBar = new SeekBar(this);
        seekBar.setId(View.generateViewId());
        seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.sb_thumb, null));
        // Progress is bpm minus bpm_min: a max of 220 covers 30..250, and 60 bpm sits at progress
        // 30.
        seekBar.setMax(bpm_max-bpm_min);
        Singleton singleton = Singleton.getInstance();
        seekBar.setProgress(singleton.sp.getInt("bpm", 60)-bpm_min);
        ConstraintLayout.LayoutParams lp_sb = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.WRAP_CONTENT);
        lp_sb.topToBottom = bpm_tv.getId();
        lp_sb.topMargin = AppUtil.dip2px(this, 15);
        controlLayout.addView(seekBar, lp_sb);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled. setProgress calls from the arrow buttons, tap tempo
                // and rate names report fromUser as false, so they don't come back through here.
                if(fromUser) {
                    Singleton.getInstance().sp.edit().putInt("bpm", bpm_min+progress).apply();
                    bpm_tv.setText(""+(bpm_min+progress));
                    // The first change during playback stops it and sets the flag. Later changes
                    // in the same drag find playback already stopped and only rebuild the sound
                    // data.
                    bpmChangedByUser();
                    change_rate_name_because_bpm_changed();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts playback 500 ms after the finger lifts, and only if the drag stopped
                // it. removeMessages(0) also drops runnables posted to this handler, whose
                // messages carry what 0, so only the latest restart stays pending.
                if(playing_state_changed_because_modifybpm) {
                    bpm_change_delay_handler.removeMessages(0);
                    bpm_change_delay_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            start_button_method();
                            playing_state_changed_because_modifybpm = false;
                        }
                    }, 500);
                }
            }
        });
    }
    /**
     * Clock text, 6% of the panel's height. The null check keeps a second call from adding another
     * view.
     */
    void initTimeTextView(){
        if(time_tv==null) {
            time_tv = new TextView(this);
            time_tv.setId(View.generateViewId());
            time_tv.setMaxLines(1);
            time_tv.setGravity(Gravity.CENTER);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(time_tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            time_tv.setTextColor(Color.WHITE);
            time_tv.setTypeface(Typeface.MONOSPACE);
            ConstraintLayout.LayoutParams lp_time_tv = new ConstraintLayout.LayoutParams(0, 0);
            lp_time_tv.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            lp_time_tv.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            lp_time_tv.matchConstraintPercentHeight = 0.06f;
            lp_time_tv.topMargin = AppUtil.dip2px(this, 20);
            controlLayout.addView(time_tv, lp_time_tv);
        }
    }

    void configureTimeTextView(){
        Singleton singleton = Singleton.getInstance();
        // Today is formatted as an eight-digit year-month-day number in a fixed locale, so the
        // stored value does not depend on the device locale.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        String today_day_s = sf.format(new Date());
        int today_day = Integer.parseInt(today_day_s);
        int date_last_exercise = singleton.sp.getInt("date_last_exercise", 20200202);
        // If the stored last practice day differs, the daily total restarts at zero and is saved.
        // Otherwise an in-memory total of 0 is refilled from preferences, while a nonzero one is
        // kept because it can be ahead of the last save.
        if(date_last_exercise!=today_day){
            // a new day starts counting from zero
            today_exercise_time = 0;
            singleton.sp.edit().putInt("date_last_exercise",today_day).putInt("today_exercise_time",0).apply();
        }
        else{
            if(today_exercise_time==0)
                today_exercise_time = singleton.sp.getInt("today_exercise_time", 0);
        }
        // Shows today as mm:ss / session as mm:ss. For example, 125 seconds prints as 02:05;
        // minutes past 99 simply print more digits.
        NumberFormat nf = new DecimalFormat("00");
        time_tv.setText(""+nf.format((today_exercise_time/60))+":"+nf.format((today_exercise_time%60))
                +"/"+nf.format((this_exercise_time/60))+":"+nf.format((this_exercise_time%60)));
    }

    /**
     * The settings, account and tuner buttons form a row to the right of the start button,
     * centered on it vertically, each one placed after the previous button's id.
     */
    void configureSettingButton(){
        setting_button = new ImageButton(this);
        setting_button.setId(View.generateViewId());
        setting_button.setImageDrawable(getDrawable(R.drawable.setting));
        setting_button.setBackgroundColor(Color.TRANSPARENT);
        ConstraintLayout.LayoutParams  lp_setting_button = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_setting_button.leftToRight = start_button.getId();
        lp_setting_button.topToTop = start_button.getId();
        lp_setting_button.bottomToBottom = start_button.getId();
        lp_setting_button.leftMargin = AppUtil.dip2px(this,20);
        controlLayout.addView(setting_button, lp_setting_button);
        setting_button.setOnClickListener(settingButtonClickListener);
    }
    void configureAccountButton(){
        account_button = new ImageButton(this);
        account_button.setId(View.generateViewId());
        account_button.setImageDrawable(getDrawable(R.drawable.account));
        account_button.setBackgroundColor(Color.TRANSPARENT);
        ConstraintLayout.LayoutParams  lp_account_button = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_account_button.leftToRight = setting_button.getId();
        lp_account_button.topToTop = start_button.getId();
        lp_account_button.bottomToBottom = start_button.getId();
        lp_account_button.leftMargin = AppUtil.dip2px(this,10);
        controlLayout.addView(account_button, lp_account_button);
        account_button.setOnClickListener(accountButtonClickListener);
    }
    void configureTunerButton(){
        ImageButton tuner_button = new ImageButton(this);
        tuner_button.setImageDrawable(getDrawable(R.drawable.tyq));
        tuner_button.setBackgroundColor(Color.TRANSPARENT);
        ConstraintLayout.LayoutParams  lp_account_button = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_account_button.leftToRight = account_button.getId();
        lp_account_button.topToTop = start_button.getId();
        lp_account_button.bottomToBottom = start_button.getId();
        lp_account_button.leftMargin = AppUtil.dip2px(this,10);
        controlLayout.addView(tuner_button, lp_account_button);
        tuner_button.setOnClickListener(tunerButtonClickListener);
    }
    /**
     * The rate-name control sits between the panel's left edge and the start button, centered on
     * the button vertically.
     */
    void configureRateNameButton(){
        rate_name_layout = new RateNameLayout(this);
        ConstraintLayout.LayoutParams lp_rate_name = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_rate_name.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp_rate_name.rightToLeft = start_button.getId();
        lp_rate_name.topToTop = start_button.getId();
        lp_rate_name.bottomToBottom = start_button.getId();
        controlLayout.addView(rate_name_layout, lp_rate_name);
    }

    /**
     * Each navigation button stops playback before opening the next screen. Nothing in this
     * activity restarts it on return.
     */
    View.OnClickListener settingButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                start_button_method();

            Intent intent = new Intent(MetronomeActivity.this, SettingActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener accountButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                start_button_method();

            Intent intent = new Intent(MetronomeActivity.this, VIPActivity.class);
            startActivity(intent);
        }
    };
    View.OnClickListener tunerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                start_button_method();

            Intent intent = new Intent(MetronomeActivity.this, TunerActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Shared step for every bpm change: stop playback if it is running and record that, then
     * rebuild the player's sound data in every case. Restarting is left to the caller, which
     * chooses the delay.
     */
    void bpmChangedByUser(){
        if (audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            start_button_method();
            playing_state_changed_because_modifybpm = true;
        }
        audioTrackPlayer.configureBytesPerSound();
    }
    /**
     * Arrow buttons to the left and right of the BPM text. The tag holds the step, -1 or 1, which
     * the shared listener adds to the stored bpm.
     */
    void configureJiaJianButton(){
        LongButton jianButton = new LongButton(this);
        jianButton.setId(View.generateViewId());
        jianButton.setTag(-1);
        jianButton.setImageDrawable(getDrawable(R.drawable.leftbtn));
        ConstraintLayout.LayoutParams lp_btn = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_btn.rightToLeft = bpm_tv.getId();
        lp_btn.topToTop = bpm_tv.getId();
        lp_btn.bottomToBottom = bpm_tv.getId();
        lp_btn.rightMargin = AppUtil.dip2px(this, 20);
        controlLayout.addView(jianButton, lp_btn);
        jianButton.setOnClickListener(jiaJianButtonOnClickListener);
        LongButton jiaButton = new LongButton(this);
        jiaButton.setId(View.generateViewId());
        jiaButton.setTag(1);
        jiaButton.setImageDrawable(getDrawable(R.drawable.rightbtn));
        ConstraintLayout.LayoutParams lp_btn1 = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_btn1.leftToRight = bpm_tv.getId();
        lp_btn1.topToTop = bpm_tv.getId();
        lp_btn1.bottomToBottom = bpm_tv.getId();
        lp_btn1.leftMargin = AppUtil.dip2px(this, 20);
        controlLayout.addView(jiaButton, lp_btn1);
        jiaButton.setOnClickListener(jiaJianButtonOnClickListener);
    }
    private View.OnClickListener jiaJianButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (int) v.getTag();
            int bpm = Singleton.getInstance().sp.getInt("bpm", 60)+tag;
            // Out-of-range results are ignored: at 250, the +1 button gives 251 and does nothing;
            // at 30, the -1 button gives 29 and does nothing.
            if(bpm>bpm_max||bpm<bpm_min)
                return;
            bpm_tv.setText(""+bpm);
            // The preference is written before bpmChangedByUser, so later reads of bpm, such as
            // the blink length in onPeriodicNotificationMethod, see the new value.
            Singleton.getInstance().sp.edit().putInt("bpm", bpm).apply();
            seekBar.setProgress(bpm-bpm_min);
            bpmChangedByUser();
            change_rate_name_because_bpm_changed();
            // Each click reschedules the restart, so a run of quick clicks restarts playback once,
            // 500 ms after the last click.
            if(playing_state_changed_because_modifybpm) {
                bpm_change_delay_handler.removeMessages(0);
                bpm_change_delay_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start_button_method();
                        playing_state_changed_because_modifybpm = false;
                    }
                }, 500);
            }
        }
    };
    /**
     * Links the yinfu image, BPM text, seek bar, clock and start button into one vertical chain
     * from the panel's top to its bottom, so they share the panel's height. All five views must
     * exist before this runs.
     */
    void makeChain(){
        ConstraintLayout.LayoutParams lp_iv = (ConstraintLayout.LayoutParams) yinfu_imageview.getLayoutParams();
        lp_iv.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp_iv.bottomToTop = bpm_tv.getId();

        ConstraintLayout.LayoutParams lp_tv = (ConstraintLayout.LayoutParams) bpm_tv.getLayoutParams();
        lp_tv.topToBottom = yinfu_imageview.getId();
        lp_tv.bottomToTop = seekBar.getId();

        ConstraintLayout.LayoutParams lp_sb = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
        lp_sb.topToBottom = bpm_tv.getId();
        lp_sb.bottomToTop = time_tv.getId();

        ConstraintLayout.LayoutParams lp_time_tv = (ConstraintLayout.LayoutParams) time_tv.getLayoutParams();
        lp_time_tv.topToBottom = seekBar.getId();
        lp_time_tv.bottomToTop = start_button.getId();

        ConstraintLayout.LayoutParams lp_start_button = (ConstraintLayout.LayoutParams) start_button.getLayoutParams();
        lp_start_button.topToBottom = time_tv.getId();
        lp_start_button.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
    }
    //三连击
    long[] tap = {0,0,0};
    /**
     * Tap tempo over the last three taps, kept in tap as a sliding window. A gap of more than 3000
     * ms clears the older tap, so three taps with gaps of at most 3 s each are needed. The result
     * is 60000 over the mean gap: taps at 0, 500 and 1000 ms give 1000/2 = 500 ms and 120 bpm,
     * while 200 ms gaps give 300, clamped to 250.
     */
    void bpmTvTaped(){
        tap[0] = tap[1];
        tap[1] = tap[2];
        tap[2] = System.currentTimeMillis();
        if(tap[1]-tap[0]>3000)
            tap[0] = 0;
        if(tap[2]-tap[1]>3000)
            tap[1] = 0;
        if(tap[0]>0&&tap[1]>0&&tap[2]>0){
            int bpm_tap = (int) (tap[2]-tap[0]);
            bpm_tap/=2;
            bpm_tap = 60000/bpm_tap;
            if(bpm_tap>bpm_max)
                bpm_tap=bpm_max;
            if(bpm_tap<bpm_min)
                bpm_tap=bpm_min;

            // An unchanged bpm skips the whole update, so playback is not interrupted.
            if(bpm_tap!=Singleton.getInstance().sp.getInt("bpm", 60)) {
                bpm_tv.setText("" + bpm_tap);
                Singleton.getInstance().sp.edit().putInt("bpm", bpm_tap).apply();
                seekBar.setProgress(bpm_tap-bpm_min);
                bpmChangedByUser();
                change_rate_name_because_bpm_changed();

                if (playing_state_changed_because_modifybpm) {
                    bpm_change_delay_handler.removeMessages(0);
                    bpm_change_delay_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            start_button_method();
                            playing_state_changed_because_modifybpm = false;
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * The same stop-and-restart flag, used for paihao changes. It has its own handler, so
     * removeMessages here cannot cancel a pending bpm restart.
     */
    boolean playing_state_changed_because_modify_paihao = false;
    Handler paihao_change_delay_handler = new Handler();
    /**
     * Called when paihao changes. It stops playback if running, rebuilds the sound data and
     * schedules its own 500 ms restart. It then reloads the jiezou button icon by resource name
     * (jz_ plus the jiezou type, or jz_00 when paihao is above 2), rebuilds the jiezou choices and
     * swaps the yinfu image.
     */
    void paihaoChanged(){
        //用户修改了拍号
        if (audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            start_button_method();
            playing_state_changed_because_modify_paihao = true;
        }
        audioTrackPlayer.configureBytesPerSound();

        if(playing_state_changed_because_modify_paihao) {
            paihao_change_delay_handler.removeMessages(0);
            paihao_change_delay_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    start_button_method();
                    playing_state_changed_because_modify_paihao = false;
                }
            }, 500);
        }
        Singleton singleton = Singleton.getInstance();
        String id = "jz_"+singleton.getJiezou_type();
        if(singleton.paihao>2)
            id = "jz_00";
        int resId = getResources().getIdentifier(id, "drawable", getPackageName());
        jiezouTypeLayout.jiezouTypeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resId, null));
        jiezouTypeLayout.configureJiezouTypes();

        int yinfuResId;
        if(Singleton.getInstance().paihao>2)
            yinfuResId = R.drawable.jz_00;
        else
            yinfuResId = R.drawable.jz_0;
        yinfu_imageview.setImageDrawable(ResourcesCompat.getDrawable(getResources(), yinfuResId, null));
    }

    boolean playing_state_changed_because_modify_jiezou_type = false;
    Handler jiezou_type_change_delay_handler = new Handler();
    /**
     * The same stop, rebuild and 500 ms restart as paihaoChanged, for a jiezou type change,
     * without any image updates.
     */
    void jiezouTypeChanged(){
        if (audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            start_button_method();
            playing_state_changed_because_modify_jiezou_type = true;
        }
        audioTrackPlayer.configureBytesPerSound();

        if(playing_state_changed_because_modify_jiezou_type) {
            jiezou_type_change_delay_handler.removeMessages(0);
            jiezou_type_change_delay_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    start_button_method();
                    playing_state_changed_because_modify_jiezou_type = false;
                }
            }, 500);
        }
    }

    /**
     * Session clock. time_runnable is posted once a second while playing.
     */
    private Handler time_handler = new Handler();
    private Runnable time_runnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself before doing its work, so the tick keeps running until
            // stopTimeHandler removes it.
            time_handler.postDelayed(this, 1000);
            // Both counts rise together, so today's total includes every session second.
            this_exercise_time++;
            today_exercise_time++;
            NumberFormat nf = new DecimalFormat("00");
            time_tv.setText(""+nf.format((today_exercise_time/60))+":"+nf.format((today_exercise_time%60))
                    +"/"+nf.format((this_exercise_time/60))+":"+nf.format((this_exercise_time%60)));

            // The daily total is saved only when it reaches a multiple of ten seconds, such as 10,
            // 20 or 30.
            if(today_exercise_time%10 ==0)
                Singleton.getInstance().sp.edit().putInt("today_exercise_time",today_exercise_time).apply();
        }
    };
    /**
     * Shows today's total with the session part zeroed, resets the session count and schedules the
     * first tick one second later.
     */
    void startTimeHandler(){
        NumberFormat nf = new DecimalFormat("00");
        time_tv.setText(""+nf.format((today_exercise_time/60))+":"+nf.format((today_exercise_time%60))
                +"/"+"00"+":"+"00");
        this_exercise_time = 0;
        time_handler.postDelayed(time_runnable, 1000);
    }
    /**
     * Only cancels the next tick. Both counters keep their values, so the clock still shows the
     * stopped session.
     */
    void stopTimeHandler(){
        time_handler.removeCallbacks(time_runnable);
    }

    /**
     * CameraManager.setTorchMode exists from API level 23.
     */
    private boolean upVersionM() {
        return android.os.Build.VERSION.SDK_INT >= 23;
    }
    CameraManager cameraManager;
    /**
     * Turns off the torch on camera id 0 only if lightsOn23 stored a manager, then drops it so
     * that a second call does nothing. Any exception is ignored.
     */
    private void lightsOff23() {
        if (upVersionM()) {
            try {
                if (cameraManager == null) {
                    return;
                }
                cameraManager.setTorchMode("0", false);
                cameraManager = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Keeps the manager so lightsOff23 can switch off the same torch. A camera 0 with no flash unit
     * throws IllegalArgumentException, which is ignored like an access error.
     */
    private void lightsOn23(Context context) {
        if (upVersionM()) {
            try {
                cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                cameraManager.setTorchMode("0", true);
            } catch (CameraAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by the three course overlays; a tap hides only the overlay that was tapped.
     */
    private View.OnClickListener courseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setVisibility(View.GONE);
        }
    };
    /**
     * Three semi-transparent white panels (alpha 160) showing course_1, course_2 and course_3.
     * Each covers one area (the indicators, the jiezou strip and the control panel) with a 20 px
     * inset, and each is dismissed on its own.
     */
    void configureCourseViews(){
        ConstraintLayout main_layout = findViewById(R.id.main_layout);
        TextView tv1 = new TextView(this);
        tv1.setTextColor(getResources().getColor(R.color.black));
        tv1.setTextSize(20);
        tv1.setPadding(10,20,10,20);
        tv1.setText(R.string.course_1);
        tv1.setBackgroundColor(Color.argb(160,255,255,255));
        ConstraintLayout.LayoutParams lp1 = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        lp1.leftToLeft = indicatorLayout.getId();
        lp1.rightToRight = indicatorLayout.getId();
        lp1.topToTop = indicatorLayout.getId();
        lp1.bottomToBottom = indicatorLayout.getId();
        lp1.setMargins(20,20,20,20);
        tv1.setOnClickListener(courseClickListener);
        main_layout.addView(tv1, lp1);

        TextView tv2 = new TextView(this);
        tv2.setTextColor(getResources().getColor(R.color.black));
        tv2.setTextSize(20);
        tv2.setPadding(10,20,10,20);
        tv2.setText(R.string.course_2);
        tv2.setBackgroundColor(Color.argb(160,255,255,255));
        ConstraintLayout.LayoutParams lp2 = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        lp2.leftToLeft = jiezouTypeLayout.getId();
        lp2.rightToRight = jiezouTypeLayout.getId();
        lp2.topToTop = jiezouTypeLayout.getId();
        lp2.bottomToBottom = jiezouTypeLayout.getId();
        lp2.setMargins(20,20,20,20);
        tv2.setOnClickListener(courseClickListener);
        main_layout.addView(tv2, lp2);

        TextView tv3 = new TextView(this);
        tv3.setTextColor(getResources().getColor(R.color.black));
        tv3.setTextSize(20);
        tv3.setPadding(10,20,10,20);
        tv3.setText(R.string.course_3);
        tv3.setBackgroundColor(Color.argb(160,255,255,255));
        ConstraintLayout.LayoutParams lp3 = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        lp3.leftToLeft = controlLayout.getId();
        lp3.rightToRight = controlLayout.getId();
        lp3.topToTop = controlLayout.getId();
        lp3.bottomToBottom = controlLayout.getId();
        lp3.setMargins(20,20,20,20);
        tv3.setOnClickListener(courseClickListener);
        main_layout.addView(tv3, lp3);
    }

    /**
     * Package-visible version of the account button's action: stops playback, then opens
     * VIPActivity.
     */
    void showVIPActivity() {
        if (audioTrackPlayer.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            start_button_method();

        Intent intent = new Intent(MetronomeActivity.this, VIPActivity.class);
        startActivity(intent);
    }
    /**
     * Sets bpm to the middle of the chosen rate element's range, using integer division: a min of
     * 60 and a max of 76 give 68. Unlike the other paths, it restarts playback at once instead of
     * after 500 ms, and it does not call change_rate_name_because_bpm_changed.
     */
    void rateNameChanged(int item){
        Log.e(TAG, "rateNameChanged: ");
        Singleton singleton = Singleton.getInstance();
        int bpm = (singleton.rate_elements.get(item).min+ singleton.rate_elements.get(item).max)/2;
        bpm_tv.setText(""+bpm);
        singleton.sp.edit().putInt("bpm", bpm).apply();
        Log.e(TAG, "rateNameChanged: bpm"+(singleton.sp.getInt("bpm", 60)));
        seekBar.setProgress(bpm- bpm_min);
        bpmChangedByUser();

        if(playing_state_changed_because_modifybpm) {
            // Drops a restart still pending from an earlier change, which would stop it again.
            bpm_change_delay_handler.removeMessages(0);
            start_button_method();
            playing_state_changed_because_modifybpm = false;
        }
    }
    /**
     * BPM值改变，需要改变快速渐板文本
     */
    void change_rate_name_because_bpm_changed(){
        Singleton singleton = Singleton.getInstance();
        // The button always shows the name of the entry that bpm_to_rate_name_index picks. The
        // selection list is updated only if it has been created.
        int index = singleton.bpm_to_rate_name_index();
        rate_name_layout.rate_name_button.setText(singleton.rate_elements.get(index).name);

        if(rate_name_layout.rate_name_select_layout==null)
            return;
        for(int idx=0;idx<rate_name_layout.rate_name_select_layout.getChildCount();idx++){
            View v = rate_name_layout.rate_name_select_layout.getChildAt(idx);
            // Only ConstraintLayout children are rows carrying an Integer index tag; the matching
            // row turns play_green and the others go back to third_bg_color.
            if(!(v instanceof ConstraintLayout))
                continue;
            if(((Integer)v.getTag())==index){
                v.setBackgroundColor(rate_name_layout.context.getResources().getColor(R.color.play_green));
            }
            else{
                v.setBackgroundColor(rate_name_layout.context.getResources().getColor(R.color.third_bg_color));
            }
        }
    }
}
