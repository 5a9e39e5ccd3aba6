package app.garsanex;

import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests. Robolectric keeps the app's static fields from test to test but gives
 * each test a new external storage folder; the app takes its folders once (main.appDirPath, ...), so
 * every test starts on one empty storage folder that those paths point at, with the app's global
 * state as on a fresh install.
 */
public final class TestApp {
	private static File storage;

	private TestApp() {}

	/** A fresh install: empty external storage under the app's own paths, global state at defaults. */
	public static File reset() {
		if (storage == null)
			storage = new File(main.appDirPath).getParentFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		deleteContents(storage);
		Funcs.BorderResId = R.drawable.border;
		Funcs.MainBackGroundColor = "#FFFFFF";
		Funcs.isFahrenheits = false;
		Funcs.IsCalendarView = false;
		Funcs.isNeededPassCode = false;
		Funcs.mTimer = null;
		Funcs.DoNotNeedLockScreenTemp = false;
		Funcs.NewDrawImageFileName = "";
		Funcs.makeUpdateActivity = false;
		Funcs.isSyncing = false;
		Funcs.backUpFileIsBusy = false;
		return storage;
	}

	/** Runs the main looper until the condition holds, letting background threads work (at most 10 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 10 s");
			Thread.sleep(20);
		}
	}

	/** Lets posted work and short background tasks finish. */
	public static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) deleteContents(f);
			f.delete();
		}
	}
}
