package com.quaritec.djbulanbintang.adasayangtiktok;

/**
 * The player activity under its generated name, running its own callbacks.
 */
public class Audioplayer_1605665138_a71e52158f extends AudioplayerActivity {

    @Override
    ItemCallbacks.FetchCallback fetchCallback(AudioItem item) {
        return new Audioplayer_1605665138_a71e52158f$16(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1605665138_a71e52158f$17(this, item);
    }

    @Override
    Runnable noInfoCallback(AudioItem item) {
        return new Audioplayer_1605665138_a71e52158f$18(this, item);
    }

    @Override
    Runnable infoFailedCallback() {
        return new Audioplayer_1605665138_a71e52158f$19(this);
    }
}
