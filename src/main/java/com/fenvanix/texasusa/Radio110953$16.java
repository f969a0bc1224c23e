/*
 * Receives the track lookup result for one item, removes dialog 3, clears the pending task and
 * item, and fills the activity's track info fields before showing dialog 2.
 */
package com.fenvanix.texasusa;

final class Radio110953$16 implements TrackInfoCallback
{
  final Radio110953 radio;
  final AudioItem item;

  Radio110953$16(Radio110953 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.gettingTrackItem = null;
    radio.trackInfoTitle = item.title;
    // A null result shows the title and description with artist, album and year left as empty
    // strings.
    if (trackinfo != null)
    {
      radio.trackInfoArtist = trackinfo.artist;
      radio.trackInfoAlbum = trackinfo.album;
      radio.trackInfoYear = trackinfo.year;
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
