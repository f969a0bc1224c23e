package com.fenvanix.texasusa;

final class Radio110956$17 implements Runnable {

	final Radio110956 this$0;
	final AudioItem val$item;
	
	Radio110956$17(Radio110956 radio110956, AudioItem audioitem) {
		this.this$0 = radio110956;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// Used when no track info is available. It shows the same dialog with only title and
		// description filled in, and the other fields set to empty strings.
		this.this$0.removeDialog(3);
		Radio110956.resetTrackInfoState(this.this$0);
		Radio110956.stopTrackInfoUpdates(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist  = "";
		this.this$0.trackInfoAlbum   = "";
		this.this$0.trackInfoYear    = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio110956.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	} //end method
}
