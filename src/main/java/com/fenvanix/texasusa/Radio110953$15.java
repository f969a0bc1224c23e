package com.fenvanix.texasusa;

final class Radio110953$15 implements StreamInfoTask.ResultListener
{
  final Radio110953 radio;
  final AudioItem item;

  Radio110953$15(Radio110953 local, AudioItem audioitem)
  {
    radio = local;
    item = audioitem;
  }

  @Override
  public final void onResult(StreamInfo apiresult)
  {
    radio.showTrackInfo(item, apiresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // The track is shown without stream info. Only codes -3 and -1 also keep the returned text
    // in lastBadHtml.
    radio.showTrackInfo(item, StreamInfo.empty());
    if (i != -3 && i != -1)
    {
      return;
    } else
    {
      radio.lastBadHtml = s;
      return;
    }
  }
}
