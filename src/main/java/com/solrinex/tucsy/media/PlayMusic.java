/*
 * Starts playback in the Google Play Music app by sending play-from-search intents for a song or a
 * playlist by name. It also manages a cached client and the shared playlists list. fetchPlaylists
 * answers from the cache when one exists. Otherwise it runs loadPlaylists, which first needs login
 * to succeed, on a new thread and then calls back with summaries.
 */
package com.solrinex.tucsy.media;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.solrinex.tucsy.AppLogger;
import com.solrinex.tucsy.TucsyHelpers;

import java.util.ArrayList;
import java.util.List;

public class PlayMusic extends MusicData
{
    private static String tag = "PlayMusicClient";

    /**
     * Login returns true at once while this is non-null; each other path in login leaves it null.
     */
    private static playmusic.PlayMusicClient player;

    /**
     * Sent only to the named package. If that app is missing, startActivity throws
     * ActivityNotFoundException. It starts a new task, as playPlaylist does, so any context will do.
     */
    public static void playSong(Context context, String a_title, String a_artist)
    {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE);
        intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, a_artist);
        intent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, a_title);

        // The search text joins artist and title with a comma and no space, for example
        // "Artist,Title", alongside the separate artist and title extras.
        intent.putExtra(SearchManager.QUERY, a_artist + "," + a_title);
        intent.setPackage("com.google.android.music");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Unlike playSong, the focus is the playlist item type and the query is the bare playlist
     * name.
     */
    public static void playPlaylist(Context context, String a_playlistName)
    {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/playlist");
        intent.putExtra(SearchManager.QUERY, a_playlistName);
        intent.setPackage("com.google.android.music");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Only a SecurityException from reading the device ID is caught and logged as an error. That
     * happens when the phone-state permission is missing, and login then returns false.
     */
    public static boolean login(Context context)
    {
        if (player != null) { return true; }

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The returned ID is not kept; the call only checks that reading it is permitted.
            telephonyManager.getDeviceId();
        }
        catch (SecurityException e)
        {
            AppLogger.error(context, tag, "Unable to fetch AndroidID (IMEI): \n" + TucsyHelpers.describeThrowable(e));
            return false;
        }

        // no client is created, so login always fails
        try
        {
            player = null;
            return false;
        }
        catch (Throwable e)
        {
            player = null;
            AppLogger.warning(context, tag, "Unable to login: \n" + TucsyHelpers.describeThrowable(e));
            return false;
        }
    }

    /**
     * Does nothing when login fails, leaving playlists as it was, possibly null. Otherwise it
     * first replaces playlists with a new empty list, so a failed fetch leaves an empty cached
     * list rather than null. forceNetwork picks reloadPlaylists over loadPlaylists.
     */
    public static void loadPlaylists(Context context, boolean forceNetwork)
    {
        if (!login(context)) { return; }
        playlists = new ArrayList();

        try
        {
            if (forceNetwork)
            {
                player.reloadPlaylists();
            }
            else
            {
                player.loadPlaylists();
            }
        }
        catch (Throwable e)
        {
            AppLogger.warning(context, tag, "Unable to fetch playlists: \n" + TucsyHelpers.describeThrowable(e));
            return;
        }
    }

    /**
     * With a cached list, the callback runs synchronously on the caller's thread. Otherwise it
     * runs on a newly started background thread, so callers cannot assume any particular thread.
     */
    static void fetchPlaylists(Context context, PlaylistsCallback callBack)
    {
        if (playlists != null)
        {
            List<MusicData.PlaylistSummary> result = new ArrayList<>();

            for (MusicData.Playlist playlist : playlists)
            {
                result.add(new MusicData.PlaylistSummary(playlist));
            }

            callBack.onPlaylists(result);
        }
        else
        {
            Thread t = new Thread(() ->
            {
                try
                {
                    loadPlaylists(context, false);

                    List<MusicData.PlaylistSummary> result = new ArrayList<>();

                    // Needed because loadPlaylists returns before assigning the list when login
                    // fails; the callback then gets an empty list.
                    if (playlists != null)
                    {
                        for (MusicData.Playlist playlist : playlists)
                        {
                            result.add(new MusicData.PlaylistSummary(playlist));
                        }
                    }

                    callBack.onPlaylists(result);
                }
                catch (Throwable e)
                {
                    // Catches failures from loading and from the callback itself; in that case the
                    // callback is not invoked again and nothing reaches the caller.
                    AppLogger.error(context, "PlayMusicTest", TucsyHelpers.describeThrowable(e));
                }
            });

            t.start();
        }
    }

}
