package com.fenvanix.texasusa;

final class Radio110968$15 implements StreamInfoTask.ResultListener {
	final Radio110968  owner;
	final AudioItem    item;

	Radio110968$15( Radio110968 owner, AudioItem item ) {
		this.owner      = owner;
		this.item       = item;
	}

	@Override
	public final void onResult( StreamInfo info ) {
		owner.showTrackInfo( item, info );
	}

    /**
     * Remembers the HTML reported with result code -3 or -1.
     */
    @Override
    public final void onError( String html, int code ) {
        // Only result codes -3 and -1 keep the HTML. Any other code is ignored, and lastBadHtml
        // keeps its previous value.
        switch ( code ) {
            case -3:
            case -1:
                owner.lastBadHtml      =  html;
                break;
            default:
                break;
        }
        // The track is shown without the stream's status either way.
        owner.showTrackInfo( item, StreamInfo.empty() );
    }
}
