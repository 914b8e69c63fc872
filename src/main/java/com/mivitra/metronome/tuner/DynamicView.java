/*
 * Draws a grid that scrolls downward without stopping. Vertical lines are spaced evenly out from
 * the centre, and horizontal lines are offset by index, which advances one pixel per frame and
 * wraps after one cell. Each onDraw schedules the next.
 */
package com.mivitra.metronome.tuner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;

import com.mivitra.metronome.R;

public class DynamicView extends View {
    private PaintFlagsDrawFilter mDrawFilter;
    private Paint paint;
    boolean first = true;
    int grid_wh;
    int grid_x_count = 23;
    int grid_y_count;
    int index = 0;
    Context context;

    public DynamicView(Context context) {
        super(context);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        paint.setColor(context.getResources().getColor(R.color.grid_line_color));
//        定义绘制的抗锯齿属性
        mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cell size waits for the first draw, when getWidth() is known; e.g. width 1080 gives 1080
        // / 23 = 46px cells and 1080 / 46 + 1 = 24 horizontal lines.
        if (first) {
            first = false;
            grid_wh= getWidth()/grid_x_count;
            grid_y_count= getWidth()/grid_wh+1;
        }
        // Draws 23 / 2 = 11 lines on each side, starting one cell from the centre; DynamicLayout's
        // middle line marks the centre itself.
        for (int i = 1; i < grid_x_count/2+1; i++) {
            canvas.drawLine(getWidth()*0.5f+grid_wh*i,0,getWidth()*0.5f+grid_wh*i,getHeight(),paint);
            canvas.drawLine(getWidth()*0.5f-grid_wh*i,0,getWidth()*0.5f-grid_wh*i,getHeight(),paint);
        }

        for (int i = 0; i < grid_y_count; i++) {
            canvas.drawLine(0.0f,index+grid_wh*i,getWidth(),index+grid_wh*i,paint);
        }

        // index runs from 0 to grid_wh and then returns to 0, so the rows appear to move
        // continuously.
        index++;
        if (index>grid_wh){
            index=0;
        }
        postInvalidate();
    }
}
