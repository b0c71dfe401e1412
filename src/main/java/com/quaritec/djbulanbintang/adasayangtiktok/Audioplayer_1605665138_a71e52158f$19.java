package com.quaritec.djbulanbintang.adasayangtiktok;

import android.widget.Toast;

final class Audioplayer_1605665138_a71e52158f$19
    implements Runnable
{

    @Override
    public final void run()
    {
        ap.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast is shown.
        Toast.makeText(ap, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1605665138_a71e52158f ap;

    Audioplayer_1605665138_a71e52158f$19(Audioplayer_1605665138_a71e52158f ap1)
    {
        ap = ap1;
    }
}
