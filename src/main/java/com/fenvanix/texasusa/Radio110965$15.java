package com.fenvanix.texasusa;

/**
 * Passes the fetched info to showTrackInfo together with the item it was requested for.
 */
final class Radio110965$15 implements StreamInfoTask.ResultListener {

	Radio110965$15(final com.fenvanix.texasusa.Radio110965 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code) {
		// Only these two error codes carry a response body worth keeping; either way the track
		// is shown without stream info
		if (code == -3 || code == -1) {
			owner.lastHtml = html;
		}
		owner.showTrackInfo(item, StreamInfo.empty());
	}

	final com.fenvanix.texasusa.Radio110965 owner;
	final AudioItem item;
}
