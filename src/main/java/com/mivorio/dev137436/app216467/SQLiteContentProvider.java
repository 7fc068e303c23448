package com.mivorio.dev137436.app216467;

import android.content.ContentProvider;

/**
 * transactionFlag holds a separate value for each calling thread.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
