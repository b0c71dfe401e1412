package com.quaritec.djbulanbintang.adasayangtiktok;

final class Audioplayer_1605665138_a71e52158f$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Same display as the info callback but without track details: artist, album, genre and
        // comment are always blank.
        ap.removeDialog(3);
        Audioplayer_1605665138_a71e52158f.access$5300(ap);
        Audioplayer_1605665138_a71e52158f.access$5500(ap);
        ap.infoTitle = item.title;
        ap.infoArtist = "";
        ap.infoAlbum = "";
        ap.infoGenre = "";
        ap.infoComment = "";
        ap.infoUrl = item.url;
        Audioplayer_1605665138_a71e52158f.access$5100(ap);
        ap.showingTrackInfo = true;
        ap.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1605665138_a71e52158f ap;

    Audioplayer_1605665138_a71e52158f$18(Audioplayer_1605665138_a71e52158f ap1, AudioItem audioitem)
    {
        ap = ap1;
        item = audioitem;
    }
}
