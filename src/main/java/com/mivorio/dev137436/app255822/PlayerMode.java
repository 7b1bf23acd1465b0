/*
 * Two default play modes, persisted by their enum names.
 */
package com.mivorio.dev137436.app255822;

/**
 * How tracks are played by default, stored by name under the DEFAULT_PLAY_MODE preference: streamed
 * as they play, or downloaded to the cache first.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
