/*
 * A bar whose button shows the tempo name of the current BPM; tapping it opens a DialogPlus sheet
 * with a three-column grid of tiles, each showing a name and its min-max range. The grid is built
 * once, on first tap, and kept for later dialogs. Picking a tile other than the current one
 * recolors the grid, relabels the button and reports the pick to the hosting MetronomeActivity.
 * The current choice is always read from Singleton.bpm_to_rate_name_index, and the tiles come from
 * Singleton.rate_elements.
 */
package com.mivitra.metronome;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.mivitra.metronome.Util.AppUtil;

public class RateNameLayout extends ConstraintLayout {
    Context context;
    Button rate_name_button;
    ConstraintLayout rate_name_select_layout;

    DialogPlus dialog;

    /**
     * The context must be a MetronomeActivity, because selection casts it to call rateNameChanged.
     */
    public RateNameLayout(Context context) {
        super(context);
        this.context = context;

        setBackgroundColor(context.getResources().getColor(R.color.third_bg_color));

        rate_name_button = new Button(context);
        rate_name_button.setAllCaps(false);
        rate_name_button.setTextColor(getResources().getColor(R.color.white));
        rate_name_button.setBackgroundColor(getResources().getColor(R.color.clear));
        rate_name_button.setTextSize(16);

        Singleton singleton = Singleton.getInstance();
        int rate_index = singleton.bpm_to_rate_name_index();
        Element rate_element = null;
        // Searches by element id, not list position; if no id matches, rate_element stays null and
        // setText below throws.
        for (int i = 0; i < singleton.rate_elements.size(); i++) {
            Element element = singleton.rate_elements.get(i);
            if (element.id == rate_index) {
                rate_element = element;
                break;
            }
        }
        rate_name_button.setText(rate_element.name);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Constraining both sides to the parent centers the button horizontally, with 5dp margins.
        layoutParams.leftToLeft = LayoutParams.PARENT_ID;
        layoutParams.rightToRight = LayoutParams.PARENT_ID;
        layoutParams.rightMargin = AppUtil.dip2px(context,5);
        layoutParams.leftMargin = AppUtil.dip2px(context,5);
        addView(rate_name_button, layoutParams);
        rate_name_button.setOnClickListener(rateNameButtonOnClickListener);
    }

    /**
     * Builds the grid only on the first tap, then wraps the same layout in a new dialog each time;
     * the dialog field holds the newest one so selection can dismiss it.
     */
    private OnClickListener rateNameButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (rate_name_select_layout == null) {
                init_rate_name_select_layout();
            }

