package com.fenvanix.texasusa;

final class Radio110953$15 implements StreamInfoTask.ResultListener
{
  final Radio110953 radio;
  final AudioItem item;

  Radio110953$15(Radio110953 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo streamInfo)
  {
    radio.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
    // The track is shown without stream info. Only codes -3 and -1 also keep the url in
    // lastBadHtml.
    radio.showTrackInfo(item, StreamInfo.empty());
    if (code != -3 && code != -1)
    {
      return;
    } else
    {
      radio.lastBadHtml = url;
      return;
    }
  }
}
