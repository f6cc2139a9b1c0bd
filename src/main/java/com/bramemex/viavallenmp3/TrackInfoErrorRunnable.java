package com.bramemex.viavallenmp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio557417 owner;
  
  TrackInfoErrorRunnable(Audio557417 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    // The toast is shown after the progress dialog is removed, so the dialog does not stay open
    // after the lookup fails.
    this.owner.removeDialog(Audio557417.DLG_GETTING_TRACK_INFO);
    
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
