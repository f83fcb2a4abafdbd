/*
 * Dismisses one of the owner's dialogs, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.valsavel.umamkhoir;

import android.widget.Toast;

final class Audio519517ErrorRunnable implements Runnable
{
    Audio519517ErrorRunnable(Audio519517 owner)
    {
        this.owner = owner;
    }
    
    private final Audio519517 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
