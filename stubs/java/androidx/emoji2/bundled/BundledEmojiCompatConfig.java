// Stand-in for androidx.emoji2:emoji2-bundled's BundledEmojiCompatConfig (the artifact isn't served
// by Maven Central). Written from its one caller (WebViewTesterActivity): it gives EmojiCompat a
// config that loads at once, so that EmojiCompat.init(...) succeeds and EmojiCompat.get().process(...)
// works. The bundled emoji font isn't available, so its metadata is empty: process() hands the text
// back without emoji spans and the glyphs are drawn by the platform's own emoji font.
package androidx.emoji2.bundled;

import android.content.Context;
import android.graphics.Typeface;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    /**
     * The context goes unused here; the library's config reads its bundled emoji font from the
     * app's assets through it.
     */
    public BundledEmojiCompatConfig(Context context) {
        super(new BundledMetadataLoader());
    }

    private static class BundledMetadataLoader implements EmojiCompat.MetadataRepoLoader {
        @Override
        public void load(EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
            try {
                loaderCallback.onLoaded(MetadataRepo.create(Typeface.DEFAULT));
            } catch (Throwable t) {
                loaderCallback.onFailed(t);
            }
        }
    }
}
