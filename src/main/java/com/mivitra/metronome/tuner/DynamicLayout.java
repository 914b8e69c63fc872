/*
 * Assembles the tuner screen as layers in one ConstraintLayout. The scrolling grid fills the
 * background and a 2dp dark grey line marks the horizontal centre. Gradient overlays are anchored
 * to the top and bottom edges, with flat and sharp icons in the upper corners and DrawLayout on
 * top at full size. Children are added in drawing order, so each later view covers the earlier
 * ones.
 */
package com.mivitra.metronome.tuner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivitra.metronome.R;
import com.mivitra.metronome.Singleton;
import com.mivitra.metronome.Util.AppUtil;

public class DynamicLayout extends ConstraintLayout {

    public DynamicLayout(Context context) {
        super(context);

        DynamicView dynamicView = new DynamicView(context);
        dynamicView.setId(View.generateViewId());
        dynamicView.setBackgroundColor(getResources().getColor(R.color.dynamic_view_background));
        ConstraintLayout.LayoutParams dynamicParam = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        addView(dynamicView, dynamicParam);

        View middle_line = new View(context);
        middle_line.setBackgroundColor(Color.DKGRAY);
        ConstraintLayout.LayoutParams middle_param = new ConstraintLayout.LayoutParams(AppUtil.dip2px(context,2), ConstraintLayout.LayoutParams.MATCH_PARENT);
        // A fixed width with both sides constrained to the parent centres the line horizontally.
        middle_param.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        middle_param.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        addView(middle_line, middle_param);

        View up_gradient = new View(context);
        up_gradient.setBackground(AppCompatResources.getDrawable(context, R.drawable.gradient_top_to_bottom));
        // A height of 0 hands sizing to the constraint rules; this overlay is anchored to the
        // parent's top and given a 0.25 height percent, mirrored below for the bottom one.
        ConstraintLayout.LayoutParams up_param = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        up_param.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        up_param.matchConstraintPercentHeight = 0.25f;
        addView(up_gradient, up_param);

        View down_gradient = new View(context);
        down_gradient.setBackground(AppCompatResources.getDrawable(context, R.drawable.gradient_bottom_to_top));
        ConstraintLayout.LayoutParams down_param = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
        down_param.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        down_param.matchConstraintPercentHeight = 0.25f;
        addView(down_gradient, down_param);

        // Scales the icons to the screen: 60% of screen_h_c, truncated to int, divided by 1155.
        // E.g. 1925 gives 1155 / 1155 = 1.0 and 72px icons. A value of 1600 gives 960 / 1155 ≈
        // 0.831 and (int)(72 * 0.831) = 59px.
        float scale = (int) (Singleton.getInstance().screen_h_c * 0.6f) / 1155f;
        ImageView iv_flat = new ImageView(context);
        iv_flat.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.tuner_flat));
        int flat_wh = (int) (72 * scale);
        ConstraintLayout.LayoutParams flat_param = new ConstraintLayout.LayoutParams(flat_wh, flat_wh);
        flat_param.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        flat_param.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        flat_param.leftMargin = AppUtil.dip2px(context, 20);
        flat_param.topMargin = AppUtil.dip2px(context, 20);
        addView(iv_flat, flat_param);


        ImageView iv_sharp = new ImageView(context);
        iv_sharp.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.tuner_sharp));
        // Reuses the flat icon's size, placed in the top-right corner with the same 20dp margins.
        ConstraintLayout.LayoutParams sharp_param = new ConstraintLayout.LayoutParams(flat_wh, flat_wh);
        sharp_param.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        sharp_param.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        sharp_param.rightMargin = AppUtil.dip2px(context, 20);
        sharp_param.topMargin = AppUtil.dip2px(context, 20);
        addView(iv_sharp, sharp_param);


        // Added last so the frequency trail and marker draw above the grid, centre line, gradients
        // and icons.
        DrawLayout drawLayout = new DrawLayout(context);
        ConstraintLayout.LayoutParams drawLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        addView(drawLayout,drawLayoutParams);


    }


}
