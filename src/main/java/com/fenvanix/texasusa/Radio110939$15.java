/*
 * Receives the outcome of a stream-info lookup for one item. A result is passed to the radio's
 * showTrackInfo. An error runs Radio110939$18 through runOnUiThread, and the url is stored in
 * lastBadUrl only for codes -3 and -1.
 */
package com.fenvanix.texasusa;

final class Radio110939$15 implements StreamInfoTask.ResultListener {
    final Radio110939 radio;
    final AudioItem item;
    
    Radio110939$15(final Radio110939 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // runOnUiThread makes the dialog change and the toast run on the UI thread, whatever
        // thread reports the error.
        this.radio.runOnUiThread(new Radio110939$18(this.radio));
        // Only codes -3 and -1 record the url.
        switch (code) {
            default: {
                return;
            }
            case -3:
            case -1: {
                this.radio.lastBadUrl = url;
                return;
            }
        }
    }
}
