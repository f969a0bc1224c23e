/*
 * Listener for a stream info request about one AudioItem. It passes a result to the owner's
 * showTrackInfo, and on error codes -3 or -1 it stores the failing url in owner.lastBadUrl.
 */
package com.fenvanix.texasusa;

final class Radio110941$15 implements StreamInfoFetcher.ResultListener {

    final Radio110941 owner;

    final AudioItem item;



    Radio110941$15(Radio110941 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }



    @Override
    public final void onResult(StreamInfo info) {

        owner.showTrackInfo(item, info);
    }



    @Override
    public final void onError(String url, int errorCode) {

        // only these two error codes remember the failing url
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadUrl = url;
                break;

            // Any other code leaves lastBadUrl unchanged, keeping any earlier value.
            default:
                break;
        }
    }
}
