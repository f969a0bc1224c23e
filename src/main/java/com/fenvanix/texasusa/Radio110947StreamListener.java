package com.fenvanix.texasusa;

/**
 * Forwards stream info for the item to the radio. On error codes -3 and -1 it records the URL as
 * lastRejectedUrl; on any error the item is shown without stream info.
 */
final class Radio110947StreamListener implements StreamInfoTask.ResultListener {
    
    final Radio110947 radio;
    final AudioItem item;

    Radio110947StreamListener(final Radio110947 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(String url, int error) {
        switch (error) {
        case -3:
        case -1:
            this.radio.lastRejectedUrl = url;
            break;
        }
        this.radio.showTrackInfo(this.item, StreamInfo.empty());
    }
    
}
