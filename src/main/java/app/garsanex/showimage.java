/*
 * Builds a page from the image URI kept in its arguments. onCreateView decodes the picture for the
 * screen's width and height and falls back to a bundled placeholder. onDestroyView releases the
 * bitmap, so a page scrolled away does not keep its pixels.
 */
package app.garsanex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One full-screen page of images_pager: the photo in a pinch-zoom TouchImageView.
 */
public class showimage extends Fragment {

	private static final String ARG_IMAGE_URI = "image_uri";

	private TouchImageView imageView;
	private Bitmap bitmap;

	/**
	 * Arguments, unlike constructor fields, are kept when the system re-creates the fragment.
	 */
	public static showimage newInstance(String imageUri) {
		showimage fragment = new showimage();
		Bundle args = new Bundle();
		args.putString(ARG_IMAGE_URI, imageUri);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.showimage, container, false);
		imageView = (TouchImageView) v.findViewById(R.id.showimage_view);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		String uri = getArguments() != null ? getArguments().getString(ARG_IMAGE_URI) : null;
		try {
			if (uri != null)
				bitmap = Funcs.showImageFunc(ImageLoader.toPath(getActivity(), uri), width, height);
		} catch (Throwable e) {
			// Throwable also catches errors such as OutOfMemoryError from a large decode, so any
			// failure ends in the placeholder.
			e.printStackTrace();
			bitmap = null;
		}
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photo_not_found_big);

		imageView.setImage(bitmap, width, height);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The drawable is detached before recycle, so the view never draws a recycled bitmap.
		if (imageView != null)
			imageView.setImageDrawable(null);
		imageView = null;
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
