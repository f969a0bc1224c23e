package com.fenvanix.texasusa;

/**
 * Binds a stream-info request to one item and hands the result to showTrackInfo.
 */
final class Radio110937$15 implements StreamInfoTask.ResultListener {
	final Radio110937 radio;
	final AudioItem item;

	Radio110937$15(final Radio110937 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		radio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the url in lastBadHtml; other codes leave it
		// unchanged.
		if (code == -3 || code == -1)
			radio.lastBadHtml = url;
		radio.runOnUiThread(new Radio110937$18(radio));
	}
}
