package com.fenvanix.texasusa;

final class Radio110942$15 implements StreamInfoTask.ResultListener {
  final /* synthetic */ Radio110942 this$0;
  final /* synthetic */ AudioItem val$audioItem;

  Radio110942$15(Radio110942 this$0, AudioItem audioItem) {
    this.this$0 = this$0;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onResult(StreamInfo streamInfo) {
    this$0.showTrackInfo(val$audioItem, streamInfo);
  }

  @Override
  public final void onError(String messageHtml, int responseCode) {
    // Only these two response codes keep the returned message; the track is shown without status
    // either way
    if (responseCode == -3 || responseCode == -1) {
      this$0.lastTrackInfoHtml = messageHtml;
    }
    this$0.showTrackInfo(val$audioItem, StreamInfo.empty());
  }
}
