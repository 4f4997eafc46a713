/*
 * Draws text with an outline by keeping a second, unattached TextView whose paint only strokes,
 * and drawing it beneath this view's normal fill. Before each measure the inner view copies the
 * current text. It also receives the same measure specs, layout bounds and layout params, so both
 * glyph runs line up.
 */
package com.melledor.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class StorkeTextView extends AppCompatTextView {

    public  TextView borderText=null;/*用于描边的TextView*/


    public StorkeTextView(Context context)
    {
        super(context);
        borderText = new TextView(context);
        init();
    }

    public StorkeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
     // Passing the same attrs gives the outline view the same text size and font, so its strokes
     // align with the fill.
     borderText = new TextView(context,attrs);
        init();
    }

    public StorkeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
     borderText = new TextView(context, attrs, defStyle);
        init();
    }

    public void init()
    {
        TextPaint tp = borderText.getPaint();
        tp.setStrokeWidth(4);                   //设置描边宽度
        tp.setStyle(Paint.Style.STROKE);    //对文字只描边
        borderText.setTextColor(Color.BLACK);      //设置描边颜色
        // Gravity is copied only once, here.
        borderText.setGravity(getGravity());
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The outline is drawn first so the fill covers the inner half of the stroke, leaving a
        // visible rim.
        borderText.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        borderText.layout(left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        CharSequence tt = borderText.getText();
        // The text is synced before measuring so the outline is measured and drawn with the
        // current text.
        if (tt == null || !tt.equals(this.getText())){
            borderText.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       borderText.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params){
        super.setLayoutParams(params);
        borderText.setLayoutParams(params);
    }




}
