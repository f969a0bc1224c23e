package com.fenvanix.texasusa;

/**
 * Listener for fetching the stream info of an audio item.
 */
final class Radio110963$15 implements StreamInfoTask.ResultListener {
    final Radio110963 radio;
    final AudioItem item;

    Radio110963$15(Radio110963 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Called when the stream info is fetched.
     */
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        // The fetched stream info is handed to Radio110963 for the captured audio item.
        radio.showTrackInfo(item, streamInfo);
    }

    /**
     * Called when the stream info cannot be fetched.
     * Only the error codes -3 and -1 keep the fetched text.
     */
    @Override
    public final void onError(final String plsString, final int error) {
        radio.runOnUiThread(new Radio110963$18(radio));
        // Only error codes -3 and -1 store the fetched text in lastHtml; any other code leaves
        // lastHtml unchanged.
        if (error != -3 && error != -1) {
            return;
        }
        radio.lastHtml = plsString;
    }
}
