package com.fenvanix.texasusa;

final class Radio110950$15 implements StreamInfoTask.ResultListener {

	final Radio110950 radio;
	final AudioItem item;

	Radio110950$15(Radio110950 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the url in lastBadHtml. Either way the track is
		// shown without stream info.
		if(errorCode == -3 || errorCode == -1) {
			this.radio.lastBadHtml = url;
		}
		this.radio.showTrackInfo(this.item, StreamInfo.empty());

	}
}
