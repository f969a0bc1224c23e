package com.fenvanix.texasusa;

final class Radio110956$15 implements ApiClient.DownloadListener {

	final Radio110956 this$0;
	final AudioItem val$item;
	
	Radio110956$15(Radio110956 radio110956, AudioItem audioitem) {
		this.this$0 = radio110956;
		this.val$item = audioitem;
	}

	@Override
	public final void onDownloaded(ApiResult apiresult) {
		this.this$0.showTrackInfo(this.val$item, apiresult);
	} //End method	

	@Override
	public final void onFailed(String s, int i) {
		// Only codes -3 and -1 record the failed source. All other failure codes are ignored.
		if (i == -3 || i == -1) { 
			this.this$0.lastFailedSource = s;
		}
	}
}
