package com.fenvanix.texasusa;

/**
 * Listener for fetching the stream info of an audio item.
 */
final class Radio110963$15 implements StreamInfoFetcher.Listener {
    final Radio110963 this$0;
    final AudioItem val$a;

    Radio110963$15(Radio110963 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    /**
     * Called when the stream info is fetched.
     */
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // The fetched stream info is handed to Radio110963 for the captured audio item.
        Radio110963.access$3100(this$0, val$a, streamInfo);
    }

    /**
     * Called when the stream info cannot be fetched.
     * Only the error codes -3 and -1 keep the fetched text.
     */
    @Override
    public final void onError(final String plsString, final int error) {
        // Only error codes -3 and -1 store the fetched text in lastHtml; any other code leaves
        // lastHtml unchanged.
        if (error != -3 && error != -1) {
            return;
        }
        this$0.lastHtml = plsString;
    }
}
