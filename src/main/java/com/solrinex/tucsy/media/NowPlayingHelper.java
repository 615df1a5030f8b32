/*
 * Mirrors the device's active media session to connected clients. setMediaSession binds a
 * MediaController and starts a one-second Timer whose ticks run sendMediaInfo through a Handler;
 * each tick broadcasts a media_info message with playback state, queue, playlists and metadata. On
 * a track change or after a throttle period, cover art is taken from metadata bitmaps, art URIs or
 * the session's notification and passed to AsyncTask subclasses. These encode JPEG strings, fetch
 * lyrics or track details from web services, cache rows in MediaInfoDB and broadcast the results.
 * All state is static and is reset together when the session changes or ends.
 */
package com.solrinex.tucsy.media;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.solrinex.tucsy.AppLogger;
import com.solrinex.tucsy.CommandMessage;
import com.solrinex.tucsy.TucsyHelpers;
import com.solrinex.tucsy.NetworkCommunicationsService;
import com.solrinex.tucsy.NotificationsListener;
import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.data.MediaTrack;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NowPlayingHelper {
    /**
     * Log tag for the debug and error lines here, except AlbumArtBitmapTask's send log, which uses
     * its own tag; getTag returns it.
     */
    private static String TAG = "MusicInfo";

    /**
     * Created lazily by the first startTimer call and bound to the Looper of that calling thread,
     * so timer ticks run sendMediaInfo on that thread instead of on the Timer's own thread.
     */
    private static Handler handler;
    /**
     * Null whenever no refresh loop runs; startTimer and stopTimer both cancel and drop any
     * previous instance.
     */
    private static Timer updateTimer;
    /**
     * Controller for the current session. It is null before the first setMediaSession and after
     * onSessionDestroyed; sendMediaInfo, skipToQueueItem and toggleStar then do nothing, and
     * sendTransportCommand falls back to key events.
     */
    private static MediaController mediaController;
    /** The callback registered on mediaController; dropped when another session takes over. */
    private static MediaController.Callback controllerCallback;
    /**
     * hashCode of the current session token. It decides whether setMediaSession has anything to
     * do, whether a finished playlist fetch still belongs to this session, and which notification
     * carries this session's artwork. It is set to -1 when the session is destroyed.
     */
    private static int sessionHash;

    /**
     * Trimmed title followed by trimmed artist from the last art lookup; a different value on the
     * next tick starts a new lookup at once.
     */
    private static String lastTitle = "";
    /**
     * Wall-clock time of the last art lookup, used with lastTitle to repeat lookups while playing.
     */
    private static long lastUpdateTime = 0;

    /**
     * Opened lazily by whichever background task runs first, then shared by all of them.
     */
    private static MediaInfoDB database;

    /**
     * Null means not yet loaded for this session. setMediaSession and onSessionDestroyed reset it,
     * so the next tick starts a fetch.
     */
    private static List<MusicData.PlaylistSummary> playlists;
    /**
     * Starts at 0, so a freshly loaded list is sent on the first tick after it arrives.
     */
    private static long lastPlaylistTime = 0;
    /**
     * Set while a fetch is pending, so ticks neither start a second fetch nor send playlists; it
     * is cleared in the fetch callback.
     */
    private static boolean loadingPlaylists = false;
    /**
     * Trimmed album plus title of the last com.spotify.music state seen; the queue is only sent
     * once this key repeats.
     */
    private static String lastQueueKey = "";
    /**
     * Passed into the next SpotifyService.getPlaybackState call. It is reset whenever a state
     * comes back and set again when the track key differs from lastQueueKey.
     */
    private static boolean queueChanged = false;

    /**
     * Only cancels the refresh timer; the controller and session fields are cleared by
     * onSessionDestroyed itself before it calls this.
     */
    static void stopUpdates(final Context context) {
        stopTimer(context);
    }

    /**
     * Builds and broadcasts one media_info message. Nothing is sent without a controller or a
     * playback state. Metadata is optional: without it the message has no track fields and no art
     * lookup starts.
     */
    private static void sendMediaInfo(Context context) {
        if (mediaController == null) {
            return;
        }

        PlaybackState playbackState = mediaController.getPlaybackState();

        if (playbackState == null) {
            return;
        }

        CommandMessage commandMessage = new CommandMessage();
        // Only STATE_PLAYING counts as playing; buffering, paused and other states send false and
        // do not trigger the timed art refresh.
        boolean playing = (playbackState.getState() == PlaybackState.STATE_PLAYING);
        long now = System.currentTimeMillis();

        commandMessage.putString("command", "media_info");
        commandMessage.putBoolean("playing", playing);
        // Position is sent in whole seconds: 83,500 ms becomes 83.
        commandMessage.putLong("position", playbackState.getPosition() / 1000);

        // "BT" is kept when the package label cannot be read. Any Throwable there is swallowed.
        String appName = "BT";
        String appPkg = mediaController.getPackageName();
        PackageManager pkgManager = context.getPackageManager();

        try {
            ApplicationInfo app = pkgManager.getApplicationInfo(appPkg, PackageManager.GET_META_DATA);
            appName = pkgManager.getApplicationLabel(app).toString();
        } catch (Throwable e) {
            // ignore
        }

        commandMessage.putString("origin", appName);

        // The session's own queue wins; the com.spotify.music branch is used only when this is
        // null.
        List<MediaSession.QueueItem> queueList = mediaController.getQueue();

        if (queueList != null) {
            commandMessage.putInt("queue_size", queueList.size());
            int qCount = 0;
            for (MediaSession.QueueItem item : queueList) {
                // Each item's keys share a prefix such as "q02." for the third item, giving
                // "q02.title", "q02.artist" and "q02.id". The width of 2 is a minimum, so the
                // 101st item gets "q100.".
                String qEntry = String.format("q%02d.", qCount);
                MediaDescription desc = item.getDescription();

                // Title and artist are left out when the description has none; the numeric id is
                // sent for every item.
                if (desc.getTitle() != null) {
                    commandMessage.putString(qEntry + "title", desc.getTitle().toString());
                }

                if (desc.getSubtitle() != null) {
                    commandMessage.putString(qEntry + "artist", desc.getSubtitle().toString());
                }

                commandMessage.putLong(qEntry + "id", item.getQueueId());

                qCount++;
            }
        } else if (appPkg.equals("com.spotify.music")) {
            // Without a session queue, this package's queue is read from SpotifyService, which
            // receives queueChanged from the previous tick.
            SpotifyService.PlaybackState2 spotState = SpotifyService.getPlaybackState(context, queueChanged);
            if (spotState != null) {
                queueChanged = false;
                String temp = "";
                if (spotState.track.album != null) temp += spotState.track.album.trim();
                if (spotState.track.title != null) temp += spotState.track.title.trim();

                // On the tick where the key changes, no queue is sent and queueChanged is raised
                // for the next call. Once the key repeats, the playlist is sent if present. If no
                // state comes back, nothing about the queue is sent.
                if (!temp.equals(lastQueueKey)) {
                    queueChanged = true;
                    lastQueueKey = temp;
                } else if (spotState.playlist != null) {
                    commandMessage.putInt("queue_size", spotState.playlist.tracks.size());
                    int qCount = 0;
                    for (MusicData.Track track: spotState.playlist.tracks) {
                        String qEntry = String.format("q%02d.", qCount);
                        // In this branch the title slot carries track.album, the artist slot
                        // carries track.title, and the id is the string trackId rather than a
                        // long.
                        commandMessage.putString(qEntry + "title", track.album);
                        commandMessage.putString(qEntry + "artist", track.title);
                        commandMessage.putString(qEntry + "id", track.trackId);
                        qCount++;
                    }
                }
            }
        } else {
            // Packages with neither a session queue nor the com.spotify.music branch report an
            // empty queue.
            commandMessage.putInt("queue_size", 0);
        }

        // Playlists are fetched once per session, and only for com.spotify.music and
        // com.google.android.music. While a fetch runs, playlists_count 0 is sent. Once loaded,
        // they are sent at most once every 60 s. For other packages playlists stays null and no
        // playlists_count is sent. A fetch that ends after another session took over keeps
        // nothing.
        if (!loadingPlaylists) {
            if (playlists == null) {
                // The session hash is captured now so that the callback can tell whether the
                // session is still the same when the fetch ends.
                final int loadHash = sessionHash;
                if (appPkg.equals("com.spotify.music")) {
                    loadingPlaylists = true;
                    SpotifyService.loadPlaylistsAsync(context, item -> {
                        if (loadHash == sessionHash) playlists = item;
                        // Cleared whatever the hash says, so a fetch from an older session does
                        // not block the new session's first fetch.
                        loadingPlaylists = false;
                    });
                } else if (appPkg.equals("com.google.android.music")) {
                    loadingPlaylists = true;
                    PlayMusic.fetchPlaylists(context, item -> {
                        if (loadHash == sessionHash) playlists = item;
                        loadingPlaylists = false;
                    });
                }
            } else if (now - lastPlaylistTime > 60000) {
                lastPlaylistTime = now;
                // The count comes from this snapshot, while the loop below reads the field again.
                List<MusicData.PlaylistSummary> local = playlists;
                commandMessage.putInt("playlists_count", local.size());
                int pCount = 0;
                for (MusicData.PlaylistSummary playlistInfo : playlists) {
                    // Entries use the prefix "p00.", "p01." and so on, each carrying a name and a
                    // cover_art URL.
                    String pEntry = String.format("p%02d.", pCount);
                    commandMessage.putString(pEntry + "name", playlistInfo.name);
                    commandMessage.putString(pEntry + "cover_art", playlistInfo.imageUrl);
                    pCount++;
                }
            }
        } else {
            commandMessage.putInt("playlists_count", 0);
        }

        MediaMetadata metadata = mediaController.getMetadata();
        if (metadata != null) {
            String artist = "", album = "", title = "";

            // The artist comes from METADATA_KEY_ARTIST, or from METADATA_KEY_AUTHOR if that is
            // missing. In artist, album and title, " - " becomes a bullet, so "Band - Live" is
            // sent as "Band • Live". A null string stays null and is put as such.
            if (metadata.containsKey(MediaMetadata.METADATA_KEY_ARTIST)) {
                artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                if (artist != null) artist = artist.replace(" - ", " \u2022 ");
            } else if (metadata.containsKey(MediaMetadata.METADATA_KEY_AUTHOR)) {
                artist = metadata.getString(MediaMetadata.METADATA_KEY_AUTHOR);
                if (artist != null) artist = artist.replace(" - ", " \u2022 ");
            }

            if (metadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM)) {
                album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
                if (album != null) album = album.replace(" - ", " \u2022 ");
            }

            if (metadata.containsKey(MediaMetadata.METADATA_KEY_TITLE)) {
                title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                if (title != null) title = title.replace(" - ", " \u2022 ");
            }

            // MediaMetadata.getLong yields 0 for an absent key, so duration is 0 then; 215,230 ms
            // becomes 215.
            long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION) / 1000;

            commandMessage.putLong("duration", duration);
            commandMessage.putString("artist", artist);
            commandMessage.putString("album", album);
            commandMessage.putString("title", title);

            // Change-detection key: trimmed title then trimmed artist, with no separator, e.g.
            // "Song" and "Band" give "SongBand".
            String current = "";

            if (title != null) current += title.trim();
            if (artist != null) current += artist.trim();

            boolean updateNeeded = !current.equals(lastTitle);

            if (playing) {
                final int minUpdatePeriod1 = 3000;
                final int minUpdatePeriod2 = 10000;
                // While playing, the lookup repeats once more than 3 s have passed if the position
                // is under 5 s, or more than 10 s otherwise. Example: at position 2,000 ms with
                // the last lookup 3,500 ms ago, a new lookup runs.
                final int minUpdatePeriod = (playbackState.getPosition() < 5000 ? minUpdatePeriod1 : minUpdatePeriod2);

                updateNeeded |= ((now - lastUpdateTime) > minUpdatePeriod);
            }

            if (updateNeeded) {
                // Stamped before the asynchronous work starts, so the next ticks are throttled
                // even if that work is still running.
                lastUpdateTime = now;
                AppLogger.debug(context, TAG, "Album info " + current + " update");

                // Art sources are tried in this order: the album art bitmap, the display icon
                // bitmap, the album art URI, the display icon URI, and then the session's
                // notification.
                if (metadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM_ART)) {
                    Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                    AppLogger.debug(context, TAG, "Found album art in METADATA_KEY_ALBUM_ART " + current);
                    // Bitmaps go to AlbumArtBitmapTask, which encodes and sends them without
                    // writing to the cache.
                    new AlbumArtBitmapTask(context, artist, title, art).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (metadata.containsKey(MediaMetadata.METADATA_KEY_DISPLAY_ICON)) {
                    Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
                    AppLogger.debug(context, TAG, "Found album art in METADATA_KEY_DISPLAY_ICON " + current);
                    new AlbumArtBitmapTask(context, artist, title, art).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    String artUrl = "";

                    if (metadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)) {
                        AppLogger.debug(context, TAG, "Found album art location in METADATA_KEY_ALBUM_ART_URI " + current);
                        artUrl = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
                    } else if (metadata.containsKey(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI)) {
                        AppLogger.debug(context, TAG, "Found album art location in METADATA_KEY_DISPLAY_ICON_URI " + current);
                        artUrl = metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI);
                    }

                    if ((artUrl != null) && (!artUrl.isEmpty())) {
                        // Only the URL path goes through AlbumArtUrlTask, which caches the
                        // downloaded images by artist and title.
                        new AlbumArtUrlTask(context, artist, title, artUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        StatusBarNotification[] notifications = NotificationsListener.fetchActiveNotifications();

                        Bitmap bitmap = null;

                        if (notifications != null) {
                            for (StatusBarNotification not : notifications) {
                                // A notification belongs to this session when its
                                // EXTRA_MEDIA_SESSION token has the same hashCode as sessionHash.
                                if (not.getNotification().extras.get(Notification.EXTRA_MEDIA_SESSION)
                                        != null) {
                                    int not_media_session =
                                            ((MediaSession.Token) not.getNotification().extras.get(
                                                    Notification.EXTRA_MEDIA_SESSION)).hashCode();

                                    if (not_media_session == sessionHash) {
                                        // EXTRA_PICTURE is used first; otherwise the large icon is
                                        // drawn into a bitmap over black.
                                        bitmap = (Bitmap) not.getNotification().extras.get(Notification.EXTRA_PICTURE);

                                        if (bitmap == null) {
                                            Icon originalIcon = not.getNotification().getLargeIcon();
                                            if (originalIcon != null) {

                                                Drawable drawable = originalIcon.loadDrawable(context);

                                                if (drawable != null) {
                                                    AppLogger.debug(context, TAG, "Found album art location in Notification LARGE_ICON " + current);
                                                    bitmap = TucsyHelpers.drawableToBitmap(drawable, Color.BLACK);
                                                }
                                            }
                                        } else {
                                            AppLogger.debug(context, TAG, "Found album art location in Notification EXTRA_PICTURE " + current);
                                        }
                                        // The search stops at the first matching notification,
                                        // even when it yielded no bitmap.
                                        break;
                                    }
                                }
                            }
                        }

                        if (bitmap == null) {
                            AppLogger.debug(context, TAG, "Unable to find cover key for " + current);
                        } else {
                            new AlbumArtBitmapTask(context, artist, title, bitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
                // Recorded even when no art was found, so the next attempt waits for a track
                // change or for the throttle period.
                lastTitle = current;
            }
        }

        // Sent on every tick that got this far, whether or not metadata or art was found.
        NetworkCommunicationsService.broadcastMessage(context, commandMessage);
    }

    /**
     * Restarts the refresh loop. It must first run on a thread with a Looper, since a Handler
     * created without arguments binds to the current thread's Looper.
     */
    private static void startTimer(final Context context) {
        if (handler == null) {
            handler = new Handler();
        }
        // A new session replaces the previous one, so its timer must not keep running
        stopTimer(context);
        updateTimer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                // The tick only posts work; sendMediaInfo then runs on the handler's thread, one
                // post per second.
                handler.post(() -> refreshMediaInfo(context));
            }
        };
        // The first tick comes 1 s after scheduling and the rest follow every 1 s; setMediaSession
        // sends one message at once to cover that gap.
        updateTimer.schedule(updateTask, 1000L, 1000L);
    }

    private static void stopTimer(Context context) {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Shared entry point for the timer ticks and for the onPlaybackStateChanged callback.
     */
    static void refreshMediaInfo(Context context) {
        sendMediaInfo(context);
    }

    static String getTag() {
        return TAG;
    }

    /** A web service's base address: its setting, by default the service's own address. */
    private static String address(Context context, String setting, String defaultAddress) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(setting, defaultAddress);
    }

    /**
     * MediaInfoTask copies lyrics into MediaTrack.spotifyId. The stored lyric text comes from
     * fetchLyrics instead.
     */
    private static class TrackInfo {
        String title;
        String artist;
        String lyrics = "";
        /**
         * Left null when no image was found or decoded; MediaInfoTask then stores no images.
         */
        Bitmap coverArt;
    }

    /**
     * Queries the search.php endpoint with the title as "mus" and the artist as "art", letting
     * Uri.Builder encode both. It returns the "text" of the first "mus" entry. Any failure, such
     * as a download error, an empty array or a missing key, yields "".
     */
    private static String fetchLyrics(Context ctx, String artist, String title) {
        try {
            Uri.Builder builder = Uri.parse(address(ctx, "vagalume_url", "http://api.vagalume.com.br") + "/search.php").buildUpon();
            builder.appendQueryParameter("mus", title);
            builder.appendQueryParameter("art", artist);

            String url = builder.build().toString();
            String rspText = TucsyHelpers.downloadText(url);

            JSONObject jsonObj = new JSONObject(rspText);
            JSONArray arr = jsonObj.getJSONArray("mus");
            JSONObject itm = arr.getJSONObject(0);
            return itm.getString("text");
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * With a controller, the command goes to its transport controls. Without one, a media key
     * press is synthesized through AudioManager. Commands other than play, pause, next and
     * previous do nothing in either path.
     */
    public static void sendTransportCommand(Context context, String command) {
        if (null == mediaController) {
            int keyCode = -1;

            switch (command) {
                case "play":
                    keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
                    break;
                case "pause":
                    keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                    break;
                case "next":
                    keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                    break;
                case "previous":
                    keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                    break;
            }

            // An unknown command leaves keyCode at -1, so this switch returns before any event is
            // dispatched.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    break;

                default:
                    return;
            }

            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            long now = SystemClock.uptimeMillis();

            // The down event is stamped 1 ms before the up event so the pair reads as one press;
            // both have a repeat count of 0.
            manager.dispatchMediaKeyEvent(new KeyEvent(now - 1, now - 1, KeyEvent.ACTION_DOWN, keyCode, 0));
            manager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
            return;
        }

        MediaController.TransportControls controls = mediaController.getTransportControls();

        switch (command) {
            case "play":
                controls.play();
                break;
            case "pause":
                controls.pause();
                break;
            case "next":
                controls.skipToNext();
                break;
            case "previous":
                controls.skipToPrevious();
                break;
        }
    }

    /**
     * Takes the id sent as "qNN.id" in media_info; nothing happens without a controller.
     */
    public static void skipToQueueItem(long queueItem) {
        if (mediaController == null) return;
        MediaController.TransportControls controls = mediaController.getTransportControls();
        controls.skipToQueueItem(queueItem);
    }

    /**
     * Binds the given session token. A token whose hashCode matches the current one returns at
     * once and leaves the running timer and callback untouched.
     */
    public static void setMediaSession(final Context context, final MediaSession.Token token) {
        if (token.hashCode() == sessionHash) {
            AppLogger.debug(context, TAG, "Media Controller - setup media controller with the same media");
            return;
        }

        // The new hash is stored before anything else, so playlist fetches still pending for the
        // old session discard their result.
        sessionHash = token.hashCode();
        // The previous session's callback goes, so that its end no longer stops the new session
        if (mediaController != null) mediaController.unregisterCallback(controllerCallback);
        mediaController = new MediaController(context, token);
        // Cleared so the next tick fetches playlists for the new session's package.
        playlists = null;
        // The callback is kept in controllerCallback so it can be unregistered later. Only
        // playback-state changes trigger an immediate refresh; metadata and queue changes are only
        // logged and reach clients on the next timer tick.
        mediaController.registerCallback(controllerCallback = new MediaController.Callback() {
            @Override
            public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
                AppLogger.debug(context, TAG, "Media Controller - audio info changed");
                super.onAudioInfoChanged(info);
            }

            @Override
            public void onExtrasChanged(Bundle extras) {
                AppLogger.debug(context, TAG, "Media Controller - extras changed");
                super.onExtrasChanged(extras);
            }

            @Override
            public void onMetadataChanged(MediaMetadata metadata) {
                AppLogger.debug(context, TAG, "Media Controller - metadata changed");
                super.onMetadataChanged(metadata);
            }

            @Override
            public void onPlaybackStateChanged(PlaybackState state) {
                AppLogger.debug(context, TAG, "Media Controller - playback state changed - " + state.toString());
                refreshMediaInfo(context);
                super.onPlaybackStateChanged(state);
            }

            @Override
            public void onQueueChanged(List<MediaSession.QueueItem> queue) {
                AppLogger.debug(context, TAG, "Media Controller - queue changed");
                super.onQueueChanged(queue);
            }

            @Override
            public void onQueueTitleChanged(CharSequence title) {
                AppLogger.debug(context, TAG, "Media Controller - queue title changed " + title.toString());
                super.onQueueTitleChanged(title);
            }

            @Override
            public void onSessionDestroyed() {
                // Clears the controller, hash and playlists and stops the timer. lastTitle and
                // lastUpdateTime keep their values.
                mediaController = null;
                sessionHash = -1;
                playlists = null;
                stopUpdates(context);
                AppLogger.debug(context, TAG, "Media Controller - session destroyed");
                super.onSessionDestroyed();
            }

            @Override
            public void onSessionEvent(String event, Bundle extras) {
                AppLogger.debug(context, TAG, "Media Controller - event " + event);
                super.onSessionEvent(event, extras);
            }
        });

        // The timer is (re)started and a first message is sent at once, instead of waiting 1 s for
        // the first tick.
        startTimer(context);
        sendMediaInfo(context);
    }

    /**
     * Reads the first image's thumbnails from the release lookup and downloads the first thumbnail
     * whose key is not "250", in the order keys() yields them. A null or empty id returns null. A
     * socket timeout is rethrown to the caller; other failures are logged and return null.
     */
    private static Bitmap fetchCoverArt(Context context, String albumId) throws SocketTimeoutException {
        if (albumId == null) {
            return null;
        }

        if (albumId.isEmpty()) {
            return null;
        }

        try {
            String url = address(context, "coverartarchive_url", "http://coverartarchive.org") + "/release/" + albumId + "/";
            String rspText = TucsyHelpers.downloadText(url);

            if (rspText == null) {
                return null;
            }

            JSONObject jsonObj = new JSONObject(rspText);
            JSONArray arr = jsonObj.getJSONArray("images");
            JSONObject itm = arr.getJSONObject(0);
            JSONObject thumbs = itm.getJSONObject("thumbnails");
            Iterator<String> iter = thumbs.keys();
            String thumbUrl = "";

            while (iter.hasNext()) {
                String key = iter.next();
                if (!key.equals("250")) {
                    thumbUrl = thumbs.getString(key);
                    break;
                }
            }

            if (thumbUrl.isEmpty()) {
                return null;
            }

            byte[] data = TucsyHelpers.downloadBytes(thumbUrl);
            // If downloadBytes yields null, this throws and ends in the logged catch below.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (Throwable e) {
            AppLogger.error(context, TAG, "Error fetching cover art for album ID " + albumId + "\n" + TucsyHelpers.describeThrowable(e));
        }
        return null;
    }

    /**
     * An empty fullInfo returns null before any lookup. When logged in, a SpotifyService match is
     * returned even without a cover, and the recording search is skipped. Otherwise the recording
     * search result is used.
     */
    private static TrackInfo lookupTrackInfo(Context context, String artist, String title, String fullInfo) throws Exception {
        if (fullInfo.isEmpty()) {
            return null;
        }

        TrackInfo rv = new TrackInfo();

        if (SpotifyService.isLoggedIn(context)) {
            MusicData.Track track = SpotifyService.searchTrack(context, title, artist);

            if (track != null) {
                AppLogger.debug(context, TAG, "Track " + title + " informations found using Spotify");
                String release;

                // MediaInfoTask stores rv.lyrics into MediaTrack.spotifyId. The value of track.uri
                // is downloaded as the cover image.
                rv.artist = track.title;
                rv.title = track.album;
                rv.lyrics = track.trackId;
                release = track.uri;

                // Without a uri the result is returned with coverArt still null.
                if (release != null) {
                    byte[] coverArt = TucsyHelpers.downloadBytes(release);

                    if (coverArt != null) {
                        rv.coverArt = BitmapFactory.decodeByteArray(coverArt, 0, coverArt.length);
                        AppLogger.debug(context, TAG, "Track " + title + " coverArt found using Spotify");
                    }
                }

                return rv;
            }
        }

        try {
            String artistEnc = URLEncoder.encode(artist, "utf-8");
            String titleEnc = URLEncoder.encode(title, "utf-8");
            String fullEnc = URLEncoder.encode(fullInfo, "utf-8");


            String url;

            // With both parts present, the query is "release:<title> AND artist:<artist>",
            // otherwise "release:<fullInfo>". URLEncoder turns spaces into "+", so artist "A B"
            // and title "X" give release:X%20AND%20artist:A+B.
            if ((!artist.isEmpty()) && (!title.isEmpty())) {
                url = address(context, "musicbrainz_url", "http://musicbrainz.org") + "/ws/2/recording/?query=release:" + titleEnc + "%20AND%20artist:" + artistEnc + "&fmt=json";
            } else {
                url = address(context, "musicbrainz_url", "http://musicbrainz.org") + "/ws/2/recording/?query=release:" + fullEnc + "&fmt=json";
            }

            String rspText = TucsyHelpers.downloadText(url);
            JSONObject jsonObj = new JSONObject(rspText);
            JSONArray arr = jsonObj.getJSONArray("recordings");

            // At most the first five recordings are examined.
            int max = Math.min(arr.length(), 5);

            for (int ix = 0; ix < max; ix++) {
                JSONObject itm = arr.getJSONObject(ix);

                rv.title = itm.getString("title");

                JSONArray artArr = itm.getJSONArray("artist-credit");
                JSONObject nameObj = artArr.getJSONObject(0);
                rv.artist = nameObj.getJSONObject("artist").getString("name");
                // A joinphrase joins the second credit to the first, e.g. "A", "feat." and "B"
                // give "A feat. B"; a missing second credit throws into the catch.
                if (nameObj.has("joinphrase")) {
                    String phrase = nameObj.getString("joinphrase");
                    nameObj = artArr.getJSONObject(1);
                    String surf = nameObj.getJSONObject("artist").getString("name");
                    rv.artist += " " + phrase + " " + surf;
                }

                // getJSONObject throws rather than returning null, so a recording without releases
                // ends the lookup through the catch with null.
                JSONObject relObj = itm.getJSONArray("releases").getJSONObject(0);

                if (null != relObj) {
                    String releaseId = relObj.getString("id");
                    String releaseTitle = relObj.getString("title");

                    // A socket timeout inside fetchCoverArt propagates out of this method.
                    rv.coverArt = fetchCoverArt(context, releaseId);

                    return rv;
                }
            }

            // Reached when the search returned no recordings.
            AppLogger.debug(context, TAG, "Unable to find " + title + " release");
            return null;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (Throwable e) {
            AppLogger.error(context, TAG, "Error fetching album ID for " + title + "\n" + TucsyHelpers.describeThrowable(e));
        }

        return null;
    }

    /**
     * Darkens a mutable ARGB_8888 copy by drawing black at alpha 200 of 255, about 78% coverage,
     * over the whole image, then encodes it as a square JPEG of side 800. The input bitmap is not
     * modified.
     */
    static String encodeBackground(Bitmap bitmap) {
        Bitmap target = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(target);
        canvas.drawARGB(200, 0, 0, 0);

        return TucsyHelpers.encodeSquareJpeg(target, 0, 800);
    }

    /**
     * Square JPEG at TucsyHelpers.thumbnailSize, for lists and small tiles.
     */
    static String encodeIcon(Bitmap bitmap) {
        return TucsyHelpers.encodeSquareJpeg(bitmap, 0, TucsyHelpers.thumbnailSize);
    }

    /**
     * Square JPEG with a side of 260 for the main art view.
     */
    static String encodeMain(Bitmap bitmap) {
        int size = 260;
        return TucsyHelpers.encodeSquareJpeg(bitmap, 0, size);
    }

    /**
     * Builds and broadcasts the starred_media list on the thread pool.
     */
    public static void sendStarredList(Context context) {
        StarredListTask task = new StarredListTask(context);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the star update on the thread pool; see StarToggleTask.
     */
    public static void setStarred(Context context, String artist, String title, boolean starred) {
        StarToggleTask task = new StarToggleTask(context, artist, title, starred);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The "<starred>" artist switches MediaInfoTask into a read-only mode that uses the given key
     * as is.
     */
    public static void sendStarredInfo(Context context, String key) {
        MediaInfoTask task = new MediaInfoTask(context, "<starred>", "<starred>", key);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The key becomes fullInfo: it is the fallback search text and is echoed as full_info, while
     * the cache key is built from artist and title.
     */
    public static void sendAlbumInfo(Context context, String artist, String title, String key) {
        MediaInfoTask task = new MediaInfoTask(context, artist, title, key);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the playlist named by key in the session's own app: com.spotify.music goes to
     * SpotifyService and com.google.android.music to PlayMusic. Other packages, or no controller,
     * do nothing.
     */
    public static void toggleStar(Context context, String key) {
        if (mediaController == null) return;
        String pkg = mediaController.getPackageName();
        if (pkg.equals("com.spotify.music")) {
            SpotifyService.playPlaylist(context, key);
        } else if (pkg.equals("com.google.android.music")) {
            PlayMusic.playPlaylist(context, key);
        }
    }

    /**
     * Looks up, caches and broadcasts one track's info. Normal mode fills a missing row from web
     * lookups and sends album_art; starred mode only reads an existing row and sends
     * starred_media_info.
     */
    public static class MediaInfoTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String artist;
        String title;
        String fullInfo;
        boolean starred = false;

        MediaInfoTask(Context context, String artist, String title, String fullInfo) {
            super();

            this.context = context;
            this.artist = artist;
            this.title = title;
            this.fullInfo = fullInfo;

            // Starred mode is chosen only by the artist sentinel; the title is not checked.
            this.starred = artist.equals("<starred>");
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (database == null) database = MediaInfoDB.getInstance(context);

            // Cache key: artist and title concatenated, uppercased, and trimmed only at the ends,
            // so "Band" and "Song" give "BANDSONG".
            String key = (artist + title).toUpperCase().trim();
            if (this.starred) key = this.fullInfo;
            long now = System.currentTimeMillis();

            // In starred mode this key is the caller's, so it must match a keyName exactly.
            MediaTrack ment = database.getMusicInfoDao().findByKey(key);

            if (!this.starred) {
                if (ment == null) {
                    ment = new MediaTrack();
                    ment.keyName = key;
                    ment.insertTimestamp = now;
                    ment.artist = artist;
                    ment.title = title;

                    // Lookup errors are swallowed and the row is inserted anyway. A later hit only
                    // refreshes insertTimestamp, so the stored fields are not looked up again while the
                    // row exists.
                    try {
                        TrackInfo info = lookupTrackInfo(context, ment.artist, ment.title, fullInfo);

                        if (info != null) {
                            if (info.coverArt != null) {
                                ment.icon = encodeIcon(info.coverArt);
                                ment.background = encodeBackground(info.coverArt);
                                ment.albumArt = encodeMain(info.coverArt);
                            }
                            ment.artist = info.artist;
                            ment.title = info.title;
                            ment.spotifyId = info.lyrics;
                        }
                    } catch (Throwable t) {
                    }

                    try {
                        ment.lyric = fetchLyrics(context, ment.artist, ment.title);
                    } catch (Throwable t) {
                        // fetchLyrics is already catching exceptions.
                    }

                    database.getMusicInfoDao().insert(ment);
                } else {
                    // An existing row is sent as stored; only its access time changes.
                    database.getMusicInfoDao().updateLastAccess(key, now);
                }
            } else {
                // Starred mode with no matching row sends nothing and skips the cache cleanup.
                if (ment == null) return null;
            }

            CommandMessage commandMessage = new CommandMessage();

            // In starred mode full_info and key both carry the caller's key.
            commandMessage.putString("command", starred ? "starred_media_info" : "album_art");
            commandMessage.putString("artist", ment.artist);
            commandMessage.putString("title", ment.title);
            commandMessage.putString("full_info", fullInfo);
            commandMessage.putString("icon", ment.icon);
            commandMessage.putString("main", ment.albumArt);
            commandMessage.putString("background", ment.background);
            commandMessage.putString("lyric", ment.lyric);
            commandMessage.putBoolean("starred", ment.starred == 1);
            commandMessage.putString("key", ment.keyName);

            // The cleanup that follows runs after the broadcast. Its cutoff is now minus
            // 604,800,000 ms (7 days), a product that fits in an int.
            NetworkCommunicationsService.broadcastMessage(context, commandMessage);

            // Clear cache older than a week
            database.getMusicInfoDao().deleteOlderThan(now - (7 * 1000 * 60 * 60 * 24));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Drops the Context reference once the task is finished.
            context = null;
        }
    }

    /**
     * Broadcasts every starred row as a starred_media message with per-item keys.
     */
    public static class StarredListTask extends AsyncTask<Void, Void, Void> {
        Context context;

        StarredListTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (database == null) database = MediaInfoDB.getInstance(context);
            // A null result is sent as count 0 with no items.
            MediaTrack[] mil = database.getMusicInfoDao().getStarred();

            CommandMessage commandMessage = new CommandMessage();
            commandMessage.putString("command", "starred_media");
            commandMessage.putInt("count", mil == null ? 0 : mil.length);

            if (mil != null) {
                for (int ix = 0; ix < mil.length; ix++) {
                    // The item prefix is zero-padded to three digits, so item 7 gets "007_title"
                    // and "007_key".
                    String itmPrefix = String.format("%03d_", ix);
                    commandMessage.putString(itmPrefix + "artist", mil[ix].artist);
                    commandMessage.putString(itmPrefix + "title", mil[ix].title);
                    commandMessage.putString(itmPrefix + "artist", mil[ix].artist);
                    commandMessage.putString(itmPrefix + "icon", mil[ix].icon);
                    commandMessage.putString(itmPrefix + "key", mil[ix].keyName);
                }
            }

            NetworkCommunicationsService.broadcastMessage(context, commandMessage);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            context = null;
        }
    }

    /**
     * Writes the star flag, 1 or 0, for the key built exactly as in MediaInfoTask. A track found
     * through Spotify is also saved to, or removed from, the Spotify library.
     */
    public static class StarToggleTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String artist;
        String title;
        boolean starred = false;

        StarToggleTask(Context context, String artist, String title, boolean starred) {
            super();

            this.context = context;
            this.artist = artist;
            this.title = title;
            this.starred = starred;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (database == null) database = MediaInfoDB.getInstance(context);

            String key = (artist + title).toUpperCase().trim();
            // Looked up with the same key rule as MediaInfoTask, so the row exists only if that
            // task or AlbumArtUrlTask cached this artist and title.
            MediaTrack ment = database.getMusicInfoDao().findByKey(key);

            if ((ment != null) && (ment.spotifyId != null) && (!ment.spotifyId.isEmpty())) {
                // The remote library is updated before the local flag; a row without a non-empty
                // spotifyId skips it.
                SpotifyService.setTrackSaved(context, ment.spotifyId, starred);
            }

            database.getMusicInfoDao().setStarred(key, starred ? 1 : 0);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            context = null;
        }
    }

    /**
     * Encodes the given bitmap and fetches lyrics, then broadcasts album_art without touching the
     * cache.
     */
    public static class AlbumArtBitmapTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String artist;
        String title;
        Bitmap bitmap;

        AlbumArtBitmapTask(Context context, String artist, String title, Bitmap bitmap) {
            super();

            this.context = context;
            this.artist = artist;
            this.title = title;
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String icon = "", main = "", background = "", lyric = "";
            // The steps run in order inside one try, so if one throws, that value and every later
            // one stay "", e.g. a failing encodeBackground leaves main and lyric empty.
            try {
                icon = encodeIcon(bitmap);
                background = encodeBackground(bitmap);
                main = encodeMain(bitmap);

                lyric = fetchLyrics(context, artist, title);
            } catch (Throwable e) {
                // ignore
            }

            CommandMessage commandMessage = new CommandMessage();

            commandMessage.putString("command", "album_art");
            commandMessage.putString("artist", artist);
            commandMessage.putString("title", title);
            commandMessage.putString("icon", icon);
            commandMessage.putString("main", main);
            commandMessage.putString("background", background);
            commandMessage.putString("lyric", lyric);

            NetworkCommunicationsService.broadcastMessage(context, commandMessage);
            AppLogger.debug(context, "MediaController", "Sent album art info for " + artist + "/" + title);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            context = null;
        }
    }

    /**
     * Downloads and caches art for artist+title. An existing row only gets insertTimestamp refreshed,
     * and its stored images are sent. Lyric is always "" and starred always 0 here. A failed
     * download or undecodable data still inserts a row with no images.
     */
    public static class AlbumArtUrlTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String artist;
        String title;
        String imageUrl;

        AlbumArtUrlTask(Context context, String artist, String title, String imageUrl) {
            super();

            this.context = context;
            this.artist = artist;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (database == null) database = MediaInfoDB.getInstance(context);

            // Same key rule as MediaInfoTask, so both tasks read and write the same row for a
            // track.
            String key = (artist + title).toUpperCase().trim();
            long now = System.currentTimeMillis();

            MediaTrack ment = database.getMusicInfoDao().findByKey(key);

            if (ment == null) {
                ment = new MediaTrack();
                ment.keyName = key;
                ment.insertTimestamp = now;
                ment.artist = artist;
                ment.title = title;

                try {
                    byte[] data = TucsyHelpers.downloadBytes(imageUrl);
                    // A null download throws here, and undecodable data gives a null bitmap;
                    // either way the row keeps no images.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                    if (bitmap != null) {
                        ment.icon = NowPlayingHelper.encodeIcon(bitmap);
                        ment.background = NowPlayingHelper.encodeBackground(bitmap);
                        ment.albumArt = NowPlayingHelper.encodeMain(bitmap);
                    }
                } catch (Throwable t) {
                    // ignore
                }

                database.getMusicInfoDao().insert(ment);
            } else {
                database.getMusicInfoDao().updateLastAccess(key, now);
            }

            CommandMessage commandMessage = new CommandMessage();

            commandMessage.putString("command", "album_art");
            // Artist and title are the caller's values, not the stored row's.
            commandMessage.putString("artist", artist);
            commandMessage.putString("title", title);
            commandMessage.putString("icon", ment.icon);
            commandMessage.putString("main", ment.albumArt);
            commandMessage.putString("background", ment.background);
            commandMessage.putString("lyric", "");
            commandMessage.putInt("starred", 0);

            // The cache cleanup that follows uses the same 7-day cutoff as MediaInfoTask.
            NetworkCommunicationsService.broadcastMessage(context, commandMessage);

            // Clear cache older than a week
            database.getMusicInfoDao().deleteOlderThan(now - (7 * 1000 * 60 * 60 * 24));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            context = null;
        }
    }
}
