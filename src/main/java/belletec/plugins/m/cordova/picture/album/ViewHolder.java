/*
 * Each inflated row carries its holder as the root view's tag, so a recycled convertView returns
 * the same holder with its cached child views. Child lookups hit findViewById once per id and then
 * the SparseArray. Image loads run one at a time on a shared background thread and post back to
 * the view, whose tag decides whether the result still applies.
 */
package belletec.plugins.m.cordova.picture.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the views of one row by id, and loads a row's picture off the UI thread.
 */
public class ViewHolder {
	/**
	 * One thread for all holders: thumbnails decode in submission order, never in parallel.
	 */
	private static final ExecutorService LOADER = Executors.newSingleThreadExecutor() ;
	private final SparseArray<View> mViews = new SparseArray<View>() ;
	private final View mConvertView ;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false) ;
		mConvertView.setTag(this) ;
	}

	static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		// A non-null convertView must be a row inflated here, or the tag cast fails.
		return convertView == null ? new ViewHolder(context, parent, layoutId) : (ViewHolder) convertView.getTag() ;
	}

	View getConvertView() { return mConvertView ; }

	public View getView(int viewId) {
		View view = mViews.get(viewId) ;
		if (view == null) {
			view = mConvertView.findViewById(viewId) ;
			mViews.put(viewId, view) ;
		}
		return view ;
	}

	public ViewHolder setImageResource(int viewId, int drawableId) {
		((ImageView) getView(viewId)).setImageResource(drawableId) ;
		return this ;
	}

	// 后台按格子大小解码图片,格子仍显示该图片时才设置
	public ViewHolder setImageByUrl(int viewId, final String path) {
		final ImageView view = (ImageView) getView(viewId) ;
		// The tag records which path the view wants now; when the row is recycled for another
		// path, the older load's check fails and its bitmap is dropped.
		view.setTag(path) ;
		final int tile = view.getResources().getDisplayMetrics().widthPixels / 3 ;
		LOADER.execute(new Runnable() {
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options() ;
				options.inJustDecodeBounds = true ;
				BitmapFactory.decodeFile(path, options) ;
				// Example: a 320-pixel-wide screen gives tile 106, and a 1000×500 picture gets
				// 500/106 = 4, decoding at 250×125; an unreadable file gives negative sizes,
				// clamped to 1, and decodeFile then returns null.
				options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / Math.max(tile, 1)) ;
				options.inJustDecodeBounds = false ;
				final Bitmap bitmap = BitmapFactory.decodeFile(path, options) ;
				// post moves the result to the UI thread, the only thread allowed to touch the
				// view.
				view.post(new Runnable() {
					public void run() {
						if (bitmap != null && path.equals(view.getTag())) view.setImageBitmap(bitmap) ;
					}
				}) ;
			}
		}) ;
		return this ;
	}
}
