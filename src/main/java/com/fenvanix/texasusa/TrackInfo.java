/*
 * A plain holder filled by TrackInfoTask.readTags, with each field trimmed.
 */
package com.fenvanix.texasusa;

/**
 * The tags of an audio file; "" for a missing tag.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
}
