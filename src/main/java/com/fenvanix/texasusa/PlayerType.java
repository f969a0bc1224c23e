/*
 * Lists the player types; STREAM is the only one declared here.
 */
package com.fenvanix.texasusa;

/** How a screen plays its tracks. */
public enum PlayerType {
	STREAM
}
