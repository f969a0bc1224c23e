package com.fenvanix.texasusa;

/**
 * Receives the result of the stream info lookup for an audio item.
 */
final class Radio110964$15 implements StreamInfoTask.ResultListener {
	final Radio110964 owner;
	final AudioItem item;

	Radio110964$15(Radio110964 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// The lookup result is passed to the owner together with the item it was started for.
		owner.showTrackInfo(item, streamInfo);
	}
	
	/**
	 * Keeps the body text for status codes -3 and -1 only.
	 */
	@Override
	public final void onError(String bodyText, int statusCode) {
		// Every other status code is ignored, and lastBadPageHtml keeps its previous value.
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		owner.lastBadPageHtml = bodyText;
	}

}
