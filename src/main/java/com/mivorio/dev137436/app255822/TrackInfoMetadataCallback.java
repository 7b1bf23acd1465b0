/*
 * Runs when metadata for one item arrives. It closes dialog 3 and the progress action, copies the
 * item's title and description and the metadata's tags into the activity's trackInfo fields, and
 * refreshes them. It then sets showingTrackInfo, updates the playback UI and shows dialog 2. Title
 * and description come from the item given at construction, whatever is playing by then.
 */
package com.mivorio.dev137436.app255822;

/**
 * Fills the activity's track info fields for one audio item and opens dialog 2, replacing dialog
 * 3.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Radio28112 radio;
    final AudioItem audioItem;

    TrackInfoMetadataCallback(Radio28112 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // The dialog and the progress action are cleared on the null path too.
        this.radio.removeDialog(3);
        this.radio.hideProgressAction();
        this.radio.trackInfoTitle = this.audioItem.title;
        // Null metadata still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackMetadata != null) {
            this.radio.trackInfoArtist = trackMetadata.artist;
            this.radio.trackInfoAlbum = trackMetadata.album;
            this.radio.trackInfoYear = trackMetadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The SHOUTcast line is always blanked, so a value left by an earlier stream does not show
        // for this item.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        // Runs after every field is written, so it sees only this item's values.
        this.radio.refreshTrackInfo();
        // The fields and the flag are set before updatePlaybackUi and showDialog(2) run.
        this.radio.showingTrackInfo = true;
        this.radio.updatePlaybackUi();
        this.radio.showDialog(2);
    }
}
