/*
 * Receives the outcome of a stream info lookup for one item: failures with code -3 or -1 keep the
 * response in lastBadHtml, and results go to access$3100 with the item.
 */
package com.fenvanix.texasusa;

final class Radio110954$15 implements StreamInfoTask.ResultListener {

	Radio110954$15(Radio110954 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onFailure(String response, int code) {
		if (code == -3 || code == -1)
			radio.lastBadHtml = response;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		Radio110954.access$3100(radio, item, streaminfo);
	}

	final Radio110954 radio;
	final AudioItem item;
}
