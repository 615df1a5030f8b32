/*
 * Plain data model shared by the music classes. A Track holds a song's text fields. A Playlist
 * owns its list of tracks and can be deep-copied. A PlaylistSummary keeps only a playlist's name
 * and image URL for display. The static playlists list is shared through subclasses such as
 * PlayMusic. loadImageAsBase64 downloads and decodes an image and never throws.
 */
package com.solrinex.tucsy.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrinex.tucsy.TucsyHelpers;

import java.util.ArrayList;
import java.util.List;

class MusicData
{
    public interface PlaylistsCallback
    {
        void onPlaylists(List<PlaylistSummary> playlists);
    }

    static class Track
    {
        String title;
        String artist;
        String album;
        String trackId;
        String uri;

        Track () {}

        /**
         * Copies the five string fields. Strings are immutable, so the copy never shares mutable
         * state with other.
         */
        Track(Track other)
        {
            this.title = other.title;
            this.artist = other.artist;
            this.album = other.album;
            this.trackId = other.trackId;
            this.uri = other.uri;
        }
    }

    static class Playlist
    {
        String id;
        String name;
        String owner;
        String description;
        String url;
        String imageUrl;

        ArrayList<Track> tracks;

        Playlist()
        {
            tracks = new ArrayList<>();
        }

        /**
         * Deep copy: each Track is rebuilt through Track(Track), so editing tracks in the copy
         * leaves the source playlist untouched.
         */
        Playlist(Playlist other)
        {
            this.id = other.id;
            this.name = other.name;
            this.owner = other.owner;
            this.description = other.description;
            this.isPublic = other.isPublic;
            this.url = other.url;
            this.imageUrl = other.imageUrl;

            tracks = new ArrayList<>();

            for (Track trackOld : other.tracks)
            {
                tracks.add(new Track(trackOld));
            }
        }

        /**
         * Field initializers run before any constructor body, so the default of false is set first
         * and the copy constructor's assignment of other.isPublic replaces it.
         */
        boolean isPublic = false;

        /**
         * Linear, case-sensitive scan that returns false for an empty list; a track whose trackId
         * is null throws NullPointerException here.
         */
        boolean hasTrack(String a_trackId)
        {
            for (Track track : tracks)
            {
                if (track.trackId.equals(a_trackId)) { return true; }
            }
            return false;
        }
    }

    static class PlaylistSummary
    {
        String name;
        String imageUrl;

        PlaylistSummary() {}

        PlaylistSummary(Playlist playlist)
        {
            this.name = playlist.name;
            this.imageUrl = playlist.imageUrl;
        }
    }

    /**
     * Null until a loader assigns it. PlayMusic.fetchPlaylists treats null as "not loaded yet" and
     * any list, even an empty one, as cached.
     */
    static ArrayList<Playlist> playlists;

    /**
     * Returns an empty string on any failure, since every Throwable is caught. That covers a
     * download error, null data, bytes that decodeByteArray cannot turn into a bitmap (it returns
     * null), or an encoding error.
     */
    static String loadImageAsBase64(String imageURL)
    {
        try
        {
            byte[] data = TucsyHelpers.downloadBytes(imageURL);
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (image != null)
            {
                return TucsyHelpers.encodeSquareJpeg(image, 0, 100);
            }
        }
        catch (Throwable e)
        {

        }

        return "";
    }
}
