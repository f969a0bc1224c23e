package com.fenvanix.texasusa;

final class Radio110953$15 implements ApiClient.ResultListener
{
  final Radio110953 radio;
  final AudioItem item;

  Radio110953$15(Radio110953 local, AudioItem audioitem)
  {
    radio = local;
    item = audioitem;
  }

  @Override
  public final void onResult(ApiResult apiresult)
  {
    radio.showTrackInfo(item, apiresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. Every other error is ignored.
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
