/*
 * Has no fields or behaviour: just the two constants in declared order.
 */
package com.mivorio.dev468896.app507411;

/**
 * The play modes of the DEFAULT_PLAY_MODE preference: stream the file, or download it first.
 */
public enum PlaybackSource {
	STREAM, DOWNLOAD
}
