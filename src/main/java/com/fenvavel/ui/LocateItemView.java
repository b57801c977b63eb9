/*
 * Image view that draws a circle over its image, sized by a settable fraction. After the image is
 * drawn, the circle is painted with a vertical green-to-red gradient in SRC_IN mode, so the
 * gradient shows only where the image already has pixels.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class LocateItemView extends AppCompatImageView {

	float imagePercentage = 0.0f;
	Paint paint;
	Shader shader;

	public LocateItemView(Context context) {
		super(context);
		init();
	}

	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Green at the top fades to red at the bottom, rebuilt on each measure from the height just
		// measured.
		shader = new LinearGradient(0, 0, 0, getMeasuredHeight(), Color.GREEN, Color.RED, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		
		

	}

	public LocateItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public LocateItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor calls this, so paint exists before onMeasure sets its shader.
	 */
	public void init() {

		// SRC_IN needs the view drawn into its own layer so the circle blends with the image's
		// pixels rather than with what lies behind the view.
		this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

	}

	public void setImagePercentage(float percent) {
		// Only stores the value; nothing here asks for a redraw, so the new size appears on the
		// next draw.
		imagePercentage = percent;
	}

	public float getImagePercentage() {
		return imagePercentage;
	}

	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		// The centre sits 32 px above the bottom; with height 200 and a fraction of 0.5 the radius
		// is 100 and the centre y is 168.
		canvas.drawCircle(this.getWidth() / 2.0f, (this.getHeight() - 32), (this.getHeight()) * imagePercentage, paint);
		
	}



}// end of class LocateItemView
