/*
 * Supplies the player activity's callbacks, each bound to this activity and, except the failure
 * one, to the track it was made for. A fetched track goes to playTrack; a fetch warning with code
 * -3 or -1 is kept in trackWarning. Track details, or their absence, fill the info fields, build
 * the info text and show dialog 2. A failed details request only clears dialog 3 and shows a
 * toast.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.widget.Toast;

/**
 * The player activity under its generated name, running its own callbacks.
 */
public class Audioplayer_1605665138_a71e52158f extends AudioplayerActivity {

    /**
     * Each factory method returns a new callback, so every request gets its own item and no
     * callback shares state with another except through this activity's fields.
     */
    @Override
    ItemCallbacks.FetchCallback fetchCallback(AudioItem item) {
        return new TrackFetchCallback(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoCallback(AudioItem item) {
        return new NoTrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFailedCallback() {
        return new TrackInfoFailedCallback(this);
    }

    /**
     * Ties a fetch result to the item it was made for, since the result itself carries only the
     * track.
     */
    static final class TrackFetchCallback
        implements ItemCallbacks.FetchCallback
    {

        @Override
        public final void onTrackResult(Track track)
        {
            // The activity and the item are passed explicitly because this nested class is static
            // and holds no outer reference of its own.
            Audioplayer_1605665138_a71e52158f.playTrack(ap, item, track);
        }

        @Override
        public final void onTrackWarning(String message, int code)
        {
            // Only failure codes -3 and -1 store the message on the player; any other code is dropped
            // without a record.
            if(code == -3 || code == -1)
                ap.trackWarning = message;
        }

        final AudioItem item;
        final Audioplayer_1605665138_a71e52158f ap;

        TrackFetchCallback(Audioplayer_1605665138_a71e52158f ap1, AudioItem audioitem)
        {
            ap = ap1;
            item = audioitem;
        }
    }

    /**
     * Fills the activity's info fields from the item plus the tags read for it, then shows them.
     */
    static final class TrackInfoCallback
        implements InfoCallback
    {

        @Override
        public final void onTrackDetails(TrackDetails trackdetails)
        {
            // Dialog 3 is removed first, and dialog 2 is shown last, after every info field is set.
            ap.removeDialog(3);
            Audioplayer_1605665138_a71e52158f.endTrackInfoRequest(ap);
            // Title and URL always come from the item, never from the tags, so they are set even
            // when the details are null.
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
            // No comment is read from the tags, so it is blanked on every call.
            ap.infoComment = "";
            ap.infoUrl = item.url;
            // The text is built only after every field holds this track's value; built earlier, it
            // would show the previous track's values.
            Audioplayer_1605665138_a71e52158f.makeTrackInfoText(ap);
            ap.showingTrackInfo = true;
            Audioplayer_1605665138_a71e52158f.dropTrackInfoDialog(ap);
            ap.showDialog(2);
        }

        final AudioItem item;
        final Audioplayer_1605665138_a71e52158f ap;

        TrackInfoCallback(Audioplayer_1605665138_a71e52158f ap1, AudioItem audioitem)
        {
            ap = ap1;
            item = audioitem;
        }
    }

    /**
     * Runs when no details can be read for the item, leaving only its title and URL to show.
     */
    static final class NoTrackInfoCallback
        implements Runnable
    {

        @Override
        public final void run()
        {
            // Same display as the info callback but without track details: artist, album, genre and
            // comment are always blank.
            ap.removeDialog(3);
            Audioplayer_1605665138_a71e52158f.endTrackInfoRequest(ap);
            Audioplayer_1605665138_a71e52158f.dropTrackInfoDialog(ap);
            ap.infoTitle = item.title;
            ap.infoArtist = "";
            ap.infoAlbum = "";
            ap.infoGenre = "";
            ap.infoComment = "";
            ap.infoUrl = item.url;
            Audioplayer_1605665138_a71e52158f.makeTrackInfoText(ap);
            ap.showingTrackInfo = true;
            ap.showDialog(2);
        }

        final AudioItem item;
        final Audioplayer_1605665138_a71e52158f ap;

        NoTrackInfoCallback(Audioplayer_1605665138_a71e52158f ap1, AudioItem audioitem)
        {
            ap = ap1;
            item = audioitem;
        }
    }

    /**
     * Leaves every info field untouched, so any info text from an earlier track stays as it was.
     */
    static final class TrackInfoFailedCallback
        implements Runnable
    {

        @Override
        public final void run()
        {
            ap.removeDialog(3);
            // Dialog 3 is removed before the toast is shown.
            Toast.makeText(ap, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1605665138_a71e52158f ap;

        TrackInfoFailedCallback(Audioplayer_1605665138_a71e52158f ap1)
        {
            ap = ap1;
        }
    }
}
