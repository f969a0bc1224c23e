package com.fenvanix.texasusa;

final class TrackDownloadListener implements
		StreamInfoTask.ResultListener {
	final Radio110936 radio;
	final AudioItem item;
	TrackDownloadListener(Radio110936 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onResult(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String url, int code) {
		// Only the error codes -3 and -1 keep the url
		if (code == -3 || code == -1) {
			radio.lastBadHtml = url;
		}
		// The dialog shows the item without the stream's status.
		radio.showTrackInfo(item, StreamInfo.empty());
	}
}
