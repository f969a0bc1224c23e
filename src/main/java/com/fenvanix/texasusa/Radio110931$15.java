package com.fenvanix.texasusa;

final class Radio110931$15 implements StreamInfoTask.ResultListener
{
	final Radio110931 radio;
	final AudioItem item;

	Radio110931$15(Radio110931 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -1 and -3 keep the returned HTML in lastBadHtml. Either way the track is
		// shown without stream info.
		switch (status)
		{
			case -1:
			case -3:
			{
				radio.lastBadHtml = html;
				break;
			}
		}
		radio.showTrackInfo(item, StreamInfo.empty());
	}
}
