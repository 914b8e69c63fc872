/*
 * Turns the current rhythm pattern into one JiezouBlock per note, laid side by side in
 * contentLayout, and shows the pattern's picture on a square button below. Tapping the button
 * opens a DialogPlus chooser of every pattern; picking a new one saves "jiezou_type", then
 * refreshes the button picture, the blocks and the activity through jiezouTypeChanged.
 * shadowViewWidthChangeAnimation sweeps a pale overlay across the blocks over one beat.
 * configureJiezouTypes must run before the sweep, because it creates shadowView.
 */
package com.mivitra.metronome;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.mivitra.metronome.Util.AppUtil;

/**
 * Shows one JiezouBlock per sounding position of the current rhythm pattern in contentLayout,
 * above a square button with the pattern's picture. Tapping the button opens a chooser of the
 * patterns.
 */
public class JiezouTypeLayout extends ConstraintLayout {
    Context context;
    ConstraintLayout contentLayout;
    ConstraintLayout jiezouTypeChooseLayout;
    ImageView jiezouTypeButton;
    View shadowView;
    /**
     * One block per note of the pattern in force, in pattern order; rebuilt by
     * configureJiezouTypes.
     */
    JiezouBlock[] blocks;
    DialogPlus dialog;
    /**
     * Kept so the next sweep can cancel one still running.
     */
    ObjectAnimator shadowAnimator;
    String TAG = "richard";

