/*
 * Shows dialog 2 for an item with only its title and description. It removes dialog 3, resets and
 * prepares the track info dialog, and refreshes its views first.
 */
package com.fenvanix.texasusa;

final class Radio110953$17 implements Runnable
{
  final Radio110953 radio;
  final AudioItem item;

  Radio110953$17(Radio110953 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
