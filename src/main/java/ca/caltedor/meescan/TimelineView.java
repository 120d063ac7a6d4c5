package ca.caltedor.meescan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ca.caltedor.meescan.c84095008.R;

/**
 * The four curbside stages as dots on a line. Progress runs from 0 to 3; the stages and the line
 * reached so far are drawn in the text colour, the rest in the background colour, and an error
 * ending draws the last stage in the error colour.
 */
public class TimelineView extends View {
	private float progress = 0;
	private boolean errorEnding = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public void setErrorEnding(boolean errorEnding) {
		this.errorEnding = errorEnding;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int reached = getResources().getColor(R.color.colorCurbsideText);
		int unreached = getResources().getColor(R.color.colorCurbsidePickupProgressBarBackground);
		float radius = getHeight() / 2f;
		float step = (getWidth() - 2 * radius) / 3;
		paint.setStrokeWidth(radius / 2);
		paint.setColor(unreached);
		canvas.drawLine(radius, radius, radius + 3 * step, radius, paint);
		paint.setColor(reached);
		canvas.drawLine(radius, radius, radius + progress * step, radius, paint);
		for (int i = 0; i < 4; i++) {
			paint.setColor(i <= progress ? reached : unreached);
			if (i == 3 && errorEnding) {
				paint.setColor(getResources().getColor(R.color.colorCurbsidePickupProgressBarError));
			}
			canvas.drawCircle(radius + i * step, radius, radius, paint);
		}
	}
}
