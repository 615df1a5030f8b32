/*
 * Plain data row: each field declared here starts at 0 or an empty string, so a new track has no
 * null values to check.
 */
package com.solrinex.tucsy.data;

/**
 * A row of the music info cache: a track (keyName is ARTIST+TITLE upper-case) with its Base64
 * images, lyric and Spotify id, and whether it is starred (1) or not (0).
 */
public class MediaTrack extends MediaInfo {
    public int starred = 0;
    public String background = "";
    public String icon = "";
    public String albumArt = "";
    public String lyric = "";
    public String spotifyId = "";
}
