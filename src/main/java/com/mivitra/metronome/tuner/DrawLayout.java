/*
 * Stacks a full-size DrawHuabu with a DrawYoubiao marker above it. The drawing view calls
 * moveYoubiaoPosition on frames with a matched sample to slide the marker sideways.
 */
package com.mivitra.metronome.tuner;

import android.content.Context;
import android.widget.FrameLayout;

import com.mivitra.metronome.Singleton;
import com.mivitra.metronome.Util.AppUtil;

public class DrawLayout extends FrameLayout {
    String TAG = "richard";

    Context context;
    DrawYoubiao youbiao;
    public DrawLayout(Context context) {
        super(context);
        this.context=context;
        // Lets children draw outside their own bounds, so the marker is not cut off near an edge.
        setClipChildren(false);
        DrawHuabu drawView = new DrawHuabu(context, DrawLayout.this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(drawView,layoutParams);

        youbiao = new DrawYoubiao(context);
        LayoutParams you_param = new LayoutParams(AppUtil.dip2px(context,40),AppUtil.dip2px(context,50));
        // Starts the 40dp-wide marker centred: half the screen width minus 20dp.
        you_param.leftMargin=(int) (Singleton.getInstance().screen_w_c*0.5f-AppUtil.dip2px(context,20));
        you_param.topMargin=AppUtil.dip2px(this.context,15);
        addView(youbiao,you_param);
    }

    void moveYoubiaoPosition(int x){
        LayoutParams layoutParams= (LayoutParams) youbiao.getLayoutParams();
        // Centres the marker on x using its measured width; before the first layout getWidth() is
        // 0, so the left edge lands exactly on x.
        layoutParams.leftMargin=x-youbiao.getWidth()/2;
        youbiao.setLayoutParams(layoutParams);
    }


}
