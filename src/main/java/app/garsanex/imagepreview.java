/*
 * Shows a screen-sized preview of the image at ImagePath, lets the user turn it, and on save
 * rewrites it on a background thread. MakeGUI decodes the preview, or falls back to a placeholder
 * drawable, and builds a matrix that scales the image and centres it in a box. Each turn adds a
 * rotation about the box centre to that same matrix, and RotateDegrees tracks the net angle. The
 * result code starts at -1 and changes to 0 only after the turned copy is written and the source
 * is removed.
 */
package app.garsanex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Full-screen preview that turns the image in 90° steps. On save it writes a turned copy to
 * ImagePathNew and, once that copy is written, removes the source file.
 */
@SuppressWarnings("deprecation")
public class imagepreview extends Activity implements View.OnTouchListener
{
	public final static String EXT_ImagePath = "ImagePath";
	public final static String EXT_ImagePathNew = "ImagePathNew";

	/**
	 * -1 is returned unless a save succeeds; onCreate registers it right away, so closing or
	 * backing out also returns -1.
	 */
	private int ResultCode = -1;
	private Boolean isFinish = false;
	
	private String ImagePath;	
	private String ImagePathNew;
	private int ScreenWidth, ScreenHeight;
	private Bitmap bitmap_preview;
	private Bitmap bitmap_original;
	private ImageView imageViewShowPhoto;
	/**
	 * Net turn in 90° steps, kept within -270..270 by resetting to 0 on reaching ±360. For
	 * example, four right turns give 90, 180, 270, then 0.
	 */
	private int RotateDegrees = 0;
	private Matrix matrix;
	private float scale;

	private static SharedPreferences MenuSettings;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		

		setContentView(R.layout.image_preview);

		MenuSettings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		if (MenuSettings.getBoolean("CheckBoxTransporantButton", false))
		{
			((Button)findViewById(R.id.ButtonLeft)).setBackgroundResource(R.drawable.button_states_tr);
			((Button)findViewById(R.id.ButtonRight)).setBackgroundResource(R.drawable.button_states_tr);
			((Button)findViewById(R.id.ButtonSave)).setBackgroundResource(R.drawable.button_states_tr);
			((Button)findViewById(R.id.ButtonLeaveAsIs)).setBackgroundResource(R.drawable.button_states_tr);
		}
		else 
		{
			((Button)findViewById(R.id.ButtonLeft)).setBackgroundResource(R.drawable.button_states);
			((Button)findViewById(R.id.ButtonRight)).setBackgroundResource(R.drawable.button_states);
			((Button)findViewById(R.id.ButtonSave)).setBackgroundResource(R.drawable.button_states);
			((Button)findViewById(R.id.ButtonLeaveAsIs)).setBackgroundResource(R.drawable.button_states);
		}
		((LinearLayout)findViewById(R.id.LLShowPhoto)).setBackgroundResource(Funcs.BorderResId);

		Bundle extras = getIntent().getExtras();
		ImagePath = extras.getString(EXT_ImagePath);
		ImagePathNew = extras.getString(EXT_ImagePathNew);

		MakeGUI();

