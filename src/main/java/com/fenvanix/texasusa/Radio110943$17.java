package com.fenvanix.texasusa;

final class Radio110943$17 implements Runnable {
    final Radio110943 activity;
    final AudioItem audioItem;

    Radio110943$17(Radio110943 activity, AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    /**
     * Same display as the track-info callback but with no lookup result. Here the scroll position is
     * reset before the fields are filled.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
