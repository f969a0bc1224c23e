package com.fenvanix.texasusa;

final class Radio110940$15 implements StreamInfoRequest.ResultListener {

	Radio110940$15(Radio110940 aRadio,
			AudioItem aAudio)
	{
		radio = aRadio;
		item = aAudio;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo aStreamInfo) {
		radio.processStreamInfo(item,
				      aStreamInfo);
	}
	
	@Override
	public final void onError(String aHtml,
                        int aResponseCode) {
		// Only codes -1 and -3 keep the returned HTML; other error codes are ignored.
		switch (aResponseCode) {
			case -1:
			case -3:
				radio.lastHtml = aHtml;
				break;
		}
	}
	
	private final Radio110940 radio;
	private final AudioItem item;
}
