package com.fenvanix.texasusa;

final class Radio110972$15 implements StreamInfoTask.ResultListener {
	final Radio110972 radio;
	final AudioItem item;

	Radio110972$15(Radio110972 radio, AudioItem item) {
		super();

		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}

	/**
	 * Only statuses -3 and -1 keep the response body in lastBadHtml. The track is shown without
	 * status either way.
	 */
	@Override
	public final void onError(final String html, final int status) {
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
		radio.showTrackInfo(item, StreamInfo.empty());
	}
}
