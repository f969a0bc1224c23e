package com.fenvanix.texasusa;

final class Radio110958$15 implements StreamInfoTask.ResultListener {
	final Radio110958 radio;
	final AudioItem item;
	Radio110958$15 (Radio110958 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}
	@Override
	public final void onResult (StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	/**
	 * Only codes -3 and -1 keep the returned HTML on the activity; the track is shown without
	 * status either way.
	 */
	@Override
	public final void onError (String html, int code) {
        switch (code) {
            case -3: radio.lastBadHtml = html;
                     break;
            case -1: radio.lastBadHtml = html;
                     break;
        }
        radio.showTrackInfo(item, StreamInfo.empty());
	}
}
