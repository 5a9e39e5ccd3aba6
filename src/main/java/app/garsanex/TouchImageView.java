/*
 * Shows a bitmap that one finger drags and two fingers pinch-zoom, all through an image matrix.
 * onSizeChanged builds the matrices and fits the image once there is both a bitmap and a view
 * size; before that the touch listener ignores events. Each event edits matrix starting from the
 * copy in savedMatrix. fixing then centres or clamps the translation and copies the result to
 * displayMatrix, which is the one drawn.
 */
package app.garsanex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView{

	Context context;

	Matrix matrix;

	/**
	 * 0 is idle, 1 is a one-finger drag and 2 is a pinch; the value picks what ACTION_MOVE does.
	 */
	int mode = 0;


	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	private float[] matrixValues = new float[9];

	private float minZoom;
	private float maxZoom;

	private int width;
	private int height;

	private Bitmap bm;
	/**
	 * Each move rebuilds matrix from this copy taken at the gesture start, so offsets and scale
	 * are measured from that start and do not pile up from move to move.
	 */
	Matrix savedMatrix;
	Matrix displayMatrix;

	public TouchImageView(Context context, AttributeSet attr){
		super(context,attr);
		super.setClickable(true);
		this.context = context;
		
		this.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Without an image the matrices do not exist yet, so there is nothing to move.
				if (matrix == null) {
					return true;
				}
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Stops the parent from taking over the gesture; fixing gives it back once the
					// image can pan no further sideways.
					getParent().requestDisallowInterceptTouchEvent(true);
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = 1;
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					mode = 0;

					break;

				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = spacing(event);
					// Requiring more than 5 px keeps oldDist, the divisor below, away from zero.
					// spacing returns 0 for a single pointer, so no pinch starts then.
					if(oldDist > 5f){
						savedMatrix.set(matrix);
						midPoint(mid,event);
						mode = 2;
					}

					break;

				case MotionEvent.ACTION_MOVE:
					if (mode == 3) {
						onTouchEvent(event);
					}
					if(mode == 1){
						matrix.set(savedMatrix);
						matrix.postTranslate(
								event.getX() - start.x,
								event.getY() - start.y);
					}else if(mode == 2){
						float newDist = spacing(event);
						if(newDist>5f){
							matrix.set(savedMatrix);
							float scale = (newDist/oldDist);

							// Limits the factor so the total scale stays within minZoom..maxZoom.
							// Example: currentScale 1.0, maxZoom 2.5, fingers spread threefold: 3
							// × 1.0 > 2.5, so scale becomes 2.5.
							matrix.getValues(matrixValues);
							float currentScale = matrixValues[Matrix.MSCALE_X];

							if(scale*currentScale > maxZoom){
								scale = maxZoom/currentScale;
							}else if(scale*currentScale < minZoom){
								scale = minZoom/currentScale;
							}

							matrix.postScale(scale, scale, mid.x, mid.y);
						}
					}
					break;
				}

				fixing();
				setImageMatrix(displayMatrix);
				return true;
			}
		});
	}

	private void midPoint(PointF point, MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return;
		}
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	private float spacing(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * A scaled side smaller than the view is centred, and a side at least as big is clamped so no
	 * gap shows. Example: width 1000, scaled width 1500, translation -600: -600 + 1500 = 900 <
	 * 1000, so the translation becomes -500. The results are written back into matrix, so the next
	 * gesture starts from the clamped state.
	 */
	public void fixing(){
		float[] floats = new float[9];
		matrix.getValues(floats);
		int intrinsicWidth =  getDrawable().getIntrinsicWidth();
		int intrinsicHeight =  getDrawable().getIntrinsicHeight();
		int actualWidth = (int)(intrinsicWidth*floats[Matrix.MSCALE_X]);
		int actualHeight = (int)(intrinsicHeight*floats[Matrix.MSCALE_Y]);
		if(actualWidth < width){
			floats[Matrix.MTRANS_X] = width/2f - actualWidth/2f;
		}
		if(actualHeight < height){
			floats[Matrix.MTRANS_Y] = height/2f - actualHeight/2f;
		}


		if(actualWidth >= width){
			if(floats[Matrix.MTRANS_X] > 0){
				floats[Matrix.MTRANS_X] = 0;
				// Only horizontal clamping releases the parent, so a swipe past a side edge can
				// reach it.
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			if(floats[Matrix.MTRANS_X]+actualWidth < width){

				floats[Matrix.MTRANS_X] = -(actualWidth - width);
				getParent().requestDisallowInterceptTouchEvent(false);
			}
		}else{
			getParent().requestDisallowInterceptTouchEvent(false);
		}

		if(actualHeight >= height){
			if(floats[Matrix.MTRANS_Y] > 0){
				floats[Matrix.MTRANS_Y] = 0;
			}
			if(floats[Matrix.MTRANS_Y]+actualHeight < height){
				floats[Matrix.MTRANS_Y] = -(actualHeight - height);
			}
		}

		matrix.setValues(floats);
		displayMatrix.set(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw,
			int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(bm != null){
			try{
				width = w;
				height = h;

				// New matrices on every size change drop any zoom or pan made so far.
				matrix = new Matrix();
				savedMatrix = new Matrix();
				displayMatrix = new Matrix();
				matrix.setTranslate(1f, 1f);
				setImageMatrix(matrix);
				setScaleType(ImageView.ScaleType.MATRIX);

				float minScaleX;
				float minScaleY;
				float minScale;
				// The smaller fit ratio lets the whole bitmap fit. Example: view 1080×1920, bitmap
				// 2000×1500: the ratios are 0.54 and 1.28, so minZoom is 0.54 and maxZoom is 1.35.
				minScaleX = w/(float)(bm.getWidth());
				minScaleY = h/(float)(bm.getHeight());
				if(minScaleY >= minScaleX){
					minScale = minScaleX;
				}else {
					minScale = minScaleY;
				}
				minZoom = minScale;
				maxZoom = minZoom*2.5f;
				matrix.postScale(minScale, minScale, mid.x, mid.y);
				fixing();
				setImageMatrix(matrix);
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
			}
		}
	}

	public void setImage(Bitmap bitmap,
			int w, int h){
		super.setImageBitmap(bitmap);
		// Only the first bitmap is kept for the zoom limits. Later calls change just the shown
		// image. A view laid out already gets no new onSizeChanged, so its set-up runs here.
		if(bm == null){
			bm = bitmap;
			if(getWidth() > 0 && getHeight() > 0){
				onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			}
		}
	}

}
