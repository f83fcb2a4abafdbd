/*
 * Gives typed access to podcast settings kept in the app's default shared preferences.
 */
package com.valsavel.umamkhoir;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The PlayerType name stored under "player_type"; STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name());
		// valueOf needs the exact enum name: a stored value that matches no PlayerType throws
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
