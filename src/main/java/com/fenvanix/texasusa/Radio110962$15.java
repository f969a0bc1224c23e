package com.fenvanix.texasusa;

/**
 * Forwards track info results for one item to its Radio110962.
 */
final class Radio110962$15 implements StreamInfoTask.ResultListener
{
    final Radio110962 radio;
    final AudioItem item;
    
    Radio110962$15(final Radio110962 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. No info comes on an
        // error: the progress dialog goes and a toast tells of it.
        switch (code) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
        }
        this.radio.runOnUiThread(new Radio110962$18(this.radio));
    }
}
