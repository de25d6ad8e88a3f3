/*
 * Removes dialog 3 from Audio499088 and shows the unable_to_get_track_info message as a long
 * toast, using Audio499088 as the toast's context.
 */
package com.bradador.ciumeira;

import android.widget.Toast;

final class Audio499088ErrorRunnable implements Runnable
{
    final Audio499088 outer;
    
    Audio499088ErrorRunnable(Audio499088 master)
    {
        outer = master;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}  /* Audio499088ErrorRunnable */
