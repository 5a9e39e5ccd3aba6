// Stand-in for the device's media store (the phone's MediaStore content provider; the host has none):
// it keeps the image rows it is given, each naming its file in the DATA column. A row inserted without
// a file gets a new one in Pictures, named by its display name and MIME type; a scan (MediaStore.scanFile)
// adds a row for the file it names. Queries, updates and deletes work on those rows, and opening a row's
// uri opens its file. Used only by tests (Robolectric.setupContentProvider(MediaStoreStandIn.class,
// MediaStore.AUTHORITY)).
package app.garsanex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

	/** The rows; a row's id (its uri's last segment) is its index here, and a deleted row leaves null. */
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	private ContentValues row(Uri uri) {
		int id = (int) ContentUris.parseId(uri);
		return id >= 0 && id < rows.size() ? rows.get(id) : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
			File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
			String type = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
			String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + "_" + rows.size() + "." + type.substring(type.indexOf('/') + 1);
			row.put(MediaStore.MediaColumns.DATA, new File(pictures, name).getPath());
		}
		new File(row.getAsString(MediaStore.MediaColumns.DATA)).getParentFile().mkdirs();
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size() - 1);
	}

	/** The scan the framework asks for when a file:// uri is handed to the camera: a row for that file. */
	@Override
	public Bundle call(String method, String path, Bundle extras) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ContentValues row = row(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		if (row != null) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues row = row(uri);
		if (row == null) return 0;
		row.putAll(values);
		return 1;
	}

	/** Removes the row and its file, as the media store does. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		ContentValues row = row(uri);
		if (row == null) return 0;
		rows.set((int) ContentUris.parseId(uri), null);
		new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = row(uri);
		return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = row(uri);
		if (row == null) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
	}
}
