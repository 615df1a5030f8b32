// Stand-in for the Google Play Music client library that media/PlayMusic holds as its player (the
// first commit names it only under an obfuscated name, and no Maven package serves it). Google Play
// Music has been shut down, so this client has no service to reach: it answers with no playlists.
package playmusic;

import java.util.ArrayList;
import java.util.List;

public class PlayMusicClient {
    private List<String> playlists;

    /** The playlists, loaded on the first call and then answered from the cache. */
    public List<String> loadPlaylists() {
        if (playlists == null) {
            return reloadPlaylists();
        }
        return playlists;
    }

    /** Loads the playlists again from the service, which answers with none. */
    public List<String> reloadPlaylists() {
        playlists = new ArrayList<>();
        return playlists;
    }
}
