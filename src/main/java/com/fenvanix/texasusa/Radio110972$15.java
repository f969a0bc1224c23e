package com.fenvanix.texasusa;

final class Radio110972$15 implements ApiClient.DownloadListener {
	final Radio110972 radio;
	final AudioItem item;

	Radio110972$15(Radio110972 param, AudioItem item) {
		super();

		radio = param;
		this.item = item;
	}

	@Override
	public final void onResult(ApiResult result) {
		radio.showTrackInfo(item, result);
	}

	/**
	 * Only statuses -3 and -1 keep the response body in lastBadHtml. Other failures are dropped.
	 */
	@Override
	public final void onFailure(final String html, final int status) {
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
