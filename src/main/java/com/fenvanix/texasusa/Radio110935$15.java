package com.fenvanix.texasusa;

/**
 * Receives the stream info lookup result for item.
 */
final class Radio110935$15 implements StreamInfoTask.ResultListener
{
	final Radio110935 outer;
	
	final AudioItem item;
	
	Radio110935$15(Radio110935 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int retcode)
	{
		// No info comes on an error: the progress dialog goes and a toast tells of it.
		new Radio110935$18(outer).run();
		// Only return codes -3 and -1 keep the html in lastBadHtml.
		if(retcode != -3 && retcode != -1) {
			return;
		} else {
			outer.lastBadHtml = html;
			return;
		}
	}
}