            dialog = DialogPlus.newDialog(context).setContentHolder(new ViewHolder(rate_name_select_layout))
                    .setContentWidth(LayoutParams.MATCH_PARENT).setContentHeight(LayoutParams.WRAP_CONTENT)
                    .setExpanded(false).create();
            dialog.show();
        }
    };

    /**
     * Lays the tiles out by absolute margins from the top-left corner rather than chained
     * constraints.
     */
    void init_rate_name_select_layout() {
        Singleton singleton = Singleton.getInstance();
        int padding = AppUtil.dip2px(context,20);
        int small_margin = AppUtil.dip2px(context,10);
        // Three columns share the width left after two edge paddings and two gaps. If dip2px gives
        // 60 for padding and 30 for small_margin and screen_w_c is 1080, width is (1080-120-60)/3
        // = 300 and height 150.
        int button_width = (singleton.screen_w_c - padding * 2 - small_margin * 2) / 3;
        int button_height = button_width / 2;

        // Rounds the row count up: 7 elements give 3 rows, 6 give 2.
        int row = singleton.rate_elements.size() % 3 == 0 ? (singleton.rate_elements.size() / 3) : (singleton.rate_elements.size() / 3 + 1);
        Log.e("devlog", "init_rate_name_select_layout: "+button_width+"/"+button_height);
        rate_name_select_layout = new ConstraintLayout(context);
        rate_name_select_layout.setId(generateViewId());
        rate_name_select_layout.setBackgroundColor(Color.LTGRAY);
        // Height is padding on both ends plus rows and the gaps between them; with the numbers
        // above and 3 rows, 120 + 450 + 60 = 630.
        ConstraintLayout.LayoutParams rootLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, padding * 2 + button_height * row + (row - 1) * small_margin);
        rate_name_select_layout.setLayoutParams(rootLayoutParams);

        for (int i = 0; i < singleton.rate_elements.size(); i++) {
            ConstraintLayout constraintLayout = new ConstraintLayout(context);
            constraintLayout.setTag(i);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(button_width, button_height);
            layoutParams.topToTop = LayoutParams.PARENT_ID;
            layoutParams.leftToLeft = LayoutParams.PARENT_ID;
            // Row is i / 3 and column i % 3; tile 4 sits at row 1, column 1, so topMargin is 180 +
            // 60 = 240 and leftMargin 330 + 60 = 390 with the numbers above.
            layoutParams.topMargin = i / 3 * (button_height + small_margin) + padding;
            layoutParams.leftMargin = i % 3 * (button_width + small_margin) + padding;

            // The current tile is matched by list position, while the constructor looks the name
            // up by element id.
            if (i == singleton.bpm_to_rate_name_index()) {
                constraintLayout.setBackgroundColor(context.getResources().getColor(R.color.play_green));
            } else {
                constraintLayout.setBackgroundColor(context.getResources().getColor(R.color.third_bg_color));
            }

            rate_name_select_layout.addView(constraintLayout, layoutParams);

            //TextView
            TextView rate_name_tv = new TextView(context);
            rate_name_tv.setSingleLine(true);
            rate_name_tv.setGravity(Gravity.CENTER);
            rate_name_tv.setTextColor(Color.WHITE);
            rate_name_tv.setText(singleton.rate_elements.get(i).name);

            // Zero sizes with percent constraints make each text fill the tile's width and half
            // its height: the name on top, the range below.
            ConstraintLayout.LayoutParams tvLayoutParams = new ConstraintLayout.LayoutParams(0, 0);
            tvLayoutParams.topToTop = LayoutParams.PARENT_ID;
            tvLayoutParams.leftToLeft = LayoutParams.PARENT_ID;
            tvLayoutParams.rightToRight = LayoutParams.PARENT_ID;
            tvLayoutParams.matchConstraintPercentHeight = 0.5f;
            tvLayoutParams.matchConstraintPercentWidth = 1f;
            constraintLayout.addView(rate_name_tv, tvLayoutParams);

            //TextView2
            TextView rate_name_tv2 = new TextView(context);
            rate_name_tv2.setSingleLine(true);
            rate_name_tv2.setGravity(Gravity.CENTER);
            rate_name_tv2.setTextColor(Color.WHITE);
            rate_name_tv2.setText(singleton.rate_elements.get(i).min + "-" + singleton.rate_elements.get(i).max);

            ConstraintLayout.LayoutParams tvLayoutParams2 = new ConstraintLayout.LayoutParams(0, 0);
            tvLayoutParams2.leftToLeft = LayoutParams.PARENT_ID;
            tvLayoutParams2.rightToRight = LayoutParams.PARENT_ID;
            tvLayoutParams2.bottomToBottom = LayoutParams.PARENT_ID;
            tvLayoutParams2.matchConstraintPercentHeight = 0.5f;
            tvLayoutParams2.matchConstraintPercentWidth = 1f;
            constraintLayout.addView(rate_name_tv2, tvLayoutParams2);

            //View
            View clickView = new View(context);
            ConstraintLayout.LayoutParams vLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            // Added last, so this full-size view sits above both texts and takes the taps; its tag
            // carries the tile's list position.
            constraintLayout.addView(clickView, vLayoutParams);
            clickView.setTag(i);
            clickView.setOnClickListener(selectRateNameButtonOnClickListener);
        }

    }

    private OnClickListener selectRateNameButtonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Singleton singleton = Singleton.getInstance();
            int clicked_index = (int) view.getTag();
            // Tapping the tile already chosen does nothing, and the dialog stays open.
            if(singleton.bpm_to_rate_name_index()!=clicked_index){
                for (int i = 0; i < rate_name_select_layout.getChildCount(); i++) {
                    View childView = rate_name_select_layout.getChildAt(i);
                    // Only tile containers carry an int tag here, so the type check keeps the cast
                    // to int safe.
                    if (childView instanceof ConstraintLayout) {
                        int index = (int) childView.getTag();
                        if (index == clicked_index) {
                            childView.setBackgroundColor(context.getResources().getColor(R.color.play_green));
                        }else{
                            childView.setBackgroundColor(context.getResources().getColor(R.color.third_bg_color));
                        }
                    }
                }
                rate_name_button.setText(singleton.rate_elements.get(clicked_index).name);
                ((MetronomeActivity)context).rateNameChanged(clicked_index);
                dialog.dismiss();
            }
        }
    };
}
