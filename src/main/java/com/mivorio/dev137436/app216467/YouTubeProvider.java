/*
 * Serves one SQLite table of videos through the content provider interface: insert adds rows,
 * query reads them with any selection, and update and delete are refused. The table's UNIQUE
 * (channel_id, video_id) ON CONFLICT REPLACE clause turns a repeated insert into a replacement, so
 * rows are never changed in place.
 */
package com.mivorio.dev137436.app216467;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev137436.app216467.YouTubeContract.Videos;

/**
 * Keeps YouTubeContract.Videos in SQLite. A video stored again for the same channel replaces its
 * row.
 */
public class YouTubeProvider extends SQLiteContentProvider {
	private static final String DATABASE_NAME = "youtube.db";

	@Override
	protected SQLiteOpenHelper getDatabaseHelper() {
		return new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Because _id autoincrements, a replaced row comes back under a new _id and not
				// its old one.
				db.execSQL("CREATE TABLE " + Videos.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Videos.CHANNEL_ID + " INTEGER NOT NULL, " + Videos.VIDEO_ID + " TEXT NOT NULL, "
						+ Videos.TITLE + " TEXT, " + Videos.DESCRIPTION + " TEXT, " + Videos.PUBDATE + " TEXT, "
						+ Videos.THUMB + " TEXT, UNIQUE (" + Videos.CHANNEL_ID + ", " + Videos.VIDEO_ID
						+ ") ON CONFLICT REPLACE)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	@Override
	protected Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values) {
		long id = db.insert(Videos.TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes null here instead of a URI.
		return id >= 0 ? ContentUris.withAppendedId(Videos.CONTENT_URI, id) : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = getOpenHelper().getReadableDatabase().query(Videos.TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
		// The cursor watches the caller's URI, so a change notified on it reaches whoever holds
		// the cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI is taken as the whole table, so the type is always a directory type.
		return "vnd.android.cursor.dir/vnd." + YouTubeContract.AUTHORITY + "." + Videos.TABLE;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Videos are replaced, not updated");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Videos are replaced, not deleted");
	}
}
