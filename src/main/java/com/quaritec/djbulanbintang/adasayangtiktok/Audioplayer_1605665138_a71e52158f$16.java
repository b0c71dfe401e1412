package com.quaritec.djbulanbintang.adasayangtiktok;

final class Audioplayer_1605665138_a71e52158f$16
    implements ItemCallbacks.FetchCallback
{

    @Override
    public final void onTrackResult(Track track)
    {
        Audioplayer_1605665138_a71e52158f.access$3300(ap, item, track);
    }

    @Override
    public final void onTrackWarning(String s, int i)
    {
        // Only failure codes -3 and -1 store the message on the player; any other code is dropped
        // without a record.
        if(i == -3 || i == -1)
            ap.trackWarning = s;
    }

    final AudioItem item;
    final Audioplayer_1605665138_a71e52158f ap;

    Audioplayer_1605665138_a71e52158f$16(Audioplayer_1605665138_a71e52158f ap1, AudioItem audioitem)
    {
        ap = ap1;
        item = audioitem;
    }
}
