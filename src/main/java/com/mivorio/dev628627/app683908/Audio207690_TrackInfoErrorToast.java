/*
 * A Runnable that ends a failed track-info lookup on an Audio207690 screen by removing busy dialog
 * 3 and showing a long error toast.
 */
package com.mivorio.dev628627.app683908;

import android.widget.Toast;

final class Audio207690_TrackInfoErrorToast
  implements Runnable
{
  final Audio207690 audio;

  Audio207690_TrackInfoErrorToast(Audio207690 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
