/*
 * Base ContentProvider that gets its SQLiteOpenHelper from a subclass in onCreate and wraps each
 * insert in a database transaction, leaving the actual write to insertInTransaction. A per-thread
 * flag marks a thread already inside such a transaction, so a nested insert joins the outer one.
 */
package com.mivorio.dev137436.app216467;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * Per thread, so that calls on different threads do not see each other's transactions; an
	 * unset value reads as false.
	 */
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
	private SQLiteOpenHelper openHelper;

	protected abstract SQLiteOpenHelper getDatabaseHelper();

	protected abstract Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values);

	@Override
	public boolean onCreate() {
		openHelper = getDatabaseHelper();
		return true;
	}

	protected SQLiteOpenHelper getOpenHelper() {
		return openHelper;
	}

	private boolean inTransaction() {
		return Boolean.TRUE.equals(transactionFlag.get());
	}

	/**
	 * Runs the insert in a transaction of its own, unless this thread is in one already, and tells
	 * the URI's observers once it is committed.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		if (inTransaction()) {
			// Joins the caller's transaction and sends no change notification of its own.
			return insertInTransaction(db, uri, values);
		}
		Uri result;
		db.beginTransaction();
		transactionFlag.set(true);
		try {
			result = insertInTransaction(db, uri, values);
			db.setTransactionSuccessful();
		} finally {
			// Cleared before endTransaction, so it is false again even if the insert threw.
			transactionFlag.set(false);
			db.endTransaction();
		}
		if (result != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}
}
