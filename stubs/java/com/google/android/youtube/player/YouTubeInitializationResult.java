// Stand-in for the YouTube Android Player API (not served): the result of initializing a player.
package com.google.android.youtube.player;

/**
 * Just two of the real API's result values.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
