/*
 * Holds the counts and song title parsed from a Shoutcast status page. Instances come only from
 * parse, or from empty() as a shared "no info" marker.
 */
package com.fenvanix.texasusa;

/**
 * A live stream's status, as a Shoutcast v1 server reports it on its /7.html page.
 */
public class StreamInfo {
	/**
	 * The single instance returned by every empty() call; its counts are all 0 unless someone sets
	 * them.
	 */
	private static final StreamInfo EMPTY = new StreamInfo("");

	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	// 1 online, 0 offline
	public int status;
	private final String songTitle;

	private StreamInfo(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** The one "no info" instance; callers compare with == */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * Parses a /7.html page: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE inside the body (the title may hold commas).
	 * Returns null for a malformed page.
	 */
	public static StreamInfo parse(String page) {
		if (page == null) {
			return null;
		}
		// The lowercased copy is used only to find the tags case-insensitively, and the substring
		// is then taken from the original page so the title keeps its case.
		String lower = page.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>", start + 1);
		if (start < 0 || end < 0) {
			return null;
		}
		// The split limit of 7 keeps commas in the title. For example, the body
		// "12,1,30,100,9,128,Artist - Song, Live" gives current 12, status 1, peak 30, max 100,
		// unique 9, bitrate 128 and the title "Artist - Song, Live".
		String[] fields = page.substring(start + 6, end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamInfo info = new StreamInfo(fields[6].trim());
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return info;
	}
}
