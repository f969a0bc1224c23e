/*
 * Receives the outcome of a StreamInfoTask for one audio item on behalf of Radio110971: a result
 * goes to showTrackInfo, while an error removes dialog 3 and shows a toast through Radio110971$18
 * on the UI thread.
 */
package com.fenvanix.texasusa;

final class ShowTrackInfoListener implements
        StreamInfoTask.ResultListener
{
    ShowTrackInfoListener(Radio110971 radio, AudioItem item) {
        outer = radio;
        audioItem = item;
    }

	@Override
	public final void onResult(final StreamInfo result)
	{
        outer.showTrackInfo(audioItem, result);
    }

	@Override
	public final void onError(final String resultHtml,
            final int responseCode)
	{
		// Only codes -3 and -1 keep the HTML; the failure is reported either way.
		switch (responseCode)
		{
			case -3:
			case -1:
				outer.lastTrackInfoHtml = resultHtml;
				break;
			default:
				break;
		}
		outer.runOnUiThread(new Radio110971$18(outer));
	}

    private final Radio110971 outer;

	private final AudioItem audioItem;
}
