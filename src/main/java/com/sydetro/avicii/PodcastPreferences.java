/*
 * Reads the player type, stored as the enum name under PLAYER_TYPE in the private
 * PodcastPreferences store.
 */
package com.sydetro.avicii;

import android.content.Context;

/**
 * The stored audio preferences.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The stored player type; STREAM when none is stored.
	 */
	static PlayerType getPlayerType(final Context context) {
		// A stored name that is not a PlayerType throws IllegalArgumentException.
		return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
