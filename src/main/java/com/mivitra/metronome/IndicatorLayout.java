/*
 * Builds a metronome panel with a square paihao badge pinned to the bottom and a content area
 * above it. The badge shows the up and down values of the current paihao. The content area holds
 * one Indicator per unit of the current paihao_up_array value. The constructor,
 * configureIndicators and both click listeners read the current selection from the shared
 * Singleton. Tapping the badge opens a DialogPlus sheet that initPaihaoChooseLayout builds only
 * once. Choosing an allowed tile writes Singleton.paihao and preferences, repaints the sheet and
 * badge, rebuilds the indicators and notifies MetronomeActivity.
 */
package com.mivitra.metronome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.mivitra.metronome.Util.AppUtil;

public class IndicatorLayout extends ConstraintLayout {
    Context context;
    ConstraintLayout paihaoLayout;
    ConstraintLayout contentLayout;
    /**
     * Null until the badge is first tapped. After that it is created once and reused by every
     * later dialog, so its highlight must be updated in place rather than rebuilt.
     */
    ConstraintLayout paihaoChooseLayout;
    /**
     * Rebuilt by configureIndicators, holding exactly paihao_up_array[paihao] entries in slot
     * order.
     */
    Indicator[] indicators;
    String TAG = "richard";
    /**
     * Kept as fields so paihaoClickListener can update the badge text after a new selection.
     */
    TextView up_tv,down_tv;
    public IndicatorLayout(Context context) {
        super(context);
        this.context=context;
        setBackgroundColor(context.getResources().getColor(R.color.second_bg_color));
        Singleton singleton=Singleton.getInstance();

        // Width and height are 0, which means match constraint, so the 1:1 ratio keeps the badge
        // square within its margins. Its top constraint is only set at the end of the constructor.
        paihaoLayout=new ConstraintLayout(context);
        paihaoLayout.setId(View.generateViewId());
        paihaoLayout.setBackgroundColor(context.getResources().getColor(R.color.third_bg_color));
        ConstraintLayout.LayoutParams paihao_params=new  ConstraintLayout.LayoutParams(0,0);
        paihao_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
        paihao_params.rightToRight=ConstraintLayout.LayoutParams.PARENT_ID;
        paihao_params.bottomToBottom=ConstraintLayout.LayoutParams.PARENT_ID;
        paihao_params.bottomMargin=AppUtil.dip2px(context,15);
        paihao_params.topMargin=AppUtil.dip2px(context,15);
        paihao_params.dimensionRatio="1:1";
        addView(paihaoLayout,paihao_params);

        up_tv=new TextView(context);
        up_tv.setId(View.generateViewId());
        TextViewCompat.setAutoSizeTextTypeWithDefaults(up_tv,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        up_tv.setGravity(Gravity.CENTER);
        up_tv.setTextColor(context.getResources().getColor(R.color.white));
        up_tv.setText(""+singleton.paihao_up_array[singleton.paihao]);
        ConstraintLayout.LayoutParams up_tv_params=new  ConstraintLayout.LayoutParams(0,0);
        up_tv_params.topToTop =ConstraintLayout.LayoutParams.PARENT_ID;
        up_tv_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
        up_tv_params.rightToRight=ConstraintLayout.LayoutParams.PARENT_ID;
        // up_tv takes the top half of the badge at half its width, centred horizontally.
        up_tv_params.matchConstraintPercentHeight=0.5f;
        up_tv_params.matchConstraintPercentWidth=0.5f;
        paihaoLayout.addView(up_tv,up_tv_params);
        paihaoLayout.setOnClickListener(paihaoLayoutClickListener);

        down_tv=new TextView(context);
        down_tv.setId(generateViewId());
        TextViewCompat.setAutoSizeTextTypeWithDefaults(down_tv,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        down_tv.setGravity(Gravity.CENTER);
        down_tv.setTextColor(context.getResources().getColor(R.color.white));
        down_tv.setText(""+singleton.paihao_down_array[singleton.paihao]);
        ConstraintLayout.LayoutParams down_tv_params=new  ConstraintLayout.LayoutParams(0,0);
        // down_tv is anchored below up_tv and aligned to its sides, and it stretches to the badge
        // bottom. It therefore fills the lower half at the same width as up_tv.
        down_tv_params.topToBottom=up_tv.getId();
        down_tv_params.leftToLeft=up_tv.getId();
        down_tv_params.rightToRight=up_tv.getId();
        down_tv_params.bottomToBottom=ConstraintLayout.LayoutParams.PARENT_ID;
        paihaoLayout.addView(down_tv,down_tv_params);


        // The divider is centred in the badge between the two numbers, at half the badge width and
        // 3% of its height.
        View line=new View(context);
        line.setId(generateViewId());
        line.setBackgroundColor(context.getResources().getColor(R.color.white));
        ConstraintLayout.LayoutParams line_params=new  ConstraintLayout.LayoutParams(0,0);
        line_params.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
        line_params.bottomToBottom=ConstraintLayout.LayoutParams.PARENT_ID;
        line_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
        line_params.rightToRight=ConstraintLayout.LayoutParams.PARENT_ID;
        line_params.matchConstraintPercentWidth=0.5f;
        line_params.matchConstraintPercentHeight=0.03f;
        paihaoLayout.addView(line,line_params);

        contentLayout=new ConstraintLayout(context);
        contentLayout.setId(generateViewId());
        contentLayout.setBackgroundColor(Color.DKGRAY);
        ConstraintLayout.LayoutParams content_params=new  ConstraintLayout.LayoutParams(0,0);
        content_params.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
        // contentLayout runs from its top margin down to the badge, so it gets whatever height the
        // square badge leaves.
        content_params.bottomToTop=paihaoLayout.getId();
        content_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
        content_params.rightToRight=ConstraintLayout.LayoutParams.PARENT_ID;
        content_params.topMargin=AppUtil.dip2px(context,15);
        content_params.leftMargin=AppUtil.dip2px(context,15);
        content_params.rightMargin=AppUtil.dip2px(context,15);
        addView(contentLayout,content_params);

        // This closes the vertical link between the badge and contentLayout. It runs last because
        // contentLayout's id is only known once that view exists. It changes the same params
        // object already passed to addView.
        paihao_params.topToBottom=contentLayout.getId();
    }

    /**
     * Clears and refills contentLayout from the current Singleton selection, so callers must set
     * singleton.paihao first. total comes from paihao_up_array, and each Indicator gets an equal
     * share of the width.
     */
    void configureIndicators(){
        contentLayout.removeAllViews();
        Singleton singleton=Singleton.getInstance();
        int total=singleton.paihao_up_array[singleton.paihao];
        float division_width=1.0f/total;
        indicators=new Indicator[total];
        for (int i = 0; i < total; i++) {
            Indicator indicator = new Indicator(context,i);
            indicator.setId(generateViewId());
            indicator.configureLine(i,total);
            ConstraintLayout.LayoutParams indicator_params=new  ConstraintLayout.LayoutParams(0,0);
            float bias;
            // A single slot (total 1) simply fills the width; percent width with a bias is only
            // needed for two or more slots.
            if (division_width==1.0f){
                indicator_params.width=ViewGroup.LayoutParams.MATCH_PARENT;
                bias=0f;
            }else {
                indicator_params.matchConstraintPercentWidth=division_width;
                // places the i-th slot of equal width side by side within the parent
                bias=i*division_width/(1-division_width);
            }
            // Example: total 4 gives a width of 0.25. For i = 1 the bias is 0.25/0.75 = 0.333, and
            // the bias spreads the leftover 75% of the width, so the slot starts at 25%. For i = 3
            // the bias is 1.0, which puts the slot flush right.
            indicator_params.horizontalBias=bias;
            indicator_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
            indicator_params.rightToRight=ConstraintLayout.LayoutParams.PARENT_ID;
            indicator_params.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
            indicator_params.bottomToBottom=ConstraintLayout.LayoutParams.PARENT_ID;
            contentLayout.addView(indicator,indicator_params);
            indicators[i]=indicator;
        }
    }

    /**
     * Builds the choose sheet lazily on the first tap, then shows it in a fresh DialogPlus on each
     * tap, full width and wrapping its content height.
     */
    View.OnClickListener paihaoLayoutClickListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (paihaoChooseLayout==null)
                initPaihaoChooseLayout();
           DialogPlus dialog= DialogPlus.newDialog(context)
                    .setContentHolder(new ViewHolder(paihaoChooseLayout))
                    .setContentWidth(ConstraintLayout.LayoutParams.MATCH_PARENT)
                    .setContentHeight(ConstraintLayout.LayoutParams.WRAP_CONTENT)
                    .setExpanded(false)
                    .create();
           dialog.show();
        }
    };

