package com.fenvanix.texasusa;

final class TrackDownloadListener implements
		ApiClient.DownloadListener {
	final Radio110936 radio;
	final AudioItem item;
	TrackDownloadListener(Radio110936 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(ApiResult result) {
		radio.updateApiData(item, result);
	}
	@Override
	public final void onFailure(String message, int code) {
		// Only the error codes -3 and -1 keep the returned text
		if (code == -3 || code == -1) {
			radio.lastBadHtml = message;
		}
	}
}
