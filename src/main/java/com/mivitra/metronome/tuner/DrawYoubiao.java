/*
 * Builds a marker from two children. The first is a 20dp triangle image pinned to the bottom and
 * stretched between the left and right edges. The second is a 40dp circle added afterwards at the
 * top left. Children draw in the order they are added, so the circle covers the triangle wherever
 * they overlap.
 */
package com.mivitra.metronome.tuner;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.content.res.AppCompatResources;

import com.mivitra.metronome.R;
import com.mivitra.metronome.Util.AppUtil;

public class DrawYoubiao extends RelativeLayout {

    public DrawYoubiao(Context context) {
        super(context);
        ImageView tri = new ImageView(context);
        tri.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.triangle));
        LayoutParams layoutParams = new LayoutParams(AppUtil.dip2px(context, 20), AppUtil.dip2px(context, 20));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(tri, layoutParams);

        View cir = new View(context);
        cir.setBackground(AppCompatResources.getDrawable(context, R.drawable.youbiao_circle));
        addView(cir, new LayoutParams(AppUtil.dip2px(context, 40), AppUtil.dip2px(context, 40)));

    }

}
