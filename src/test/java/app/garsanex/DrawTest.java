/*
 * Robolectric tests that start the drawing screen from a new entry, drive it as a user would and
 * check real pixels, which the native graphics mode allows. openDraw links the two screens by
 * handing back the request newrecord made. stroke draws a three-point touch gesture, and screen
 * and png read the canvas or the saved file as bitmaps. The tests then check colours at points on
 * or off the strokes, and what newrecord attaches.
 */
package app.garsanex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import static app.garsanex.NewRecordTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** DrawActivity from newrecord, with Back in the drawing screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest {

	@Before
	public void setUp() {
		TestApp.reset();
	}

	/**
	 * The request goes out through req[0], so the caller can later deliver DrawActivity's result
	 * to newrecord with the same intent.
	 */
	static ActivityController<DrawActivity> openDraw(newrecord a, IntentForResult[] req) throws Exception {
		a.findViewById(R.id.IBdraw_img).performClick();
		req[0] = shadowOf(a).getNextStartedActivityForResult();
		ActivityController<DrawActivity> c = Robolectric.buildActivity(DrawActivity.class, req[0].intent).setup();
		TestApp.settle();
		return c;
	}

	/**
	 * Down, one move at the midpoint, then up, 10 ms apart. stroke(v, 20, 100, 200, 100) passes
	 * through (110, 100), the point the tests sample.
	 */
	static void stroke(View v, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	static Bitmap screen(View v) {
		// Renders the view as it is now into a fresh bitmap of the view's own size.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static Bitmap png(File f) throws Exception {
		try (FileInputStream in = new FileInputStream(f)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	static File media(String name) {
		return new File(main.appDirPath, "Media/" + name);
	}

	@Test
	public void colourBrushEraserNewDrawing_saveAndClose_attachedAsPhoto() throws Exception {
		newrecord a = openNew(startMain(), null).get();
		type(a, R.id.editTextNoteTitle, "Drawn");
		IntentForResult[] req = new IntentForResult[1];
		DrawActivity d = openDraw(a, req).get();
		View canvas = d.findViewById(R.id.drawing);

		stroke(canvas, 20, 100, 200, 100);
		assertEquals(Color.BLACK, screen(canvas).getPixel(110, 100));
		// Cancel on the New dialog must keep the stroke; Apply must clear the canvas to white.
		d.findViewById(R.id.new_btn).performClick();
		click(R.id.buttonCancel);
		assertEquals(Color.BLACK, screen(canvas).getPixel(110, 100));
		d.findViewById(R.id.new_btn).performClick();
		click(R.id.buttonApply);
		assertEquals(Color.WHITE, screen(canvas).getPixel(110, 100));

		((ViewGroup) d.findViewById(R.id.paint_colors)).getChildAt(2).performClick();
		// Child 2 of the palette is the third swatch, and the asserts on the saved file expect red
		// strokes from it.
		d.findViewById(R.id.draw_btn).performClick();
		click(R.id.large_brush);
		stroke(canvas, 20, 100, 200, 100);
		d.findViewById(R.id.erase_btn).performClick();
		click(R.id.small_brush);
		// Small eraser drawn across the red line at x = 150, from y = 60 to 140.
		stroke(canvas, 150, 60, 150, 140);

		d.findViewById(R.id.IBCloseAndSave).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		String name = shadowOf(d).getResultIntent().getStringExtra("DrawBitmap");
		Bitmap saved = png(media(name));
		assertEquals(canvas.getWidth(), saved.getWidth());
		assertEquals(Color.RED, saved.getPixel(60, 100));
		// A point 12 px below the stroke's centre line is still red only with the large brush.
		assertEquals("large brush", Color.RED, saved.getPixel(60, 112));
		// (150, 100) lies on both strokes, so the eraser must have won.
		assertEquals("erased", Color.WHITE, saved.getPixel(150, 100));
		// (60, 140) was never touched and keeps the white background.
		assertEquals(Color.WHITE, saved.getPixel(60, 140));

		// Delivers the result to newrecord as the system would. The entry titled Drawn then has
		// the file's path as its only photo extra.
		shadowOf(a).receiveResult(req[0].intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		assertEquals(View.VISIBLE, a.findViewById(R.id.GalleryLayout).getVisibility());
		assertEquals(List.of(media(name).getPath()), extras(idOf("Drawn"), "photo"));
	}

	@Test
	public void closingAsks_backAsksToo_answerSavesOrDiscards() throws Exception {
		newrecord a = openNew(startMain(), null).get();
		IntentForResult[] req = new IntentForResult[1];
		DrawActivity d = openDraw(a, req).get();
		stroke(d.findViewById(R.id.drawing), 20, 100, 200, 100);
		// Back with unsaved strokes must open the SaveChanges dialog instead of finishing.
		pressBack(d);
		assertFalse("Back waits for the answer", d.isFinishing());
		assertEquals(d.getString(R.string.SaveChanges), ((TextView) dialog().findViewById(R.id.textViewWarning)).getText().toString());
		click(R.id.buttonApply);
		assertTrue(d.isFinishing());
		String name = shadowOf(d).getResultIntent().getStringExtra("DrawBitmap");
		assertEquals(Color.BLACK, png(media(name)).getPixel(110, 100));

		ActivityController<DrawActivity> dc = openDraw(a, req);
		d = dc.get();
		// The new drawing's file name, read before closing so its removal can be checked.
		String left = Funcs.NewDrawImageFileName;
		d.findViewById(R.id.IBClose).performClick();
		assertFalse(d.isFinishing());
		click(R.id.buttonCancel);
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		// Cancel discards: once the activity is destroyed, the file is gone and the shared name is
		// cleared.
		dc.pause().stop().destroy();
		assertFalse(media(left).exists());
		assertEquals("", Funcs.NewDrawImageFileName);
	}

	@Test
	public void drawingLeftWithoutAnExit_isAttachedWhenTheEntryCloses() throws Exception {
		ActivityController<newrecord> c = openNew(startMain(), null);
		type(c.get(), R.id.editTextNoteTitle, "Left");
		IntentForResult[] req = new IntentForResult[1];
		ActivityController<DrawActivity> dc = openDraw(c.get(), req);
		stroke(dc.get().findViewById(R.id.drawing), 20, 100, 200, 100);
		String name = Funcs.NewDrawImageFileName;
		// Destroyed with no Close or Back, the drawing is still written to its file, and closing
		// the entry then attaches it.
		dc.pause().stop().destroy();
		assertEquals(Color.BLACK, png(media(name)).getPixel(110, 100));
		c.pause().stop().destroy();
		assertEquals(List.of(media(name).getPath()), extras(idOf("Left"), "photo"));
		assertEquals("", Funcs.NewDrawImageFileName);
	}
}
