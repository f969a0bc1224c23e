/*
 * Forwards a stream-info lookup result for one audio item to the owning Radio110949 for display.
 * On error the item is still shown, with StreamInfo.empty() in place of a result.
 */
package com.fenvanix.texasusa;

final class Radio110949$15 implements StreamInfoTask.ResultListener {
    final Radio110949 radio;
    final AudioItem item;
    
    Radio110949$15(final Radio110949 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo apiResult) {
        this.radio.showTrackInfo(this.item, apiResult);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 record the URL. Either way the track is shown without status.
        if (errorCode == -3 || errorCode == -1) {
            this.radio.lastBadUrl = url;
        }
        this.radio.showTrackInfo(this.item, StreamInfo.empty());
    }
}
