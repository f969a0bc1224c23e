/*
 * Download listener bound to one Radio110956 and one AudioItem: a finished download is passed with
 * the item to showTrackInfo, and a failure with code -3 or -1 stores its source in the radio's
 * lastFailedSource.
 */
package com.fenvanix.texasusa;

final class Radio110956$15 implements ApiClient.DownloadListener {

	final Radio110956 radio;
	final AudioItem item;
	
	Radio110956$15(Radio110956 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ApiResult apiResult) {
		this.radio.showTrackInfo(this.item, apiResult);
	} //End method	

	@Override
	public final void onFailed(String source, int code) {
		if (code == -3 || code == -1) { 
			this.radio.lastFailedSource = source;
		}
	}
}
