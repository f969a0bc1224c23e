package com.fenvanix.texasusa;

final class StreamInfoListener implements StreamInfoFetcher.ResultListener {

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
	 * Only reasons -3 and -1 record the failed URL. Any other reason is ignored.
	 */
	@Override
	public final void onError(String fileName, int reason) {
        switch (reason) {
		case -3:
			//fall-through
		case -1:
			owner.lastFailedUrl = fileName;
			break;
		}
	}
}
