/*
 * Passes the outcome of a metadata fetch for one audio item back to its owning activity: a result
 * goes to showTrackInfo with that item.
 */
package com.valsavel.umamkhoir;

final class Audio519517MetadataCallback implements MetadataFetchTask.ResultCallback
{
	Audio519517MetadataCallback(Audio519517 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	private final Audio519517 owner;
    private final AudioItem item;

    @Override
    public final void onResult(ShoutcastMetadata sm)
    {
        owner.showTrackInfo(item, sm);
    }

    @Override
    public final void onError(String message, int action)
    {
        // Only action codes -3 and -1 keep the error message, as lastBadHtml; any other code
        // leaves the owner unchanged.
        switch (action)
        {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
        }
    }
}
