/*
 * Exercises full-page capture and emoji rendering. On create, the layout's WebView is swapped for
 * a ThumbnailWebView, which loads the URL stored under last_web_screenshot. When the page
 * finishes, the view is stretched to the page's full height and snapshotted into a bitmap, and an
 * ImageView showing that bitmap replaces it on screen. Four buttons toggle wide viewport or
 * overview mode or step text zoom, then show the live view again and reload, which triggers a new
 * capture. The emoji button parses an asset list, groups the glyphs by category and draws one
 * category into a grid bitmap, which is also saved as a JPEG.
 */
package com.solrinex.tucsy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.emoji2.bundled.BundledEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test screen that loads a page in a ThumbnailWebView, captures it into a bitmap and shows the
 * bitmap in an ImageView. It also draws an emoji grid.
 */
public class WebViewTesterActivity extends AppCompatActivity {
    ThumbnailWebView webView;
    ImageView screenshotView;
    /**
     * The last full height measured in onPageFinished. It sizes both the capture bitmap and the
     * temporary layout height.
     */
    int contentHeight = 0;
    Bitmap screenshot = null;

    /**
     * One drawable emoji. glyph is the processed character, codes is written into the generated
     * table after "0x", and name is the part of the JSON name before the first ": ".
     */
    class Emoji
    {
        String glyph;
        String codes;
        String name;
        Emoji(String _glyph, String _codes, String _name)
        {
            glyph = _glyph;
            codes = _codes;
            name = _name;
        }
    }