    /**
     * Lays out five fixed-size square tiles in one row, so paihao_up_array and paihao_down_array
     * need at least five entries. Tile width is screen_w_c minus a 20dp margin on each side and
     * four 10dp gaps, split five ways.
     */
    void initPaihaoChooseLayout(){
        Singleton singleton=Singleton.getInstance();
        int margin=AppUtil.dip2px(context,20);
        int gap=AppUtil.dip2px(context,10);
        int total_w=singleton.screen_w_c-2*margin-4*gap;
        // Example: say screen_w_c is 1080 and margin and gap convert to 60 and 30 px. Then total_w
        // = 1080 - 120 - 120 = 840 and item_w = 168, and tile 2 sits at leftMargin 60 + 2 * 198 =
        // 456.
        int item_w=total_w/5;
        paihaoChooseLayout=new ConstraintLayout(context);
        paihaoChooseLayout.setId(generateViewId());
        paihaoChooseLayout.setBackgroundColor(Color.LTGRAY);
        // The row height is one tile plus the margin above and below it.
        ConstraintLayout.LayoutParams params=new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,item_w+2*margin);
        paihaoChooseLayout.setLayoutParams(params);
        for (int i = 0; i < 5; i++) {
            ConstraintLayout item=new ConstraintLayout(context);
            // The tile tag is its index; paihaoClickListener reads it back to move the green
            // highlight.
            item.setTag(i);
            ConstraintLayout.LayoutParams item_params=new  ConstraintLayout.LayoutParams(item_w,item_w);
            item_params.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
            item_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
            item_params.topMargin=margin;
            item_params.leftMargin=margin+i*(item_w+gap);
            // Only the tile matching the current selection starts green.
            if (i==singleton.paihao){
                item.setBackgroundColor(context.getResources().getColor(R.color.play_green));
            }else {
                item.setBackgroundColor(context.getResources().getColor(R.color.third_bg_color));
            }
            paihaoChooseLayout.addView(item,item_params);

            TextView up_tv=new TextView(context);
            up_tv.setGravity(Gravity.CENTER);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(up_tv,
                    TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            up_tv.setTextColor(Color.WHITE);
            up_tv.setText(""+singleton.paihao_up_array[i]);
            ConstraintLayout.LayoutParams up_tv_params=new  ConstraintLayout.LayoutParams(0,0);
            up_tv_params.topToTop =ConstraintLayout.LayoutParams.PARENT_ID;
            up_tv_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
            up_tv_params.rightToRight=ConstraintLayout.LayoutParams.PARENT_ID;
            up_tv_params.matchConstraintPercentHeight=0.5f;
            up_tv_params.matchConstraintPercentWidth=0.5f;
            item.addView(up_tv,up_tv_params);

            TextView down_tv=new TextView(context);
            down_tv.setGravity(Gravity.CENTER);
            TextViewCompat.setAutoSizeTextTypeWithDefaults(down_tv,
                    TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            down_tv.setTextColor(Color.WHITE);
            down_tv.setText(""+singleton.paihao_down_array[i]);
            ConstraintLayout.LayoutParams down_tv_params=new  ConstraintLayout.LayoutParams(0,0);
            down_tv_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
            down_tv_params.rightToRight=ConstraintLayout.LayoutParams.PARENT_ID;
            down_tv_params.bottomToBottom=ConstraintLayout.LayoutParams.PARENT_ID;
            down_tv_params.matchConstraintPercentHeight=0.5f;
            down_tv_params.matchConstraintPercentWidth=0.5f;
            item.addView(down_tv,down_tv_params);

            View line=new View(context);
            line.setBackgroundColor(Color.WHITE);
            ConstraintLayout.LayoutParams line_params=new  ConstraintLayout.LayoutParams(0,AppUtil.dip2px(context,3));
            line_params.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
            line_params.bottomToBottom=ConstraintLayout.LayoutParams.PARENT_ID;
            line_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
            line_params.rightToRight=ConstraintLayout.LayoutParams.PARENT_ID;
            line_params.matchConstraintPercentWidth=0.5f;
            item.addView(line,line_params);

            // The badge is added for tiles other than 2 when the user is not VIP. It goes into the
            // row rather than the tile, so its left margin repeats the tile offset plus half a
            // tile. This places it over the tile's top-right quarter.
            if (i !=2&& !singleton.isVIP()){
                ImageView vip=new ImageView(context);
                vip.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                vip.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.vip01,null));
                ConstraintLayout.LayoutParams vip_params=new  ConstraintLayout.LayoutParams(item_w/2,item_w/2);
                vip_params.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
                vip_params.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
                vip_params.topMargin=margin;
                vip_params.leftMargin=item_w/2+margin+i*(item_w+gap);
                paihaoChooseLayout.addView(vip,vip_params);
            }

            // Added last so it covers the whole tile above the texts and the line. Its tag carries
            // the tile index for paihaoClickListener.
            View click_view=new View(context);
            item.addView(click_view,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
            click_view.setTag(i);
            click_view.setOnClickListener(paihaoClickListener);
        }
    }

