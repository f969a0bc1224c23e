/*
 * Listener for a track-info request: a result goes to showTrackInfo with the item.
 */
package com.fenvanix.texasusa;

final class Radio110952$15 implements ApiClient.ResultListener
{
	final Radio110952 owner;
	final AudioItem item;

	Radio110952$15(Radio110952 owner, AudioItem item) {this.owner = owner; this.item = item;}

	@Override
	public final void onResult(ApiResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only error codes -3 and -1 store the URL in lastBadUrl; other codes are ignored.
		if (error == -3 || error == -1) owner.lastBadUrl = url;
	}
}