    /**
     * Keyed by base name. Because this map lives on the activity, a second tap of the emoji button
     * finds every name already present and adds nothing, so the category lists are not duplicated.
     */
    Map<String, String> emojiGlyphsByName = new HashMap<>();
    Map<String, List<Emoji>> emojisByCategory = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_web_view_tester);
        {

            // Makes the WebView draw the whole document instead of only the visible part, which
            // the full-height snapshot relies on.
            WebView.enableSlowWholeDocumentDraw();
            // The inflated WebView is replaced by a ThumbnailWebView at the same child index with
            // the same layout params, so it keeps its place in the layout.
            WebView oldWebView = findViewById(R.id.webView);
            ViewGroup oldParent = (ViewGroup) oldWebView.getParent();
            int oldWebViewIndex = oldParent.indexOfChild(oldWebView);
            ViewGroup.LayoutParams layoutParams = oldWebView.getLayoutParams();
            // Kept so the original height can be restored after each capture, because the same
            // LayoutParams object is changed in place below.
            final int layoutHeight = layoutParams.height;
            oldWebView.setVisibility(View.GONE);
            screenshotView = findViewById(R.id.fakeView);
            webView = new ThumbnailWebView(this);
            webView.setLayoutParams(layoutParams);
            oldParent.removeView(oldWebView);
            oldParent.addView(webView, oldWebViewIndex);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The bitmap is a fixed 800 pixels wide and as tall as the measured content.
                    // The view is grown to that height first so that the snapshot covers the whole
                    // page.
                    contentHeight = webView.getFullContentHeight();
                    Log.i("WebViewTester", "Measured height: " + contentHeight);
                    screenshot = Bitmap.createBitmap(800,contentHeight, Bitmap.Config.ARGB_8888);
                    layoutParams.height = contentHeight;
                    webView.setLayoutParams(layoutParams);
                    // The callback runs after the capture. It hides the live view, shows the
                    // bitmap instead, and sets the layout height back to layoutHeight so the next
                    // load starts from the original size.
                    webView.takeSnapshot(screenshot, () -> {
                        webView.setVisibility(View.GONE);
                        screenshotView.setImageBitmap(screenshot);
                        screenshotView.setVisibility(View.VISIBLE);
                        webView.takeSnapshot(null,null);
                        layoutParams.height = layoutHeight;
                        webView.setLayoutParams(layoutParams);
                    });
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }
            });
            String lastWebUrl = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_web_screenshot", "https://www.tgcom24.mediaset.it/politica/la-casta-della-camera-gli-idraulici-stipendi-fino-a-154mila-euro-montecitorio-costa-come-l-europarlamento-di-strasburgo_3188667-201902a.shtml");
            webView.loadUrl(lastWebUrl);
        }

        // Each button makes the live WebView visible again before reloading, because
        // onPageFinished hides it again after the new capture.
        findViewById(R.id.wvb_wide).setOnClickListener(view -> {
            webView.setVisibility(View.VISIBLE);
            screenshotView.setVisibility(View.GONE);
            webView.getSettings().setUseWideViewPort(!webView.getSettings().getUseWideViewPort());
            webView.reload();
        });
        findViewById(R.id.wvb_overview).setOnClickListener(view -> {
            webView.setVisibility(View.VISIBLE);
            screenshotView.setVisibility(View.GONE);
            webView.getSettings().setLoadWithOverviewMode(!webView.getSettings().getLoadWithOverviewMode());
            webView.reload();
        });
        findViewById(R.id.wvb_zoom_less).setOnClickListener(view -> {
            webView.setVisibility(View.VISIBLE);
            screenshotView.setVisibility(View.GONE);
            // Text zoom changes by 10 per tap, for example from 100 to 90. No lower or upper bound
            // is applied here.
            webView.getSettings().setTextZoom(webView.getSettings().getTextZoom() - 10);
            webView.reload();
        });
        findViewById(R.id.wvb_zoom_more).setOnClickListener(view -> {
            webView.setVisibility(View.VISIBLE);
            screenshotView.setVisibility(View.GONE);
            webView.getSettings().setTextZoom(webView.getSettings().getTextZoom() + 10);
            webView.reload();
        });

        // Set up before the emoji button can be tapped, because its handler calls
        // EmojiCompat.get().
        EmojiCompat.init(new BundledEmojiCompatConfig(this));

        // Emoticon support test
        findViewById(R.id.wvb_test_emoji).setOnClickListener(view -> {
            String emojiJson = TucsyHelpers.readAssetJson(this, "emoji.json");
            try {
                JSONArray array = new JSONArray(emojiJson);
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject each = array.getJSONObject(i);
                    String name = each.getString("name");
                    // Only the text before the first ": " is used as the key, so a name "A: B" is
                    // stored as "A", and later entries with the same base name are skipped.
                    String[] sName = name.split(": ");
                    String category = each.getString("category");

                    // Cut unicode version
                    int unicodeVerIdx = category.indexOf(" (");
                    // A category such as "X (Y)" becomes "X", so all variants of one category
                    // share a single list.
                    if (unicodeVerIdx >= 0) {
                        category = category.substring(0, unicodeVerIdx);
                    }

                    // Add category if needed
                    if (!emojisByCategory.containsKey(category)) {
                        Log.d("WebViewTester", "New category: " + category);
                        emojisByCategory.put(category, new ArrayList<>());
                    }

                    // Add emoji if needed
                    if (!emojiGlyphsByName.containsKey(sName[0])) {
                        // Only the first emoji for each base name is processed, added and logged.
                        String glyph = EmojiCompat.get().process(each.getString("char")).toString();
                        emojiGlyphsByName.put(sName[0],glyph);
                        emojisByCategory.get(category).add(new Emoji(
                            glyph,
                            each.getString("codes"),
                            sName[0]));

                        Log.d("WebViewTester", name + ": " + EmojiCompat.get().process(each.getString("char")).toString());
                    }
                }

                // Each cell is 32 by 32 pixels with 10 cells per row. The text size of 25.6 is 0.8
                // of a cell.
                int emojiSizeX = 32;
                int emojiSizeY = 32;
                int emojiRowC = 10;

                TextPaint tp = new TextPaint();
                tp.setStyle(Paint.Style.FILL);
                tp.setColor(0xffffffff);
                tp.setAntiAlias(true);
                tp.setTextSize(25.6f);


                StringBuilder cppHeader = new StringBuilder();

                cppHeader.append("int iEmojiSizeX=").append(emojiSizeX).append(";\n");
                cppHeader.append("int iEmojiSizeY=").append(emojiSizeY).append(";\n\n");
                // Each drawn emoji appends one entry of the form { 0x<codes> ,<column>, <row> },
                // //<name> to this text.
                cppHeader.append("SEmoji emoji_map[]={");

                {
                    final String sCategory = "Smileys & Emotion";
                    // If this category is absent, emojis is null and the size call throws; the
                    // catch at the end logs it and nothing is drawn.
                    List<Emoji> emojis = emojisByCategory.get(sCategory);
                    int emojiCount = emojis.size();
                    // The width is 10 cells, and the row count rounds up. For example, 45 emojis
                    // give 4 full rows plus 1 partial row, so the bitmap is 320 by 160.
                    Bitmap b = Bitmap.createBitmap(emojiRowC * emojiSizeX, emojiSizeY * (emojiCount / emojiRowC + (emojiCount % emojiRowC > 0 ? 1 : 0)), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    for (int index = 0; index < emojiCount; index++) {
                        int itemIndex = index % emojiRowC;
                        int row = index / emojiRowC;
                        Emoji emoji = emojis.get(index);
                        // ascent is negative, so subtracting it puts the baseline that far below
                        // the top of the cell, and the glyph starts inside its row rather than
                        // above it.
                        c.drawText(emoji.glyph, itemIndex * emojiSizeX, row * emojiSizeY - tp.ascent(), tp);
                        cppHeader.append("\t{ 0x").append(emoji.codes).append(" ,")
                                .append(itemIndex).append(", ").append(row).append(" }, //").append(emoji.name).append("\n");
                    }

                    // Save to disk
                    String tempPath = getFilesDir().getPath() + "/1.jpg";
                    File destination = new File(tempPath);
                    FileOutputStream fos = new FileOutputStream(destination);
                    b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.close();

                    // The grid is shown in the same ImageView used for page captures.
                    screenshotView.setImageBitmap(b);
                }

            } catch (Throwable ex) {
                // Any failure, from JSON parsing to writing the file, ends the test here with a
                // log entry.
                Log.e("WebViewTester", "Emoji test failed", ex);
            }

        });
    }
}
