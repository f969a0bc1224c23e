/*
 * Passes download callbacks to outer: a result is shown as track info for the held item, and
 * statuses -3 and -1 record the URL in lastFailedUrl.
 */
package com.fenvanix.texasusa;

final class Radio110946DownloadListener implements ApiClient.DownloadListener {
	private final AudioItem item;

	Radio110946DownloadListener(Radio110946 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}

	final Radio110946 outer;

	@Override
	public final void onResult(ApiResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String url, int status) {
		switch(status) {
		case -3:
		case -1:
			outer.lastFailedUrl = url;
			break;
		}
	}
}