    public JiezouTypeLayout(Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(context.getResources().getColor(R.color.second_bg_color));

        jiezouTypeButton = new ImageView(context);
        jiezouTypeButton.setId(View.generateViewId());
        jiezouTypeButton.setBackgroundColor(context.getResources().getColor(R.color.third_bg_color));
        jiezouTypeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        jiezouTypeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), jiezouTypeResId(), null));
        // Width and height 0 with a 1:1 ratio make the button a square sized from its constraints,
        // 15dp above the parent's bottom.
        ConstraintLayout.LayoutParams button_params = new ConstraintLayout.LayoutParams(0, 0);
        button_params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        button_params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        button_params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        button_params.bottomMargin = AppUtil.dip2px(context, 15);
        button_params.topMargin = AppUtil.dip2px(context, 15);
        button_params.dimensionRatio = "1:1";
        addView(jiezouTypeButton, button_params);
        jiezouTypeButton.setOnClickListener(jiezouTypeButtonClickListener);

        contentLayout = new ConstraintLayout(context);
        contentLayout.setId(View.generateViewId());
        contentLayout.setBackgroundColor(Color.DKGRAY);
        ConstraintLayout.LayoutParams content_params = new ConstraintLayout.LayoutParams(0, 0);
        content_params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        // contentLayout fills from the parent's top down to the button's top.
        content_params.bottomToTop = jiezouTypeButton.getId();
        content_params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        content_params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        content_params.topMargin = AppUtil.dip2px(context, 15);
        content_params.leftMargin = AppUtil.dip2px(context, 15);
        content_params.rightMargin = AppUtil.dip2px(context, 15);
        addView(contentLayout, content_params);
        // The button already holds this params object, so this still applies; with both ends
        // linked, the two views form a vertical chain from the parent's top to its bottom.
        button_params.topToBottom = contentLayout.getId();
    }

    /**
     * jz_ plus the rhythm type in force, or jz_00 for the x/8 meters.
     */
    int jiezouTypeResId() {
        Singleton singleton = Singleton.getInstance();
        // For example, paihao 3 (3/8) gives "jz_00", while paihao 1 with saved type 5 gives
        // "jz_5".
        String name = singleton.paihao > 2 ? "jz_00" : "jz_" + singleton.getJiezou_type();
        return getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Rebuilds the blocks for the pattern in force, one per note, side by side, with the shade on
     * top of them.
     */
    void configureJiezouTypes() {
        contentLayout.removeAllViews();
        Singleton singleton = Singleton.getInstance();
        // Every pattern in jiezou_type_array has at least one 1, so total is never 0.
        int[] pattern = singleton.jiezou_type_array[singleton.getJiezou_type()];
        int total = 0;
        for (int note : pattern) if (note == 1) total++;
        blocks = new JiezouBlock[total];
        float division_width = 1.0f / total;
        int n = 0;
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] != 1) continue;
            JiezouBlock block = new JiezouBlock(context);
            block.setId(generateViewId());
            // index keeps the position in the pattern, rests included, so for {1, 0, 1, 1} the
            // blocks get 0, 2 and 3.
            block.index = i;
            block.configureLine();
            block.configureGridColor();
            ConstraintLayout.LayoutParams block_params = new ConstraintLayout.LayoutParams(0, 0);
            float bias = 0f;
            // A single note fills the width; the bias formula below would divide by zero when the
            // width is 1.
            if (division_width == 1.0f) {
                block_params.width = LayoutParams.MATCH_PARENT;
            } else {
                block_params.matchConstraintPercentWidth = division_width;
                // ConstraintLayout places the left edge at bias × (1 − width) of the parent, so
                // bias = n·w/(1 − w) puts block n at n·w. For {1, 0, 1, 1}, w = 1/3 and the biases
                // are 0, 0.5 and 1.
                bias = n * division_width / (1 - division_width);
            }
            block_params.horizontalBias = bias;
            block_params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            block_params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            block_params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            block_params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            contentLayout.addView(block, block_params);
            blocks[n++] = block;
        }

        // Added last so it draws above the blocks; pivot 0 and scale 0 keep it hidden, and it
        // grows from the left edge when animated.
        shadowView = new View(context);
        shadowView.setBackgroundColor(Color.argb(90, 255, 255, 255));
        shadowView.setPivotX(0);
        shadowView.setScaleX(0);
        contentLayout.addView(shadowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sweeps the shade from the left edge across all blocks in millis, one beat.
     */
    void shadowViewWidthChangeAnimation(long millis) {
        // Cancelling first stops two animators from driving scaleX at once when beats come faster
        // than the sweep ends.
        if (shadowAnimator != null)
            shadowAnimator.cancel();
        // Linear 0 → 1 over millis, so the shade's right edge reaches the end of the last block as
        // the beat ends.
        shadowAnimator = ObjectAnimator.ofFloat(shadowView, "scaleX", 0f, 1f);
        shadowAnimator.setInterpolator(new LinearInterpolator());
        shadowAnimator.setDuration(millis);
        shadowAnimator.start();
    }

    View.OnClickListener jiezouTypeButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chooser is built once and reused, but each tap wraps it in a new dialog, which
            // the item listener dismisses through the dialog field.
            if (jiezouTypeChooseLayout == null)
                initJiezouTypeChooseLayout();
            dialog = DialogPlus.newDialog(context)
                    .setContentHolder(new ViewHolder(jiezouTypeChooseLayout))
                    .setContentWidth(ConstraintLayout.LayoutParams.MATCH_PARENT)
                    .setContentHeight(ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    .setExpanded(false)
                    .create();
            dialog.show();
        }
    };

    /**
     * Lays the patterns' pictures out four to a row, the chosen one on green.
     */
    void initJiezouTypeChooseLayout() {
        Singleton singleton = Singleton.getInstance();
        int margin = AppUtil.dip2px(context, 20);
        int gap = AppUtil.dip2px(context, 10);
        // For example, a 1080 px screen at density 3 gives margin 60 and gap 30: item_w = (1080 −
        // 120 − 90) / 4 = 217 and item_h = 108. Eight patterns give 2 rows and a height of 120 +
        // 216 + 30 = 366.
        int item_w = (singleton.screen_w_c - 2 * margin - 3 * gap) / 4;
        int item_h = item_w / 2;
        int count = singleton.jiezou_type_array.length;
        int rows = (count + 3) / 4;
        jiezouTypeChooseLayout = new ConstraintLayout(context);
        jiezouTypeChooseLayout.setId(generateViewId());
        jiezouTypeChooseLayout.setBackgroundColor(Color.LTGRAY);
        jiezouTypeChooseLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                2 * margin + rows * item_h + (rows - 1) * gap));
        for (int i = 0; i < count; i++) {
            ImageView item = new ImageView(context);
            // The tag holds the pattern index, and both colorJiezouTypeItems and
            // jiezouTypeClickListener read it.
            item.setTag(i);
            item.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            item.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    getResources().getIdentifier("jz_" + i, "drawable", context.getPackageName()), null));
            ConstraintLayout.LayoutParams item_params = new ConstraintLayout.LayoutParams(item_w, item_h);
            item_params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            item_params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            // i / 4 is the row and i % 4 the column, so item 5 sits at top 60 + 138 and left 60 +
            // 247 in the example above.
            item_params.topMargin = margin + i / 4 * (item_h + gap);
            item_params.leftMargin = margin + i % 4 * (item_w + gap);
            jiezouTypeChooseLayout.addView(item, item_params);
            item.setOnClickListener(jiezouTypeClickListener);
        }
        // This reads the stored type, not getJiezou_type, so in the x/8 meters the saved choice is
        // highlighted even though type 0 plays.
        colorJiezouTypeItems(singleton.sp.getInt("jiezou_type", 0));
    }

    void colorJiezouTypeItems(int chosen) {
        for (int i = 0; i < jiezouTypeChooseLayout.getChildCount(); i++) {
            View child = jiezouTypeChooseLayout.getChildAt(i);
            // Each child must carry an Integer tag, which initJiezouTypeChooseLayout sets.
            child.setBackgroundColor(context.getResources().getColor((int) child.getTag() == chosen ? R.color.play_green : R.color.third_bg_color));
        }
    }

    private View.OnClickListener jiezouTypeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            Singleton singleton = Singleton.getInstance();
            // Picking the type already chosen only closes the dialog.
            if (singleton.sp.getInt("jiezou_type", 0) != index) {
                // Saving first matters, because jiezouTypeResId and configureJiezouTypes read the
                // type back through Singleton.getJiezou_type.
                singleton.sp.edit().putInt("jiezou_type", index).apply();
                colorJiezouTypeItems(index);
                jiezouTypeButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), jiezouTypeResId(), null));
                configureJiezouTypes();
                ((MetronomeActivity) context).jiezouTypeChanged();
            }
            dialog.dismiss();
        }
    };
}
