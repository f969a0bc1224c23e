/*
 * Runnable that closes dialog 3 and shows dialog 2 for an item using only its title and
 * description, with all other trackInfo fields blanked.
 */
package com.fenvanix.texasusa;

final class Radio110955$17
    implements Runnable
{

    Radio110955$17(Radio110955 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio110955.access$5200(outer);
        Radio110955.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio110955.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio110955 outer;
    final AudioItem item;
}
