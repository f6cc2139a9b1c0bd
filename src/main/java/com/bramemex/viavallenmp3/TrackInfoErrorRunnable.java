package com.bramemex.viavallenmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio557417 owner;
  
  TrackInfoErrorRunnable(Audio557417 paramAudio557417)
  {
    this.owner = paramAudio557417;
  }
  
  @Override
  public final void run()
  {
    // The toast is shown after dialog 3 is removed, so the dialog does not stay open after the
    // lookup fails.
    this.owner.removeDialog(3);
    
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
