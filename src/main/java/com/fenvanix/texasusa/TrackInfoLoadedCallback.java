/*
 * Callback that, once track info arrives, clears Radio110938's pending request and fills its
 * track-info fields from the AudioItem plus the optional TrackInfo. It then replaces dialog 3 with
 * dialog 2 so the filled fields are shown.
 */
package com.fenvanix.texasusa;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio110938 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio110938 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        // Reset first, then fill every field, before the dialog calls.
        radio.infoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;

        // A null TrackInfo blanks artist, album and year instead of leaving values from an earlier
        // track in place.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
