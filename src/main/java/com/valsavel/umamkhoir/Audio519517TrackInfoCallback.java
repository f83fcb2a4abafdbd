/*
 * Takes the track info fetched for one item, fills the owner's track-info fields and views from
 * it, then shows the info dialog.
 */
package com.valsavel.umamkhoir;

final class Audio519517TrackInfoCallback implements TrackInfoCallback
{
    Audio519517TrackInfoCallback(Audio519517 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    private final Audio519517 owner;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // Fields are cleared first so nothing from an earlier item remains; title and description
        // always come from the item itself.
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result still shows the dialog, with empty artist, album and year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here the dialog is prepared only after the fields and views hold the new values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
