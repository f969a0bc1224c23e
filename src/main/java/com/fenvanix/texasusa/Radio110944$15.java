package com.fenvanix.texasusa;

final class Radio110944$15 implements StreamInfoTask.ResultListener {
	final Radio110944 radio;
	final AudioItem item;

	Radio110944$15(Radio110944 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		// Hands the result on together with the item this request was made for.
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url in lastBadHtml. The track is shown without status
		// either way.
		switch (code) {
			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
		}
		radio.showTrackInfo(item, StreamInfo.empty());
	}
}
