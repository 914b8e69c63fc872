/*
 * Shows a tuner screen with a back button, a title, a clickable label naming the current Yueqi
 * view, a DynamicLayout and a Yueqi subclass chosen by the stored tuner_yueqi index. The index is
 * picked in a DialogPlus radio list. changeYueqi saves the pick and swaps the Yueqi view through
 * addYueqi. When singleton.isVIP() is true and RECORD_AUDIO is granted, a TarsosDSP dispatcher
 * reads the microphone on its own thread. A YIN pitch processor passes each estimate to the UI
 * thread, which writes it into singleton.frequency until onDestroy stops the dispatcher.
 */
package com.mivitra.metronome.tuner;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.suke.widget.SwitchButton;
import com.mivitra.metronome.R;
import com.mivitra.metronome.Singleton;
import com.mivitra.metronome.Util.AppUtil;

public class TunerActivity extends Activity{
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * results carrying any other code are ignored there.
     */
    public static final int RECORD_AUDIO_PERMISSION = 1;
    /**
     * Samples per second; the dispatcher and the PitchProcessor must get the same rate, because
     * the detector turns a period measured in samples into Hz with it.
     */
    public static final int SAMPLE_RATE=44100;
    /**
     * Samples per analysis buffer: 10240 / 44100 ≈ 0.232 s of audio behind each pitch estimate.
     */
    public static final int BUFFER_SIZE = 10240;
    /**
     * Samples shared by consecutive buffers, so the dispatcher advances 10240 - 1024 = 9216
     * samples (about 0.209 s) between estimates.
     */
    public static final int OVERLAP = 1024;
    String TAG ="tunerlog";
    /**
     * Recreated on every chooseYueqi call; changeYueqi dismisses whichever one was created last.
     */
    DialogPlus dialog;
    /**
     * Built on the first chooseYueqi call and reused by every later dialog, so the radio buttons
     * keep their checked state between openings.
     */
    ConstraintLayout chooseLayout;
    TextView yueqi_tv;
    /**
     * The Yueqi subclass now on screen; null until addYueqi first runs, and removed from
     * main_layout by changeYueqi before a replacement is added.
     */
    Yueqi yueqi;
    /**
     * Stays null unless configureAudioThread runs, which needs the VIP check and a granted
     * permission; onDestroy checks for null for that reason.
     */
    AudioDispatcher dispatcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuner);
        // 设置状态栏透明
        setStatusBarFullTransparent();
        Singleton singleton=Singleton.getInstance();
        //主体
        ConstraintLayout mainLayout = findViewById(R.id.main_layout);
        //返回
        ImageView backIV = new ImageView(this);
        // The generated id lets the title and the Yueqi label pin their top and bottom to this
        // view, which centres them on its 50dp height.
        backIV.setId(View.generateViewId());
        backIV.setImageDrawable(AppCompatResources.getDrawable(this,R.drawable.back));
        backIV.setOnClickListener(v -> finish());
        ConstraintLayout.LayoutParams backLP = new ConstraintLayout.LayoutParams(AppUtil.dip2px(TunerActivity.this,50), AppUtil.dip2px(TunerActivity.this,50));
        backLP.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        backLP.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        mainLayout.addView(backIV, backLP);
        //标题
        TextView titleTV = new TextView(this);
        titleTV.setId(View.generateViewId());
        titleTV.setText(R.string.Tuner);
        titleTV.setTextColor(Color.WHITE);
        titleTV.setTextSize(20);
        ConstraintLayout.LayoutParams titleLP = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        titleLP.topToTop = backIV.getId();
        titleLP.bottomToBottom = backIV.getId();
        titleLP.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        titleLP.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        mainLayout.addView(titleTV, titleLP);
        //当前乐器
        yueqi_tv = new TextView(this);
        yueqi_tv.setId(View.generateViewId());
        yueqi_tv.setText(R.string.yueqi);
        yueqi_tv.setTextColor(Color.WHITE);
        yueqi_tv.setTextSize(16);
        yueqi_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseYueqi();
            }
        });
        ConstraintLayout.LayoutParams yueqi_tv_LP = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        yueqi_tv_LP.topToTop = backIV.getId();
        yueqi_tv_LP.bottomToBottom = backIV.getId();
        yueqi_tv_LP.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        yueqi_tv_LP.rightMargin=AppUtil.dip2px(TunerActivity.this,15);
        mainLayout.addView(yueqi_tv, yueqi_tv_LP);
        //仪表+乐器
        DynamicLayout dynamicLayout = new DynamicLayout(this);
        dynamicLayout.setId(View.generateViewId());
        // A height of 0 lets ConstraintLayout size this view from its constraints rather than its
        // content; it starts just below the back button.
        ConstraintLayout.LayoutParams dynamicLayoutLP = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,0);
        dynamicLayoutLP.topToBottom = backIV.getId();
        dynamicLayoutLP.matchConstraintPercentHeight = 0.45f;
        mainLayout.addView(dynamicLayout, dynamicLayoutLP);
        // Runs only after yueqi_tv exists, because addYueqi sets its text, and chooseYueqi may
        // open the picker at once when no index is stored.
        configureYueqi();
        //自动识别
        SwitchButton auto_sw = findViewById(R.id.auto_sw);
        auto_sw.setChecked(true);
        auto_sw.setShadowEffect(true);
        // auto_sw and auto_tv come from the XML layout; bringToFront moves them to the end of
        // their parent's child order so they draw over earlier siblings.
        auto_sw.bringToFront();
        auto_sw.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
            }
        });
        TextView auto_tv = findViewById(R.id.auto_tv);
        auto_tv.bringToFront();

        // Non-VIP users only get the notice dialog: no dispatcher is created and the microphone is
        // never opened.
        if (singleton.isVIP()) {
            //检查是否有录音权限
            if(ContextCompat.checkSelfPermission(TunerActivity.this, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED){
                // With the permission missing, capture waits until onRequestPermissionsResult
                // calls configureAudioThread.
                requestRecordAudioPermission();
            }else{
                Log.e("tunerlog", "onCreate: "+"有录音权限" );
                configureAudioThread();
            }
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(TunerActivity.this).create();
            alertDialog.setTitle(getString(R.string.vip_notice_4));
            alertDialog.setMessage(getString(R.string.vip_notice_4));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", (dialog, which) -> dialog.dismiss());
            alertDialog.show();
        }


    }

    /**
     * Stops the dispatcher, which ends the audio thread and closes the microphone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dispatcher != null) dispatcher.stop();
    }

    /**
     * Wires the microphone to the PitchProcessor and then to the handler below. The dispatcher's
     * run loop keeps reading the microphone, so it runs on its own thread until onDestroy calls
     * stop().
     */
    private void configureAudioThread(){
        dispatcher =
                AudioDispatcherFactory.fromDefaultMicrophone(SAMPLE_RATE,BUFFER_SIZE,OVERLAP);
        //connect them into a pipeline.
        PitchDetectionHandler pdh = new PitchDetectionHandler() {
            @Override
            public void handlePitch(PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent) {
                // handlePitch runs on the audio thread once per buffer. The estimate is copied
                // into a final local so the posted Runnable can capture it. TarsosDSP reports -1
                // when it finds no pitch, and that value is passed on unchanged.
                final float pitch=pitchDetectionResult.getPitch();
                // Posting to the UI thread means the write to singleton.frequency happens on the
                // main thread, where UI code reading it also runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Singleton singleton=Singleton.getInstance();
                        singleton.frequency=pitch;
                    }
                });
            }
        };
        // The buffer size given here must equal the dispatcher's BUFFER_SIZE, since YIN analyses
        // exactly the buffers the dispatcher hands over.
        AudioProcessor pitchProcessor =  new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN, SAMPLE_RATE, BUFFER_SIZE,pdh);
        dispatcher.addAudioProcessor(pitchProcessor);
        //start the dispatcher.
        new Thread(dispatcher,"Audio Thread").start();
    }
    // 设置状态栏透明
    protected void setStatusBarFullTransparent(){
        // setStatusBarColor takes effect only when FLAG_TRANSLUCENT_STATUS is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set. The two LAYOUT flags let the content extend
        // under the status bar, which the transparent colour then shows through.
        Window window = getWindow();
        //activity全屏显示，但状态栏不会被隐藏覆盖，状态栏依然可见，Activity顶端布局部分会被状态栏遮住。
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);
        //导航栏颜色也可以正常设置
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
    private void requestRecordAudioPermission() {
        // The answer arrives asynchronously in onRequestPermissionsResult with the same request
        // code.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},RECORD_AUDIO_PERMISSION);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RECORD_AUDIO_PERMISSION:
                // An empty result array (an interrupted request) does nothing, so capture stays
                // off until the screen is created again. Only index 0 is checked because exactly
                // one permission was requested.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.e("tunerlog", "onRequestPermissionsResult: "+"获取到录音权限" );
                        configureAudioThread();

                    } else {
                        // On denial the user is told why the microphone is needed, and no
                        // dispatcher is created.
                        AlertDialog alertDialog = new AlertDialog.Builder(TunerActivity.this).create();
                        alertDialog.setTitle(getString(R.string.require_record_permission));
                        alertDialog.setMessage(getString(R.string.record_permission_infomation));
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",(dialog, which) -> dialog.dismiss());
                        alertDialog.show();
                    }
                }
                break;
        }
    }



    /**
     * -1 is the default returned when no tuner_yueqi index has been stored yet. In that case the
     * picker opens instead of a Yueqi view, and a Yueqi view appears only once changeYueqi saves a
     * choice.
     */
    void configureYueqi(){
        Singleton singleton= Singleton.getInstance();
        //调音器还未设定乐器，必须选择
        if (singleton.sp.getInt("tuner_yueqi",-1) == -1) {
            chooseYueqi();
        }
        else{
            addYueqi();
        }
    }
    void chooseYueqi(){
        Singleton singleton= Singleton.getInstance();
        // Later calls skip this block and show the already-built chooseLayout again.
        if(chooseLayout==null){
            chooseLayout = new ConstraintLayout(TunerActivity.this);
            chooseLayout.setId(View.generateViewId());
            chooseLayout.setBackgroundColor(Color.LTGRAY);
            // The panel is half of singleton.screen_h_c tall, e.g. 1000 px when screen_h_c is
            // 2000.
            ConstraintLayout.LayoutParams chooseLP = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    (int) (singleton.screen_h_c * 0.5f));
            chooseLayout.setLayoutParams(chooseLP);

            TextView chooseTitle = new TextView(TunerActivity.this);
            chooseTitle.setId(View.generateViewId());
            chooseTitle.setText(R.string.select_yueqi);//请选择一个乐器
            chooseTitle.setTextSize(18);
            chooseTitle.setGravity(Gravity.CENTER);
            ConstraintLayout.LayoutParams chooseTitle_lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, AppUtil.dip2px(TunerActivity.this,50));
            chooseTitle_lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            chooseTitle_lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            chooseTitle_lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            chooseLayout.addView(chooseTitle, chooseTitle_lp);
            // A label's position in this array is the value stored as tuner_yueqi, and it must
            // match the case order in addYueqi: 0 and 1 select the first two entries, and any
            // other value falls to the third.
            int[] texts=new int[]{R.string.guitar_chord_6,R.string.bass_chord_4,R.string.ukulele};
            int checked_index=singleton.sp.getInt("tuner_yueqi",-1);
            RadioGroup chooseRadioGroup = new RadioGroup(TunerActivity.this);
            chooseRadioGroup.setId(View.generateViewId());
            // The listener is attached before the buttons exist, so pre-checking the stored index
            // below already calls changeYueqi. That call sees the same index and returns without
            // touching dialog, which is still null on the first opening.
            chooseRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    changeYueqi(group,checkedId);
                }
            });
            ConstraintLayout.LayoutParams chooseRadioGroup_lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
            chooseRadioGroup_lp.topToBottom=chooseTitle.getId();
            chooseRadioGroup_lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            chooseLayout.addView(chooseRadioGroup, chooseRadioGroup_lp);

            for (int i = 0; i < 3; i++) {
                RadioButton radioButton = new RadioButton(TunerActivity.this);
                radioButton.setId(View.generateViewId());
                radioButton.setText(texts[i]);
                radioButton.setTextSize(18);
                // The tag holds the position as a string, e.g. "1". changeYueqi parses it back
                // because the RadioGroup reports only the generated view id.
                radioButton.setTag(i + "");
                ConstraintLayout.LayoutParams radioButtonLP = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, AppUtil.dip2px(TunerActivity.this,50));
                radioButtonLP.leftMargin = AppUtil.dip2px(TunerActivity.this,20);
                radioButtonLP.rightMargin = AppUtil.dip2px(TunerActivity.this,20);
                radioButtonLP.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                radioButtonLP.topMargin = AppUtil.dip2px(TunerActivity.this,10);
                chooseRadioGroup.addView(radioButton, radioButtonLP);
                // With no stored index (-1), no button starts checked, so whatever the user first
                // picks differs from the stored value and gets applied.
                if (i == checked_index) {
                    radioButton.setChecked(true);
                }
            }

        }
        // Each call wraps the same chooseLayout in a new DialogPlus and overwrites the field, so
        // changeYueqi dismisses the latest dialog.
        dialog = DialogPlus.newDialog(TunerActivity.this)
                .setContentHolder(new ViewHolder(chooseLayout))
                .setContentWidth(ConstraintLayout.LayoutParams.MATCH_PARENT)
                .setContentHeight(ConstraintLayout.LayoutParams.WRAP_CONTENT)
                .setExpanded(false)
                .create();
        dialog.show();

    }
    /**
     * checkedId is the checked view id, not a position; the position comes from the tag.
     * Choosing the current instrument changes nothing and leaves the dialog open.
     */
    void changeYueqi(RadioGroup group,int checkedId){
              // Turns the tag set in chooseYueqi back into a position, e.g. "2" → 2.
              int checked_index = Integer.parseInt(group.findViewById(checkedId).getTag()+"");
                Singleton singleton = Singleton.getInstance();
                //当前乐器
                int yueqi_index = singleton.sp.getInt("tuner_yueqi", -1);
                Log.e(TAG, "changeYueqi: "+checked_index );
                //不是当前乐器才改变
                if (yueqi_index != checked_index) {
                    // Saved before addYueqi runs, because addYueqi reads the index back from
                    // storage rather than taking it as an argument.
                    singleton.sp.edit().putInt("tuner_yueqi", checked_index).apply();
                    ConstraintLayout mainLayout = findViewById(R.id.main_layout);
                    //先删除之前的
                    if(yueqi!=null&&yueqi.getParent()!=null){
                        mainLayout.removeView(yueqi);
                    }
                    addYueqi();
                    // chooseYueqi assigns dialog before the user can tap a button, so it is set
                    // whenever this branch runs.
                    dialog.dismiss();
                }
    }
    /**
     * Builds a new Yueqi for the stored index: 0 gives YueqiJita, 1 gives YueqiBass, and -1, 2 or
     * any other value gives YueqiUkulele. yueqi_tv is set to the matching label. This method only
     * adds the view; callers must remove any previous one first.
     */
    void addYueqi(){
        ConstraintLayout mainLayout = findViewById(R.id.main_layout);
        Singleton singleton=Singleton.getInstance();
        int checked_index = singleton.sp.getInt("tuner_yueqi",-1);
        switch (checked_index){
            case 0:{
                yueqi = new YueqiJita(TunerActivity.this);
                yueqi_tv.setText(R.string.guitar_chord_6);
            }break;
            case 1:{
                yueqi = new YueqiBass(TunerActivity.this);
                yueqi_tv.setText(R.string.bass_chord_4);
            }break;
            default:{
                yueqi =new YueqiUkulele(TunerActivity.this);
                yueqi_tv.setText(R.string.ukulele);
            }break;
        }

        yueqi.bringToFront();
        // The height is 0.6 × screen_h_c, the same factor YueqiBass uses to derive its bili scale,
        // so its pixel layout fits this box; e.g. screen_h_c 2000 gives 1200 px.
        ConstraintLayout.LayoutParams yueqiLp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,(int)(singleton.screen_h_c*0.6f));
        // Anchored to the bottom of main_layout, below the header and the DynamicLayout area.
        yueqiLp.bottomToBottom=ConstraintLayout.LayoutParams.PARENT_ID;
        mainLayout.addView(yueqi,yueqiLp);
        Log.e(TAG, "addYueqi: 添加乐器" );
    }
}
