package com.fenvanix.texasusa;

	final class Radio110933$15 implements StreamInfoTask.ResultListener {

		@Override
		public final void onResult(StreamInfo response) {
    		radio.showTrackInfo(item, response);
		}

		@Override
		public final void onError(String content, int status) {
    		// Only statuses -3 and -1 keep the response text; either way the track is shown
    		// without stream info.
    		switch (status) {
	    		case -3:
	    		case -1:
    			radio.lastBadHtml = content;
    			break;
    		}
    		radio.showTrackInfo(item, StreamInfo.empty());
		}
	final Radio110933 radio;

	final AudioItem item;
	Radio110933$15(Radio110933 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
    }
