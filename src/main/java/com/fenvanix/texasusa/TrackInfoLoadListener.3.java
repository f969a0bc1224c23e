/*
 * Receives a StreamInfoTask result for one item: on success it passes radio, the item and the
 * stream info on to radio, and on error it only records the url for some codes.
 */
package com.fenvanix.texasusa;

final class TrackInfoLoadListener
    implements StreamInfoTask.ResultListener{
    final Radio110966 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio110966 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo){
        // The item captured at construction goes along with the result, so radio knows which track
        // the info belongs to.
        Radio110966.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onError(String url, int code){
        // For codes -1 and -3, the url is kept in radio.lastBadHtml. Every other code
        // is ignored.
        switch(code){
            case -3:
            case -1:
                radio.lastBadHtml = url;
                break;

            case -2:
            default:
                break;
        }
    }
}
