/*
 * A tappable block split into three stacked bands by two 1dp black lines. Tapping it cycles its
 * entry in Singleton.jiezou_block_state_array through 1, 2 and 3, saves the array, and colours
 * that many bands green from the bottom. The caller sets index, which picks the array entry. It
 * also decides which side dividers configureLine draws from the current jiezou_type_array pattern.
 */
package com.mivitra.metronome;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivitra.metronome.Util.AppUtil;

public class JiezouBlock  extends ConstraintLayout {
    Context context;
    int index;
    String TAG="richard";

    /**
     * grids[0] is the bottom band, grids[1] the middle and grids[2] the top; configureGridColor
     * fills them in that order.
     */
    View[] grids=new View[3];

    public JiezouBlock(Context context) {
        super(context);
        this.context=context;
        setBackgroundColor(context.getResources().getColor(R.color.third_bg_color));

        // Both line ids are generated before any params are built, because each line's constraints
        // refer to the other line's id.
        View bottom_line=new View(context);
        bottom_line.setId(generateViewId());

        View top_line=new View(context);
        top_line.setId(generateViewId());


        bottom_line.setBackgroundColor( context.getResources().getColor(R.color.black));
        ConstraintLayout.LayoutParams bottom_line_params=new LayoutParams(LayoutParams.MATCH_PARENT,AppUtil.dip2px(context,1));
        bottom_line_params.topToBottom=top_line.getId();
        bottom_line_params.bottomToBottom=LayoutParams.PARENT_ID;
        addView(bottom_line,bottom_line_params);

        top_line.setBackgroundColor( context.getResources().getColor(R.color.black));
        ConstraintLayout.LayoutParams top_line_params=new LayoutParams(LayoutParams.MATCH_PARENT,AppUtil.dip2px(context,1));
        top_line_params.topToTop=LayoutParams.PARENT_ID;
        // top_line and bottom_line form a vertical chain between the parent's top and bottom. With
        // the default spread spacing the three gaps come out equal, so the bands are roughly
        // thirds of the height.
        top_line_params.bottomToTop =bottom_line.getId();
        addView(top_line,top_line_params);

        View grid0=new View(context);
        grid0.setId(generateViewId());
        grids[0]=grid0;
        ConstraintLayout.LayoutParams params0=new LayoutParams(LayoutParams.MATCH_PARENT,0);
        params0.topToBottom=bottom_line.getId();
        params0.bottomToBottom=LayoutParams.PARENT_ID;
        addView(grid0,params0);

        View grid1=new View(context);
        grid1.setId(generateViewId());
        grids[1]=grid1;
        ConstraintLayout.LayoutParams params1=new LayoutParams(LayoutParams.MATCH_PARENT,0);
        params1.topToBottom=top_line.getId();
        params1.bottomToTop =bottom_line.getId();
        addView(grid1,params1);

        View grid2=new View(context);
        grid2.setId(generateViewId());
        grids[2]=grid2;
        ConstraintLayout.LayoutParams params2=new LayoutParams(LayoutParams.MATCH_PARENT,0);
        params2.topToTop=LayoutParams.PARENT_ID;
        params2.bottomToTop =top_line.getId();
        addView(grid2,params2);

        setOnClickListener(new rectanglePressedListener());
    }

    /**
     * index must be set before this is called. It adds 1dp dividers only when the pattern has more
     * than one 1. last_item is the index of the last 1.
     * Every block except index 0 gets a left divider. The right divider is skipped on the final
     * index and on last_item.
     */
    void configureLine(){
        Singleton singleton=Singleton.getInstance();
        int last_item=0;
        int total=0;
        // Example: the pattern {1,0,1,1} gives total 3 and last_item 3. Block 0 gets only a right
        // divider, blocks 1 and 2 get both, and block 3 gets only a left one.
        for (int i = 0; i < singleton.jiezou_type_array[singleton.getJiezou_type()].length; i++) {
            if (singleton.jiezou_type_array[singleton.getJiezou_type()][i]==1){
                total++;
                last_item=i;
            }
        }
        if (total >1) {
            if (index != 0) {
                View line = new View(context);
                line.setBackgroundColor(context.getResources().getColor(R.color.second_bg_color));
                LayoutParams line_params = new LayoutParams(AppUtil.dip2px(context, 1), 0);
                line_params.topToTop = LayoutParams.PARENT_ID;
                line_params.bottomToBottom = LayoutParams.PARENT_ID;
                line_params.leftToLeft = LayoutParams.PARENT_ID;
                addView(line, line_params);
            }
            if (index !=singleton.jiezou_type_array[singleton.getJiezou_type()].length-1
                 &&index !=last_item ){
                View line = new View(context);
                line.setBackgroundColor(context.getResources().getColor(R.color.second_bg_color));
                LayoutParams line_params = new LayoutParams(AppUtil.dip2px(context, 1), 0);
                line_params.topToTop = LayoutParams.PARENT_ID;
                line_params.bottomToBottom = LayoutParams.PARENT_ID;
                line_params.rightToRight = LayoutParams.PARENT_ID;
                addView(line, line_params);
            }
        }
    }
    /**
     * Colours the lowest state bands green and clears the rest. For example, state 2 paints
     * grids[0] and grids[1] and leaves grids[2] transparent, while state 0 clears all three.
     */
    void configureGridColor(){
        Singleton singleton=Singleton.getInstance();
        int state=singleton.jiezou_block_state_array[index];
        for (int i = 0; i < 3; i++) {
            if (i<state)
                grids[i].setBackgroundColor(context.getResources().getColor(R.color.play_green));
            else
                grids[i].setBackgroundColor(Color.TRANSPARENT);
        }
    }
    class rectanglePressedListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            Singleton singleton=Singleton.getInstance();
            // Cycles 1, 2, 3 and back to 1. A starting 0 becomes 1, so this listener never returns
            // a tapped block to 0.
            singleton.jiezou_block_state_array[index]+=1;
            if (singleton.jiezou_block_state_array[index]>3){
                singleton.jiezou_block_state_array[index]=1;
            }
            // Saves the whole array after each tap, then repaints only this block.
            singleton.saveIntArray(singleton.jiezou_block_state_array,"jiezou_block_state_array");
            configureGridColor();
        }
    }
}
