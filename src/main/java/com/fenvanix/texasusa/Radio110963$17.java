package com.fenvanix.texasusa;

/**
 * Shows the track info dialog without shoutcast info.
 */
final class Radio110963$17 implements Runnable {
    final Radio110963 this$0;
    final AudioItem val$a;

    Radio110963$17(Radio110963 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. The shoutcast fields are blanked because this path has no
        // shoutcast info to show.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
