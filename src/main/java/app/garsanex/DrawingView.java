package app.garsanex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger painting view. Strokes are collected in a Path while the finger moves and drawn onto an
 * opaque white backing bitmap when it lifts, so the drawing cache DrawActivity saves is never
 * transparent. The eraser paints in the background colour.
 */
public class DrawingView extends View {

	private static final int BACKGROUND_COLOR = Color.WHITE;

	private Path drawPath = new Path();
	private Paint drawPaint = new Paint();
	private Paint canvasPaint = new Paint(Paint.DITHER_FLAG);
	private Canvas drawCanvas;
	private Bitmap canvasBitmap;

	// Black until a palette button is pressed (DrawActivity sets no colour at start).
	private int paintColor = Color.BLACK;
	// Sizes as given by the caller (dp); the paint gets them in px.
	private float lastBrushSize = 10;
	private boolean erase = false;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawPaint.setAntiAlias(true);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		drawPaint.setColor(paintColor);
		drawPaint.setStrokeWidth(toPx(lastBrushSize));
		setBackgroundColor(BACKGROUND_COLOR);
	}

	private float toPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0)
			return;
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		newBitmap.eraseColor(BACKGROUND_COLOR);
		drawCanvas = new Canvas(newBitmap);
		// Keeps what was drawn before a size change (e.g. rotation).
		if (canvasBitmap != null) {
			drawCanvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
			canvasBitmap.recycle();
		}
		canvasBitmap = newBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvasBitmap != null)
			canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
		canvas.drawPath(drawPath, drawPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			drawPath.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			drawPath.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			// A tap without moving still leaves a round dot.
			drawPath.lineTo(x, y);
			if (drawCanvas != null)
				drawCanvas.drawPath(drawPath, drawPaint);
			drawPath.reset();
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	public void setColor(String newColor) {
		paintColor = Color.parseColor(newColor);
		if (!erase)
			drawPaint.setColor(paintColor);
		invalidate();
	}

	public void setBrushSize(float newSize) {
		// Only drawing sizes count as the last brush size; eraser sizes do not.
		if (!erase)
			lastBrushSize = newSize;
		drawPaint.setStrokeWidth(toPx(newSize));
	}

	public void setLastBrushSize(float lastSize) {
		lastBrushSize = lastSize;
	}

	public float getLastBrushSize() {
		return lastBrushSize;
	}

	public void setErase(boolean isErase) {
		erase = isErase;
		drawPaint.setColor(erase ? BACKGROUND_COLOR : paintColor);
	}

	public void startNew() {
		drawPath.reset();
		if (canvasBitmap != null)
			canvasBitmap.eraseColor(BACKGROUND_COLOR);
		invalidate();
	}
}
