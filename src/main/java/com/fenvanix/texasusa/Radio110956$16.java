package com.fenvanix.texasusa;

final class Radio110956$16 implements TrackInfoCallback {

	final Radio110956 this$0;
	final AudioItem val$item;
	
	Radio110956$16(Radio110956 radio110956, AudioItem audioitem) {
		super();
		this.this$0 = radio110956;
		this.val$item = audioitem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is replaced by dialog 2 holding the new info.
		this.this$0.removeDialog(3);
		Radio110956.resetTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// With no track info, artist, album and year become empty strings rather than null. Title
		// and description always come from the item.
		if (trackinfo != null) { 
			this.this$0.trackInfoArtist    = trackinfo.artist;
			this.this$0.trackInfoAlbum     = trackinfo.album;
			this.this$0.trackInfoYear      = trackinfo.year;
		} else { 
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum  = "";
			this.this$0.trackInfoYear   = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio110956.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio110956.stopTrackInfoUpdates(this.this$0);
		// Updates are stopped before dialog 2 is shown, so the fields set above stay as they are.
		this.this$0.showDialog(2);
	}
}
