/*
 * Plain record of one media entry: key, insert time, artist, title and album.
 */
package com.solrinex.tucsy.data;

public class MediaInfo {
    public String keyName = "";

    public long insertTimestamp = -1;
    public String artist = "";
    public String title = "";
    public String album = "";
}
