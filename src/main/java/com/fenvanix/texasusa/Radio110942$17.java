/*
 * Fallback that shows only the AudioItem's own title and description in dialog 2, with artist,
 * album, year and Shoutcast fields blank.
 */
package com.fenvanix.texasusa;

final class Radio110942$17 implements Runnable {
  final Radio110942 radio;
  final AudioItem audioItem;

  Radio110942$17(Radio110942 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // The reset and prepare steps run before any fields are set, so those calls cannot overwrite
    // the values below.
    radio.resetTrackInfo();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = audioItem.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    // Use the description passed in here not any description in the TrackInfo, to allow for overrides
    radio.trackInfoDescription = audioItem.description;
    radio.refreshTrackInfoView();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
