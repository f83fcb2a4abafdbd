/*
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and the shoutcast field left empty.
 */
package com.valsavel.umamkhoir;

final class Audio519517TrackInfoRunnable implements Runnable
{
    final Audio519517 owner;
    private final AudioItem item;

    Audio519517TrackInfoRunnable(Audio519517 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike the callback path, the dialog is prepared before the fields are filled;
        // updateTrackInfoViews runs after them.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
