/*
 * Supplies the player type that Radio110945 reads in onStart. It ignores the context and always
 * returns the same value.
 */
package com.fenvanix.texasusa;

import android.content.Context;

/** The player settings of the screens. */
public class PodcastPreferences {
	/** Radio screens stream their tracks. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
