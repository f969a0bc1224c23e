package com.fenvanix.texasusa;

/**
 * Listener for fetching the stream info of an audio item.
 */
final class Radio110963$15 implements StreamInfoTask.ResultListener {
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
    public final void onResult(final StreamInfo streamInfo) {
        // The fetched stream info is handed to Radio110963 for the captured audio item.
        this$0.showTrackInfo(val$a, streamInfo);
    }

    /**
     * Called when the stream info cannot be fetched.
     * Only the error codes -3 and -1 keep the fetched text.
     */
    @Override
    public final void onError(final String plsString, final int error) {
        this$0.runOnUiThread(new Radio110963$18(this$0));
        // Only error codes -3 and -1 store the fetched text in lastHtml; any other code leaves
        // lastHtml unchanged.
        if (error != -3 && error != -1) {
            return;
        }
        this$0.lastHtml = plsString;
    }
}
