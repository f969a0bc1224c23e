/*
 * Shows the track-info dialog for one item with no lookup data, filling only the title and
 * description.
 */
package com.fenvanix.texasusa;

final class Radio110967$17 implements Runnable {
  final Radio110967 outer;
  final AudioItem item;

  Radio110967$17(Radio110967 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Clears the pending task and item, and resets scrolling so the dialog opens at the top.
    this.outer.infoTask = null;
    this.outer.pendingItem = null;
    this.outer.trackInfoScrollY = 0;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
