/*
 * Draws a square badge: a filled ring-coloured circle, a smaller background-coloured circle on top
 * that turns it into a ring, and a text label centred over both. Each constructor reads the
 * theme's background and primary text colours. The XML constructors then apply any ringColor and
 * displayText attributes. setText and setRingColor change that state later and call invalidate so
 * that onDraw repaints with the new values.
 */
package com.fenvavel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ItemCountView extends View {
    private int ringColor;
    private String displayText = "";
    private int backgroundColor;
    private int textColor;

    /**
     * Constructor for views created in code: the ring colour comes from the argument and the text
     * starts empty.
     */
    public ItemCountView(Context context, int color) {
        super(context);
        this.ringColor = color;

        TypedArray theme = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary});
        // Indexes 0 and 1 follow the order of the attribute array above. The fallback colour
        // applies when the theme does not define the attribute.
        this.backgroundColor = theme.getColor(0, 0xFF00FF);
        this.textColor = theme.getColor(1, 0xFF00FF);
        theme.recycle();
    }

    /**
     * Without a ringColor attribute the ring colour stays 0, which Paint draws as fully
     * transparent.
     */
    public ItemCountView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray theme = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary});
        this.backgroundColor = theme.getColor(0, 0xFF00FF);
        this.textColor = theme.getColor(1, 0xFF00FF);
        theme.recycle();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemCountView);
        int N = a.getIndexCount();
        // Only attributes actually set in XML are visited, so missing ones keep their earlier
        // values.
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                // These cases are positions within R.styleable.ItemCountView.
                case R.styleable.ItemCountView_ringColor:
                    this.ringColor = a.getColor(attr, Color.GREEN);
                    break;
                case R.styleable.ItemCountView_displayText:
                    this.displayText = a.getString(attr);
                    break;
            }
        }
        a.recycle();
    }

    public ItemCountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray theme = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary});
        this.backgroundColor = theme.getColor(0, 0xFF00FF);
        this.textColor = theme.getColor(1, 0xFF00FF);
        theme.recycle();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemCountView);
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.ItemCountView_ringColor:
                    this.ringColor = a.getColor(attr, Color.GREEN);
                    break;
                case R.styleable.ItemCountView_displayText:
                    this.displayText = a.getString(attr);
                    break;
            }
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Ignores the measure mode and uses the smaller size for both sides. For example, specs of
        // 400 by 300 give a 300 by 300 view.
        int chosenDimension = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(chosenDimension, chosenDimension);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewHeight = this.getMeasuredHeight();
        int viewWidth = this.getMeasuredWidth();
        Paint thePaint = new Paint();
        thePaint.setAntiAlias(true);
        thePaint.setColor(ringColor);
        thePaint.setTextSize(40);
        float textWidth = thePaint.measureText(displayText);

        // Both radii are halved again when drawn. A 300 px wide view gives 100 and 150, so circles
        // of radius 50 and 75 leave a 25 px ring, and integer division truncates odd widths.
        int innerRadius = viewWidth / 3;
        int outterRadius = viewWidth / 2;

        int viewCenterX = viewWidth / 2;
        int viewCenterY = viewHeight / 2;

        canvas.drawCircle(viewCenterX, viewCenterY, outterRadius / 2, thePaint);
        thePaint.setColor(backgroundColor);
        canvas.drawCircle(viewCenterX, viewCenterY, innerRadius / 2, thePaint);
        thePaint.setColor(textColor);
        // The label is centred horizontally using its measured width at the fixed 40 px size. Its
        // baseline sits 10 px below the centre so the glyphs land near the middle.
        canvas.drawText(displayText, viewCenterX - (textWidth / 2), viewCenterY + 10, thePaint);
    }

    public void setText(String text) {
        this.displayText = text;
        // Triggers a redraw, so the new text appears without a new layout pass.
        invalidate();
    }

    public void setRingColor(int color) {
        this.ringColor = color;
        invalidate();
    }


}
