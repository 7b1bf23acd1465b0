/*
 * Fills Radio28112's track-info fields from one AudioItem and then opens the info dialog.
 */
package com.mivorio.dev137436.app255822;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and stream fields
 * are cleared to empty strings.
 */
final class ItemTrackInfoRunnable implements Runnable {
    final Radio28112 radio;
    final AudioItem audioItem;

    ItemTrackInfoRunnable(Radio28112 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the progress indicator hidden first; all fields are set before
        // refreshTrackInfo and showDialog(2), so both run with the new values, and
        // showingTrackInfo is set before the dialog opens.
        this.radio.removeDialog(3);
        this.radio.hideProgressAction();
        this.radio.updatePlaybackUi();
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.refreshTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
