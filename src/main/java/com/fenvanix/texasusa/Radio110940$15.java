package com.fenvanix.texasusa;

final class Radio110940$15 implements StreamInfoTask.ResultListener {

	Radio110940$15(Radio110940 aRadio,
			AudioItem aAudio)
	{
		radio = aRadio;
		item = aAudio;
	}
	
	@Override
	public final void onResult(StreamInfo aStreamInfo) {
		radio.showTrackInfo(item,
				      aStreamInfo);
	}
	
	@Override
	public final void onError(String aUrl,
                        int aErrorCode) {
		// Only codes -1 and -3 keep the url; the track is shown without status either way.
		switch (aErrorCode) {
			case -1:
			case -3:
				radio.lastBadHtml = aUrl;
				break;
		}
		radio.showTrackInfo(item, StreamInfo.empty());
	}
	
	private final Radio110940 radio;
	private final AudioItem item;
}
