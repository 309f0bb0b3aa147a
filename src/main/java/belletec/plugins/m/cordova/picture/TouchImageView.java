/*
 * Holds one Matrix as the only transform drawn: resetZoom fits the drawable centred, the scale
 * listener scales it about the pinch focus, one-finger moves translate it, and every change passes
 * through update(), which re-centres or clamps the edges, applies it and notifies the listener.
 * scale tracks zoom relative to the fitted size so pinches stay between 1 and MAX_SCALE.
 */
package belletec.plugins.m.cordova.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user zooms with two fingers and pans with one. The picture starts fitted
 * in the view; it is zoomed between 1 and MAX_SCALE times that and kept over the view's middle.
 */
public class TouchImageView extends ImageView {
	public interface OnTouchImageViewListener {
		void onMove() ;
	}

	private static final float MAX_SCALE = 4f ;
	private final Matrix matrix = new Matrix() ;
	private final ScaleGestureDetector scaleDetector ;
	private OnTouchImageViewListener listener = null ;
	private float scale = 1f ;		//相对于适应视图时的缩放
	private float lastX, lastY ;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs) ;
		// setImageMatrix is only honoured with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX) ;
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Example: at scale 3.5 a pinch factor of 1.5 gives 5.25, clamped to 4, so the
				// matrix is scaled by 4/3.5 about the focus.
				float newScale = Math.max(1f, Math.min(scale * detector.getScaleFactor(), MAX_SCALE)) ;
				matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY()) ;
				scale = newScale ;
				update() ;
				return true ;
			}
		}) ;
	}

	public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
		this.listener = listener ;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm) ;
		resetZoom() ;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh) ;
		// resetZoom returns early while the view has no size, so a bitmap set before layout is
		// fitted here once the size is known.
		resetZoom() ;
	}

	// 回到整张图片适应视图
	public void resetZoom() {
		Drawable d = getDrawable() ;
		if (d == null || getWidth() == 0 || getHeight() == 0) return ;
		scale = 1f ;
		// CENTER keeps the aspect ratio: a 40×20 picture in a 320×480 view scales by 8 to 320×160,
		// placed 160 down from the top.
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER) ;
		update() ;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first; during a pinch, onScale updates matrix before the
		// pan check below.
		scaleDetector.onTouchEvent(event) ;
		int action = event.getActionMasked() ;
		// 抬起一指后从留下的那一指继续拖动
		int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0 ;
		// Pans only with one finger and no pinch running, so zoom steps are not also dragged.
		if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY) ;
			update() ;
		}
		// Stored on every event, DOWN included, so the first MOVE is measured from where the
		// finger landed.
		lastX = event.getX(index) ;
		lastY = event.getY(index) ;
		return true ;
	}

	// 不让图片离开视图中部:比视图小的一边居中,大的一边不露出空白
	private void update() {
		Drawable d = getDrawable() ;
		if (d != null) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()) ;
			matrix.mapRect(rect) ;
			// shift works on the bounds after the change, so a pan that opens a gap is undone in
			// the same update.
			matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight())) ;
		}
		setImageMatrix(matrix) ;
		if (listener != null) listener.onMove() ;
	}

	private float shift(float start, float end, int size) {
		// With size 320: a 160-wide picture at 10..170 gets 70 and sits at 80..240; a 640-wide one
		// at 30..670 gets -30; at -400..240 it gets 80.
		if (end - start <= size) return (size - start - end) / 2 ;
		if (start > 0) return -start ;
		if (end < size) return size - end ;
		return 0 ;
	}
}
