/*
 * Fills its whole bounds with one colour, which stays transparent (0) until setColor is called.
 */
package jp.melremex.library.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ViewColor extends View {

	public RectF rect;
	public Paint paint;
	public int color;

	public ViewColor(Context context, AttributeSet attrs) {
		super(context, attrs);
		rect = new RectF();
		paint = new Paint();
		color = 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		paint.setColor(color);
		canvas.drawRect(rect, paint);
	}

	public void setColor(int color) {
		// invalidate() is not called here, so the new colour appears at the next redraw.
		this.color = color;
	}
    
}
