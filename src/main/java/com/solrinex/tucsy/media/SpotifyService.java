/*
 * Talks to the Spotify Web API over HttpURLConnection, keeping its state in the default
 * SharedPreferences and in two static fields. Sign-in runs startLogin, then handleLoginResult,
 * which stores the code and swaps it for tokens through tokenRequest and storeTokens. Every later
 * call goes through apiRequest, which sends the bearer token and, on a 401, refreshes it once
 * through refreshAccessToken before retrying. Now-playing reads go through getPlaybackState and
 * fetchPlaybackState and are cached in lastState; playlists land in the inherited playlists field.
 * Some entry points start their own thread; the others make blocking network calls on the caller's
 * thread.
 */
package com.solrinex.tucsy.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.solrinex.tucsy.AppLogger;
import com.solrinex.tucsy.TucsyHelpers;
import com.solrinex.tucsy.data.MediaInfoDB;
import com.solrinex.tucsy.data.MediaTrack;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Link to Spotify. Web API calls go to the base address in the setting "spotify_api_url" (default
 * the Spotify Web API) and the token exchange to "spotify_accounts_url" (default Spotify's
 * accounts service). The sign-in (Spotify's auth library, response type CODE) stores
 * spotify_access_code, then spotify_access_token and spotify_refresh_token; MusicFragment clears
 * the three on sign-out. The client id, its secret and the redirect URI come from the manifest
 * meta-data spotify_client_id, spotify_client_secret and spotify_redirect_uri.
 *
 * Tracks are filled the way NowPlayingHelper reads them: title holds the artist name, album the
 * track name, trackId the Spotify id and uri the cover image URL.
 */
public class SpotifyService extends MusicData {
    private static final String TAG = "SpotifyService";
    /**
     * Request code given to openLoginActivity; handleLoginResult ignores results with any other
     * code, so an activity may forward every result to it.
     */
    public static final int LOGIN_REQUEST_CODE = 1337;
    /**
     * Permissions asked for at sign-in: reading and changing playback, reading private playlists,
     * and reading and changing the saved-tracks library used by setTrackSaved and
     * syncStarredTracks.
     */
    private static final String[] SCOPES = {"user-read-playback-state", "user-modify-playback-state",
            "user-read-currently-playing", "playlist-read-private", "user-library-read", "user-library-modify"};

    /**
     * One snapshot of the current track and the upcoming queue. This class never changes a
     * snapshot after publishing it to lastState.
     */
    public static class PlaybackState2 {
        MusicData.Track track;
        /** The upcoming queue. */
        MusicData.Playlist playlist;
    }

    /**
     * Written by a worker thread and read by main-thread polls; volatile makes a new snapshot
     * visible to readers at once. It is set to null when the currently-playing read yields no
     * item, including when that request fails.
     */
    private static volatile PlaybackState2 lastState;
    /**
     * Only the main thread sets this and only the worker clears it, in finally, so polling starts
     * at most one refresh at a time and an error cannot leave it stuck.
     */
    private static volatile boolean refreshing = false;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Paths are joined by plain concatenation and each begins with a slash, so a configured base
     * should not end with one.
     */
    private static String apiUrl(Context context) {
        return prefs(context).getString("spotify_api_url", "https://api.spotify.com");
    }

    private static String accountsUrl(Context context) {
        return prefs(context).getString("spotify_accounts_url", "https://accounts.spotify.com");
    }

    /**
     * Signed in when the code and both tokens are stored, as MusicFragment shows it.
     */
    static boolean isLoggedIn(Context context) {
        // An empty string stands for a missing or cleared value, so all three values must be
        // non-empty.
        SharedPreferences p = prefs(context);
        return !p.getString("spotify_access_token", "").isEmpty()
                && !p.getString("spotify_access_code", "").isEmpty()
                && !p.getString("spotify_refresh_token", "").isEmpty();
    }

    public static void startLogin(Activity activity) {
        // Both values come from the manifest meta-data; if either is missing, sign-in does not
        // start and only an error is logged.
        String clientId = TucsyHelpers.readMetaData(activity, "spotify_client_id");
        String redirectUri = TucsyHelpers.readMetaData(activity, "spotify_redirect_uri");
        if (clientId == null || redirectUri == null) {
            AppLogger.error(activity, TAG, "No Spotify client id or redirect URI in the manifest");
            return;
        }
        // Response type CODE returns an authorization code rather than a token, so the exchange in
        // tokenRequest must run before any Web API call works.
        AuthorizationRequest request = new AuthorizationRequest.Builder(clientId, AuthorizationResponse.Type.CODE, redirectUri)
                .setScopes(SCOPES)
                .build();
        AuthorizationClient.openLoginActivity(activity, LOGIN_REQUEST_CODE, request);
    }

    /**
     * Takes the sign-in result that startLogin's activity receives in onActivityResult: stores the
     * code and exchanges it for the two tokens on a worker thread.
     */
    public static void handleLoginResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) return;
        AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, data);
        // Any other response type, such as ERROR, is logged and leaves the stored values
        // unchanged.
        if (response.getType() != AuthorizationResponse.Type.CODE) {
            AppLogger.warning(context, TAG, "Spotify login failed: " + response.getType() + " " + response.getError());
            return;
        }
        final String code = response.getCode();
        // The application context is captured so the worker thread does not hold the activity.
        final Context app = context.getApplicationContext();
        // isLoggedIn also needs both tokens, so storing the code alone does not complete sign-in.
        prefs(app).edit().putString("spotify_access_code", code).apply();
        new Thread(() -> {
            try {
                String redirectUri = TucsyHelpers.readMetaData(app, "spotify_redirect_uri");
                // The redirect URI is sent again because OAuth 2.0 requires it to match the one in
                // the authorization request. The boolean from storeTokens is not used, so a
                // refused exchange shows only as the warning logged by tokenRequest.
                storeTokens(app, tokenRequest(app, "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
                        + "&redirect_uri=" + URLEncoder.encode(redirectUri == null ? "" : redirectUri, "UTF-8")));
            } catch (Throwable e) {
                AppLogger.error(app, TAG, "Spotify token exchange failed\n" + TucsyHelpers.describeThrowable(e));
            }
        }).start();
    }

    /**
     * Writes both tokens through one editor and apply. A null answer returns false without
     * touching the preferences; an answer without access_token makes getString throw a
     * JSONException to the caller.
     */
    private static boolean storeTokens(Context context, String rspText) throws Exception {
        if (rspText == null) return false;
        JSONObject obj = new JSONObject(rspText);
        SharedPreferences.Editor ed = prefs(context).edit();
        ed.putString("spotify_access_token", obj.getString("access_token"));
        // A refresh answer may leave the refresh token out; the stored one then stays.
        if (obj.has("refresh_token")) ed.putString("spotify_refresh_token", obj.getString("refresh_token"));
        ed.apply();
        return true;
    }

    /**
     * Returns false when no refresh token is stored or the refresh fails, so apiRequest reports
     * the 401 as a failure instead of retrying.
     */
    private static boolean refreshAccessToken(Context context) {
        String refresh = prefs(context).getString("spotify_refresh_token", "");
        if (refresh.isEmpty()) return false;
        try {
            return storeTokens(context, tokenRequest(context, "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refresh, "UTF-8")));
        } catch (Throwable e) {
            AppLogger.error(context, TAG, "Spotify token refresh failed\n" + TucsyHelpers.describeThrowable(e));
            return false;
        }
    }

    /**
     * POSTs a form to the accounts service's /api/token. The client authenticates with its id and
     * secret. Returns the answer, or null on failure.
     */
    private static String tokenRequest(Context context, String form) throws Exception {
        String clientId = TucsyHelpers.readMetaData(context, "spotify_client_id");
        String secret = TucsyHelpers.readMetaData(context, "spotify_client_secret");
        // NO_WRAP keeps the Base64 text on one line, as an HTTP header needs. A missing id or
        // secret is sent as an empty part, so a secret-less setup encodes the id followed by a
        // colon.
        String auth = Base64.encodeToString(((clientId == null ? "" : clientId) + ":" + (secret == null ? "" : secret)).getBytes("UTF-8"), Base64.NO_WRAP);
        HttpURLConnection conn = (HttpURLConnection) new URL(accountsUrl(context) + "/api/token").openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Basic " + auth);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(form.getBytes("UTF-8"));
            os.close();
            // Any status of 300 or more, redirects included, counts as failure, and the caller
            // then receives null.
            if (conn.getResponseCode() >= 300) {
                AppLogger.warning(context, TAG, "Spotify token request answered " + conn.getResponseCode());
                return null;
            }
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Collects every byte before decoding, so a multi-byte UTF-8 character split across two
     * 4096-byte chunks still decodes correctly.
     */
    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) != -1) baos.write(chunk, 0, n);
        is.close();
        return baos.toString("UTF-8");
    }

    /**
     * One Web API call with the stored access token; a 401 refreshes the token once and retries.
     * Returns the answer ("" when it has no body), or null on failure.
     */
    private static String apiRequest(Context context, String method, String path, String body) {
        // At most two passes. The first may refresh the token and continue; the second always
        // returns, so a second 401 is reported as a failure.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(apiUrl(context) + path).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod(method);
                // The token is read again on each pass, so the retry uses the token
                // refreshAccessToken has just stored.
                conn.setRequestProperty("Authorization", "Bearer " + prefs(context).getString("spotify_access_token", ""));
                // Any non-null body, even an empty one, sends a JSON Content-Type and a request
                // body; null sends neither.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                }
                int code = conn.getResponseCode();
                // Only a 401 on the first pass triggers a refresh, and only a successful refresh
                // retries; finally closes this connection before the next pass.
                if (code == 401 && attempt == 0 && refreshAccessToken(context)) continue;
                if (code >= 300) {
                    AppLogger.warning(context, TAG, method + " " + path + " answered " + code);
                    return null;
                }
                // A 204 has no body to read, so it maps to the empty string, which callers treat
                // as success with nothing to parse.
                return code == 204 ? "" : readAll(conn.getInputStream());
            } catch (Throwable e) {
                AppLogger.error(context, TAG, method + " " + path + " failed\n" + TucsyHelpers.describeThrowable(e));
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        // Not reached in practice, since the second pass always returns inside the loop.
        return null;
    }

    /**
     * Returns the url of the first entry in the images array, or null when the object, the array
     * or the url is missing.
     */
    private static String firstImage(JSONObject obj) throws Exception {
        JSONArray images = obj == null ? null : obj.optJSONArray("images");
        if (images == null || images.length() == 0) return null;
        return images.getJSONObject(0).optString("url", null);
    }

    /**
     * Example: an item named Song whose first artist is Band gives title Band, artist Band and
     * album Song. Only the first artist is kept, and with no artists both fields are empty.
     */
    private static Track parseTrack(JSONObject item) throws Exception {
        Track track = new Track();
        JSONArray artists = item.optJSONArray("artists");
        String artist = (artists != null && artists.length() > 0) ? artists.getJSONObject(0).optString("name") : "";
        track.title = artist;
        track.artist = artist;
        track.album = item.optString("name");
        track.trackId = item.optString("id");
        track.uri = firstImage(item.optJSONObject("album"));
        return track;
    }

    /**
     * Polled every second from the main thread by NowPlayingHelper: there the last state is
     * returned and a refresh runs in the background. Elsewhere the state is read at once. The
     * queue is read again only when refreshQueue is set. Null when signed out or nothing plays.
     */
    public static PlaybackState2 getPlaybackState(Context context, boolean refreshQueue) {
        // On the main thread the call never waits on the network. It starts at most one background
        // refresh and returns the previous snapshot, so the caller sees results one poll late.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!refreshing) {
                refreshing = true;
                final Context app = context.getApplicationContext();
                new Thread(() -> {
                    try {
                        fetchPlaybackState(app, refreshQueue);
                    } finally {
                        refreshing = false;
                    }
                }).start();
            }
            // The login check hides a stale snapshot after sign-out, because fetchPlaybackState
            // returns early without clearing lastState.
            return isLoggedIn(context) ? lastState : null;
        }
        return fetchPlaybackState(context, refreshQueue);
    }

    private static PlaybackState2 fetchPlaybackState(Context context, boolean refreshQueue) {
        if (!isLoggedIn(context)) return null;
        try {
            String rspText = apiRequest(context, "GET", "/v1/me/player/currently-playing", null);
            // An empty body (a 204 from apiRequest) or a failed request both give no item, which
            // clears lastState.
            JSONObject item = (rspText == null || rspText.isEmpty()) ? null : new JSONObject(rspText).optJSONObject("item");
            if (item == null) {
                lastState = null;
                return null;
            }
            PlaybackState2 state = new PlaybackState2();
            state.track = parseTrack(item);
            PlaybackState2 previous = lastState;
            // The queue is read when asked for or when there is no earlier snapshot; otherwise the
            // previous queue is reused, saving one request per poll. A failed queue read leaves
            // playlist null, and that null is carried over until the next refreshQueue.
            if (refreshQueue || previous == null) {
                String queueText = apiRequest(context, "GET", "/v1/me/player/queue", null);
                JSONArray queue = (queueText == null || queueText.isEmpty()) ? null : new JSONObject(queueText).optJSONArray("queue");
                if (queue != null) {
                    state.playlist = new Playlist();
                    for (int ix = 0; ix < queue.length(); ix++) {
                        state.playlist.tracks.add(parseTrack(queue.getJSONObject(ix)));
                    }
                }
            } else {
                state.playlist = previous.playlist;
            }
            // Published only after the snapshot is complete, so readers of lastState never see it
            // half-built.
            lastState = state;
            return state;
        } catch (Throwable e) {
            AppLogger.error(context, TAG, "Unable to read the playback state\n" + TucsyHelpers.describeThrowable(e));
            return null;
        }
    }

    /**
     * Fills the shared playlists cache with the user's playlists. Without forceNetwork a loaded
     * cache is kept. Signed out or on failure the cache is left as it was.
     */
    public static void loadPlaylists(Context context, boolean forceNetwork) {
        if (!forceNetwork && playlists != null) return;
        if (!isLoggedIn(context)) return;
        // Only the first page of up to 50 playlists is read; later pages are not fetched.
        String rspText = apiRequest(context, "GET", "/v1/me/playlists?limit=50", null);
        if (rspText == null) return;
        try {
            JSONArray items = new JSONObject(rspText).getJSONArray("items");
            ArrayList<Playlist> result = new ArrayList<>();
            for (int ix = 0; ix < items.length(); ix++) {
                JSONObject obj = items.getJSONObject(ix);
                Playlist playlist = new Playlist();
                playlist.id = obj.optString("id");
                playlist.name = obj.optString("name");
                JSONObject owner = obj.optJSONObject("owner");
                playlist.owner = owner == null ? null : owner.optString("display_name");
                playlist.description = obj.optString("description");
                playlist.isPublic = obj.optBoolean("public");
                JSONObject urls = obj.optJSONObject("external_urls");
                playlist.url = urls == null ? null : urls.optString("spotify");
                playlist.imageUrl = firstImage(obj);
                result.add(playlist);
            }
            // The whole list is replaced in one assignment, so callers that copy the field into a
            // local, as the worker methods here do, iterate either the old list or the new one.
            playlists = result;
        } catch (Throwable e) {
            AppLogger.warning(context, TAG, "Unable to read playlists\n" + TucsyHelpers.describeThrowable(e));
        }
    }

    /**
     * Loads on a worker thread and always calls back, with an empty list when nothing is loaded.
     */
    static void loadPlaylistsAsync(Context context, PlaylistsCallback callBack) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            List<PlaylistSummary> result = new ArrayList<>();
            try {
                loadPlaylists(app, false);
                ArrayList<Playlist> local = playlists;
                if (local != null) {
                    for (Playlist playlist : local) result.add(new PlaylistSummary(playlist));
                }
            } catch (Throwable e) {
                AppLogger.error(app, TAG, TucsyHelpers.describeThrowable(e));
            }
            // Runs on the worker thread, so the callback has to move to the main thread before it
            // touches views.
            callBack.onPlaylists(result);
        }).start();
    }

    /**
     * The best match of a track search, or null.
     */
    static Track searchTrack(Context context, String title, String artist) {
        try {
            // Example: title Song and artist Band give the query track:Song artist:Band, and an
            // empty artist drops the artist filter. A null artist throws here, so the catch below
            // logs it and returns null.
            String query = "track:" + title + (artist.isEmpty() ? "" : " artist:" + artist);
            String rspText = apiRequest(context, "GET", "/v1/search?type=track&limit=1&q=" + URLEncoder.encode(query, "UTF-8"), null);
            if (rspText == null) return null;
            JSONArray items = new JSONObject(rspText).getJSONObject("tracks").getJSONArray("items");
            return items.length() == 0 ? null : parseTrack(items.getJSONObject(0));
        } catch (Throwable e) {
            AppLogger.warning(context, TAG, "Spotify search failed for " + title + "\n" + TucsyHelpers.describeThrowable(e));
            return null;
        }
    }

    /**
     * Starts the user's playlist with that name on a worker thread.
     */
    static void playPlaylist(Context context, String playlistName) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                loadPlaylists(app, false);
                ArrayList<Playlist> local = playlists;
                if (local != null) {
                    for (Playlist playlist : local) {
                        // Names must match exactly, including case; with duplicate names the first
                        // in cached order is played. The answer to the play request is not
                        // checked.
                        if (playlist.name != null && playlist.name.equals(playlistName)) {
                            apiRequest(app, "PUT", "/v1/me/player/play", new JSONObject().put("context_uri", "spotify:playlist:" + playlist.id).toString());
                            return;
                        }
                    }
                }
                AppLogger.warning(app, TAG, "Playlist " + playlistName + " not found");
            } catch (Throwable e) {
                AppLogger.error(app, TAG, TucsyHelpers.describeThrowable(e));
            }
        }).start();
    }

    /**
     * Opens the track in the Spotify app: the searched track when signed in, else Spotify's own
     * search for artist and title. Runs on a worker thread; the context may be the application's.
     */
    public static void openTrackInSpotify(Context context, String title, String artist) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            String uri = null;
            if (isLoggedIn(app)) {
                Track track = searchTrack(app, title, artist);
                // Only a non-empty id yields a track URI; otherwise, or when signed out, the
                // search URI below is used.
                if (track != null && track.trackId != null && !track.trackId.isEmpty()) uri = "spotify:track:" + track.trackId;
            }
            // Example: artist Band and title Song give a search URI with the query Band Song,
            // percent-encoded by Uri.encode.
            if (uri == null) uri = "spotify:search:" + Uri.encode(artist + " " + title);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // NEW_TASK is required because startActivity is called on the application context, not
            // on an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                app.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppLogger.warning(app, TAG, "Spotify is not installed");
            }
        }).start();
    }

    /**
     * Saves a starred track to the user's Spotify library, or removes an unstarred one, when
     * signed in. Runs on the caller's thread.
     */
    static void setTrackSaved(Context context, String trackId, boolean saved) {
        if (!isLoggedIn(context)) return;
        // Example: saved true sends a PUT with an empty JSON body; saved false sends a DELETE with
        // no body. The id is percent-encoded, and the answer is not checked.
        apiRequest(context, saved ? "PUT" : "DELETE", "/v1/me/tracks?ids=" + Uri.encode(trackId), saved ? "" : null);
    }

    /**
     * Saves the starred tracks that have a Spotify id to the user's Spotify library (50 ids a
     * call). Runs on the caller's thread.
     */
    public static void syncStarredTracks(Context context) {
        if (!isLoggedIn(context)) return;
        // Reads the starred rows from the database and then makes network calls, so it must run
        // off the main thread.
        MediaTrack[] starred = MediaInfoDB.getInstance(context).getMusicInfoDao().getStarred();
        if (starred == null) return;
        List<String> ids = new ArrayList<>();
        for (MediaTrack track : starred) {
            // Rows without a Spotify id are skipped, because the library call accepts only ids.
            if (track.spotifyId != null && !track.spotifyId.isEmpty()) ids.add(track.spotifyId);
        }
        // Example: 120 ids make three PUTs, for ids 0-49, 50-99 and 100-119, each joined by commas
        // and sent with an empty JSON body. Answers are not checked, so a failed batch does not
        // stop the rest.
        for (int ix = 0; ix < ids.size(); ix += 50) {
            apiRequest(context, "PUT", "/v1/me/tracks?ids=" + TextUtils.join(",", ids.subList(ix, Math.min(ix + 50, ids.size()))), "");
        }
    }
}
