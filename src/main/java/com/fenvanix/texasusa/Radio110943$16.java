/*
 * Runs when a track-info lookup returns: it closes dialog 3, clears the pending task and item,
 * fills the activity's track fields from the item and the result, and opens dialog 2 scrolled to
 * the top.
 */
package com.fenvanix.texasusa;

final class Radio110943$16 implements TrackInfoCallback {
    final Radio110943 activity;
    final AudioItem audioItem;

    Radio110943$16(Radio110943 activity, AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
