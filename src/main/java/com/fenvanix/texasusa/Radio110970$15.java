package com.fenvanix.texasusa;

/**
 * Listener that forwards the track info result for an {@link AudioItem}
 * to the radio activity.
 */
final class Radio110970$15 implements StreamInfoTask.ResultListener {

	/**
	 * Keeps the activity and item so the callback can report back to that activity.
	 */
	Radio110970$15(Radio110970 radio, AudioItem item) {
		outer = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int respCode) {
		// only codes -3 and -1 keep the message
		if ( respCode == -3
			 || respCode == -1 ) {
			// For any other code, lastBadHtml keeps whatever it held before.
			outer.lastBadHtml = error;
		}
		// The track is shown without status either way.
		outer.showTrackInfo(item, StreamInfo.empty());
    }

    /** The radio instance this listener belongs to. */
    final Radio110970 outer;
    
    /** The {@link AudioItem} for which the info is to be retrieved. */
    final AudioItem item;

}
