package com.mivorio.dev137436.app216467;

import android.content.Context;

public final class PodcastPreferences {
	/**
	 * The player kind saved under PLAYER_TYPE in the default preferences, STREAM when none is saved.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
