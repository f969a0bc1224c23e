/*
 * Forwards the stream-info result for one item to the outer Radio110967 to show; on error codes -3
 * or -1 it keeps the returned HTML in lastBadHtml.
 */
package com.fenvanix.texasusa;

final class Radio110967$15 implements StreamInfoFetcher.ResultListener {
  final Radio110967 outer;
  final AudioItem item;

  Radio110967$15(Radio110967 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo streamInfo) {
    this.outer.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int err) {
    if ((err == -3) || (err == -1)) {
      this.outer.lastBadHtml = html;
    }
  }
}
