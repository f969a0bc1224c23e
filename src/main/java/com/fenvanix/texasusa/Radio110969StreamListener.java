/*
 * Forwards a stream info result for one audio item to the owning activity and keeps some error
 * messages there.
 */
package com.fenvanix.texasusa;

final class Radio110969StreamListener implements StreamInfoTask.ResultListener {

	final AudioItem item;
	final Radio110969 activity;
	
	Radio110969StreamListener(Radio110969 main, AudioItem actualItem) {
		activity = main;
		item = actualItem;
	}
	
	public final void onResult(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Other error codes are ignored, so lastBadHtml keeps its previous value.
	 */
	public final void onError(String message, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
		activity.lastBadHtml = message;	// only these two error codes keep their message
		}
	}	
}