		Intent intent = new Intent();
		setResult(ResultCode,intent);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (!bitmap_preview.isRecycled())
		{
			bitmap_preview.recycle();
		}
	}

	private void MakeGUI()
	{
		imageViewShowPhoto = (ImageView)findViewById(R.id.imageViewShowPhoto);
		imageViewShowPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		try
		{
			// Portrait gives a square box of width / 1.2, e.g. 1080×1920 gives 900×900; landscape
			// gives half of each side, e.g. 1920×1080 gives 960×540.
			if (display.getHeight() > display.getWidth())
			{
				ScreenHeight = Math.round(display.getWidth() / 1.2f);	
				this.ScreenWidth = this.ScreenHeight;
			}
			else
			{
				ScreenHeight = Math.round(display.getHeight() / (float)2);	
				this.ScreenWidth = Math.round(display.getWidth() / (float)2);	
			}

			LinearLayout.LayoutParams lp = 
					new LinearLayout.LayoutParams(this.ScreenWidth,this.ScreenHeight); 
			imageViewShowPhoto.setLayoutParams(lp);

			String FinalImagePath = ImagePath.replace("file://", "").replace("%20", " ");
			bitmap_preview = Funcs.showImageFunc(FinalImagePath,this.ScreenWidth,this.ScreenHeight);
		}		
		catch(Exception e)
		{
			// Any exception while sizing or decoding shows the placeholder instead, scaled to the
			// box width with its own aspect ratio. For example, a 400×300 drawable at width 900
			// becomes 900×675.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.photo_not_found_big); 		
			float resizeProportion = (float)bitmap.getWidth() / (float)bitmap.getHeight();

			bitmap_preview = Bitmap.createScaledBitmap(bitmap, this.ScreenWidth, 
					(int)((float)this.ScreenWidth / resizeProportion), true);	
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}

		// A null decode result gets the same placeholder.
		if (bitmap_preview == null)
		{
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.photo_not_found_big);	

			float resizeProportion = (float)bitmap.getWidth() / (float)bitmap.getHeight();	
			bitmap_preview = Bitmap.createScaledBitmap(bitmap, this.ScreenWidth, 
					(int)((float)this.ScreenWidth / resizeProportion), true);	

			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}

		imageViewShowPhoto.setImageBitmap(bitmap_preview);

		int widthOfImage = bitmap_preview.getWidth();
		int heightOfImage = bitmap_preview.getHeight();

		// A box narrower than it is tall is fitted by width, otherwise by height. Example: box
		// 960×540, preview 800×600: scale = 540/600 = 0.9, so the image is 720×540 and is moved
		// right by (960 − 720)/2 = 120 and down by 0.
		scale = this.ScreenWidth < this.ScreenHeight ? (float)this.ScreenWidth/ (float)widthOfImage: 
			(float)this.ScreenHeight / (float)heightOfImage;

		// The MATRIX scale type makes the view draw with the matrix built below, replacing the
		// CENTER_INSIDE set earlier.
		imageViewShowPhoto.setScaleType(ImageView.ScaleType.MATRIX);
		matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postTranslate(this.ScreenWidth / 2.0f - (widthOfImage * scale) / 2.0f,
				this.ScreenHeight / 2.0f - (heightOfImage * scale) / 2.0f);
		imageViewShowPhoto.setImageMatrix(matrix);
		imageViewShowPhoto.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Returning false leaves touches unhandled here, so the view receives them as usual.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The old preview is recycled before MakeGUI decodes a new one for the new screen size.
		if (!bitmap_preview.isRecycled())
		{
			bitmap_preview.recycle();
		}

		MakeGUI();	
		// MakeGUI shows the image unturned, so a pending turn is applied again.
		matrix.postRotate(RotateDegrees,(float)this.ScreenWidth / 2.0f,(float)this.ScreenHeight / 2.0f); 
		imageViewShowPhoto.setImageMatrix(matrix);	
	}

	public void onbuttonClose(View v){
		this.finish();
	}

	public void onbuttonRotateLeft(View view)
	{
		this.RotateDegrees -= 90;
		if (this.RotateDegrees == -360)
		{
			this.RotateDegrees = 0;
		}

		// Turning about the box centre keeps the image centred; the rotation is added on top of
		// the existing scale and translation.
		matrix.postRotate(-90,(float)this.ScreenWidth / 2.0f,(float)this.ScreenHeight / 2.0f); 
		imageViewShowPhoto.setImageMatrix(matrix);	
	}

	public void onbuttonRotateRight(View view)
	{
		this.RotateDegrees += 90;
		if (this.RotateDegrees == 360)
		{
			this.RotateDegrees = 0;
		}

		matrix.postRotate(90,(float)this.ScreenWidth / 2.0f,(float)this.ScreenHeight / 2.0f); 
		imageViewShowPhoto.setImageMatrix(matrix);	
	}

	public void onbuttonSave(View view)
	{
		// The dialog cannot be cancelled, so the user waits until the thread dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading...", true, false);

		Thread background = new Thread() 
		{
			@Override
			public void run() 
			{
				// With no net turn, nothing is written or deleted and the result stays -1.
				if (RotateDegrees != 0)
				{		
					// The view still draws the preview, so it lets go of it on the UI thread
					// before the preview is recycled.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							imageViewShowPhoto.setImageBitmap(null);
							if (!bitmap_preview.isRecycled())
							{
								bitmap_preview.recycle();
							}
						}
					});
					boolean saved = false;

					try 
					{
						String FinalImagePath = ImagePath.replace("file://", "").replace("%20", " ");
						// The source is decoded again instead of turning the preview, with 2000
						// and 2000 passed as the size arguments.
						bitmap_original = Funcs.showImageFunc(FinalImagePath,2000,2000);
						if (bitmap_original == null)
						{
							throw new IOException("Cannot decode " + FinalImagePath);
						}

						Matrix matrix = new Matrix();
						matrix.postRotate(RotateDegrees);
						// A 90° or 270° turn swaps the sides, e.g. 1600×1200 becomes 1200×1600.
						bitmap_original = Bitmap.createBitmap(bitmap_original, 0, 0, 
								bitmap_original.getWidth(), bitmap_original.getHeight(), matrix, false);

						File file = new File(ImagePathNew.replace("file://", "").replace("%20", " "));
						
						file.createNewFile();

						FileOutputStream out = new FileOutputStream(file);
						// saved takes the result of compress, so a failed encode also keeps the
						// source.
						saved = bitmap_original.compress(Bitmap.CompressFormat.JPEG, 100, out);
						
						out.close();
					} 
					catch (IOException e) 
					{
						saved = false;
						bitmap_original = null;
					}
					catch (OutOfMemoryError e)
					{
						// The toast is posted to the UI thread because run() executes on the
						// background thread; saved stays false, so the source is kept.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(imagepreview.this,"Out Of Memory",Toast.LENGTH_LONG).show();
							}
						});
					}

					if (bitmap_original != null && !bitmap_original.isRecycled())
					{
						bitmap_original.recycle();
					}

					// Only a written turned copy replaces the source; otherwise the source
					// stays and the caller keeps its path.
					if (saved)
					{
						File file = new File(ImagePath.replace("file://", "").replace("%20", " "));
						if (file.exists())
						{
							file.delete();
						}

						ResultCode = 0;
						Intent intent = new Intent();
						setResult(ResultCode,intent);
					}
				}

				// Both the no-turn path and the save path end here, closing the dialog and the
				// activity.
				dialog.dismiss();
				finish();
			}
		};
		background.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Funcs.PassLockerOnPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Funcs.PassLockerOnResume(this);
	}
}