    /**
     * Tile 2 can always be selected, and the other tiles only by VIP users; for anyone else an
     * AlertDialog offers the VIP screen.
     */
    private View.OnClickListener paihaoClickListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            int index= (int) v.getTag();
            Singleton singleton=Singleton.getInstance();
            if (index ==2 || singleton.isVIP() ){
                // Tapping the tile that is already selected does nothing.
                if (singleton.paihao !=index){
                    singleton.paihao=index;
                    // Persists the choice under the key "paihao" with apply(), which writes
                    // asynchronously.
                    singleton.sp.edit().putInt("paihao",singleton.paihao).apply();

                    // Reloads indicator_state_array, passing the new paihao_up_array value as the
                    // first argument, before the indicators are rebuilt below.
                    singleton.indicator_state_array=singleton.readIntArray(singleton.paihao_up_array[singleton.paihao],"indicator_state_array","[]");

                    for (int i = 0; i < paihaoChooseLayout.getChildCount(); i++) {
                        View child=paihaoChooseLayout.getChildAt(i);
                        // Only the tiles are ConstraintLayout children of the row, so the VIP
                        // ImageViews are skipped. Each tile's Integer tag is its index.
                        if (child instanceof ConstraintLayout){
                            int child_index= (int) child.getTag();
                            if (child_index ==index){
                                child.setBackgroundColor(context.getResources().getColor(R.color.play_green));
                            }else {
                                child.setBackgroundColor(context.getResources().getColor(R.color.third_bg_color));
                            }
                        }
                    }
                    up_tv.setText(""+singleton.paihao_up_array[singleton.paihao]);
                    down_tv.setText(""+singleton.paihao_down_array[singleton.paihao]);
                    // Runs after singleton.paihao is set, since configureIndicators reads it. The
                    // next line then notifies MetronomeActivity, which requires context to be that
                    // activity.
                    configureIndicators();
                    ((MetronomeActivity)context).paihaoChanged();
                }

            }else {
                // Cancel only dismisses the dialog; the buy button dismisses it and opens the VIP
                // screen through MetronomeActivity.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.vip_notice_4)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.vip_buy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((MetronomeActivity)context).showVIPActivity();
                            }
                        }).create().show();
            }

        }
    };
}
