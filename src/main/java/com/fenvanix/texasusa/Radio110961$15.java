package com.fenvanix.texasusa;

final class Radio110961$15 implements StreamInfoTask.ResultListener
{
	final Radio110961 radio;
	final AudioItem item;
	
	Radio110961$15(Radio110961 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo result) {
   	    radio.showTrackInfo(item, result);
	}

	/**
	 * Only error codes -3 and -1 record the URL; the track is shown without status either way.
	 */
	@Override
	public final void onError(String url, int error) {
		radio.showTrackInfo(item, StreamInfo.empty());
        switch (error) {
            case -3:
			case -1:
                radio.lastBadHtml = url;
				return;
        }
	}
}
