package app.garsanex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes an entry photo on a worker thread, stores it in the shared memory cache under the
 * given key and then shows it in the gallery ImageView on the UI thread.
 */
public class ImageLoader {

	// One pool for all loaders: showrecord makes a new loader for every uncached gallery cell.
	private static final ExecutorService executorService = Executors.newFixedThreadPool(2);

	private Handler handler = new Handler(Looper.getMainLooper());

	private Context mContext;
	private int mReqWidth;
	private int mReqHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	private float mDpSize;
	private LruCache<String, Bitmap> mMemoryCache;

	public ImageLoader(Context ctx, int reqWidth, int reqHeight, int screenWidth, int screenHeight,
			float dpSize, LruCache<String, Bitmap> memoryCache) {
		mContext = ctx;
		mReqWidth = reqWidth;
		mReqHeight = reqHeight;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mDpSize = dpSize;
		mMemoryCache = memoryCache;
	}

	public void loadBitmap(final String imageKey, final ImageView iv) {
		iv.setImageResource(R.drawable.loading);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = Funcs.showImageFunc(toPath(mContext, imageKey), mReqWidth, mReqHeight);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (bitmap != null && mMemoryCache != null)
					mMemoryCache.put(imageKey, bitmap);
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						show(result, iv);
					}
				});
			}
		});
	}

	private void show(Bitmap bitmap, ImageView iv) {
		// The entry page may be gone by the time the decode ends; the cache keeps the bitmap.
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
			return;
		if (bitmap == null) {
			iv.setImageResource(R.drawable.photo_not_found);
			return;
		}
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setLayoutParams(new Gallery.LayoutParams((int) (mScreenWidth - mDpSize * 18), mScreenHeight / 2));
		iv.setImageBitmap(bitmap);
	}

	/**
	 * Turns a stored photo value into a file path: a plain path stays, file:// loses its scheme and
	 * %20, and content:// is looked up in the MediaStore.
	 */
	static String toPath(Context ctx, String uri) {
		if (uri.startsWith("content://"))
			return Funcs.getRealPathFromURI(Uri.parse(uri), (Activity) ctx);
		return uri.replace("file://", "").replace("%20", " ");
	}
}
