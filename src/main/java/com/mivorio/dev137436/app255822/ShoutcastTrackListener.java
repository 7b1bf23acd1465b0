/*
 * Ties a Radio28112 and one AudioItem to a single request. Updates go to radio.showTrackInfo with
 * that item, and failing pages are kept in radio.lastBadHtml, each one overwriting the last.
 */
package com.mivorio.dev137436.app255822;

/**
 * Listener for one ShoutcastInfoTask. It passes track updates to the activity along with the audio
 * item it was created for.
 */
final class ShoutcastTrackListener implements ShoutcastInfoTask.ResolveListener {
    final Radio28112 radio;
    final AudioItem audioItem;

    ShoutcastTrackListener(Radio28112 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackUpdate(ShoutcastInfo shoutcastInfo) {
        // Passes the item given at construction, so a late update stays tied to the request it
        // came from.
        radio.showTrackInfo(this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onTrackError(String html, int resultCode) {
        // Only result codes -1 and -3 keep the HTML in lastBadHtml; other codes are dropped.
        switch (resultCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
        }
    }
}
