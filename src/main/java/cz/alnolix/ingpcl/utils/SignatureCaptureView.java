/*
 * Builds one Path from touch input and paints it: onTouchEvent starts the path on a down event,
 * extends it on move and up events, and requests a redraw. onDraw fills the view white and strokes
 * the whole path with the black round-capped paint set up in the constructor. clearView empties
 * the path, so the next draw shows only white.
 */
package cz.alnolix.ingpcl.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad of layout sgncap_capture: draws the finger's path in black on an opaque white
 * background.
 */
public class SignatureCaptureView extends View {
	private Paint paint = new Paint();
	private Path path = new Path();

	public SignatureCaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(5f);
	}

	/**
	 * Wipes the signature drawn so far.
	 */
	public void clearView() {
		path.reset();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// A move event batches the points sampled since the previous event, so they are added
			// in order before the current point to keep fast strokes from turning into straight
			// chords.
			for (int i = 0; i < event.getHistorySize(); i++)
				path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			path.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			break;
		default:
			// Other actions, such as a cancel, are declined and cause no redraw.
			return false;
		}
		invalidate();
		return true;
	}
}
