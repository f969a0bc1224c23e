/*
 * Passes the result of a stream-info lookup for one AudioItem back to Radio110942, which shows the
 * track info whether the lookup succeeds or fails.
 */
package com.fenvanix.texasusa;

final class Radio110942$15 implements StreamInfoTask.ResultListener {
  final Radio110942 radio;
  final AudioItem audioItem;

  Radio110942$15(Radio110942 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(StreamInfo streamInfo) {
    radio.showTrackInfo(audioItem, streamInfo);
  }

  @Override
  public final void onError(String messageHtml, int responseCode) {
    // Only these two response codes keep the returned message; the track is shown without status
    // either way
    if (responseCode == -3 || responseCode == -1) {
      radio.lastTrackInfoHtml = messageHtml;
    }
    // On any error the track is shown with StreamInfo.empty() rather than left unshown.
    radio.showTrackInfo(audioItem, StreamInfo.empty());
  }
}
