package com.quaritec.djbulanbintang.adasayangtiktok;

final class Audioplayer_1605665138_a71e52158f$17
    implements InfoCallback
{

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Dialog 3 is removed first, and dialog 2 is shown last, after every info field is set.
        ap.removeDialog(3);
        Audioplayer_1605665138_a71e52158f.access$5300(ap);
        ap.infoTitle = item.title;
        // Null details blank artist, album and genre, so values from an earlier track never carry
        // over.
        if(trackdetails != null)
        {
            ap.infoArtist = trackdetails.artist;
            ap.infoAlbum = trackdetails.album;
            ap.infoGenre = trackdetails.genre;
        } else
        {
            ap.infoArtist = "";
            ap.infoAlbum = "";
            ap.infoGenre = "";
        }
        ap.infoComment = "";
        ap.infoUrl = item.url;
        Audioplayer_1605665138_a71e52158f.access$5100(ap);
        ap.showingTrackInfo = true;
        Audioplayer_1605665138_a71e52158f.access$5500(ap);
        ap.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1605665138_a71e52158f ap;

    Audioplayer_1605665138_a71e52158f$17(Audioplayer_1605665138_a71e52158f ap1, AudioItem audioitem)
    {
        ap = ap1;
        item = audioitem;
    }
}
