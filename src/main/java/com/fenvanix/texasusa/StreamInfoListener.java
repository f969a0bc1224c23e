package com.fenvanix.texasusa;

final class StreamInfoListener implements StreamInfoTask.ResultListener {

	final Radio110945 owner;
	final AudioItem item;
	
	StreamInfoListener(Radio110945 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}
	
	/**
	 * Only reasons -3 and -1 record the failed URL. The track is shown without status either way.
	 */
	@Override
	public final void onError(String url, int reason) {
		owner.showTrackInfo(item, StreamInfo.empty());
        switch (reason) {
		case -3:
			//fall-through
		case -1:
			owner.lastBadUrl = url;
			break;
		}
	}
}
