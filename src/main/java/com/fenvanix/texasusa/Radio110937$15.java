package com.fenvanix.texasusa;

/**
 * Binds a stream-info request to one item and hands the result to fetchTrackInfo.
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
		radio.fetchTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String resHtml, int status) {
		// Only these two status codes keep the HTML in lastBadHtml; other codes leave it
		// unchanged.
		if (status == -3 || status == -1)
			radio.lastBadHtml = resHtml;
		radio.runOnUiThread(new Radio110937$18(radio));
	}
}
