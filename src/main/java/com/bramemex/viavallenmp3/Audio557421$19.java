package com.bramemex.viavallenmp3;

import android.widget.Toast;

final class Audio557421$19
  implements Runnable
{
  final Audio557417 audio;

  Audio557421$19(Audio557417 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
