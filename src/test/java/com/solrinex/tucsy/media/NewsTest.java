/*
 * Drives news bookmarks end to end. The head unit stars and unstars links through the rig's
 * command channel, and the test watches the news screen's list follow along. It then opens an
 * entry and deletes it from that screen. The activity is built before any command is sent, so its
 * list has to refresh as entries arrive, not only when it is first shown. tearDown closes the rig
 * after every test, including failed ones.
 */
package com.solrinex.tucsy.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.tucsy.NewsActivity;
import com.solrinex.tucsy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Created anew in each test. It stays null only if a test fails before creating it, which
     * tearDown allows for.
     */
    private MusicRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) rig.close();
    }

    @Test
    public void headUnitSavesNewsAndTheNewsScreenOpensAndDeletesThem() throws Exception {
        rig = new MusicRig().headUnit();
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, new Intent(rig.app, NewsActivity.class)).setup().get();

        rig.send("command=set_media_starred;type=news;artist=www.example.com/news/road-works;starred=TRUE;");
        rig.send("command=set_media_starred;type=news;artist=https://example.org/traffic?id=7;starred=TRUE;");
        // Waits rather than asserts, because the saved entries reach the list asynchronously.
        rig.waitFor(() -> MusicRig.titles(activity).size() == 2, "the saved news");
        rig.send("command=set_media_starred;type=news;artist=https://example.org/traffic?id=7;starred=FALSE;");
        // Only the unstarred link goes away. The other link keeps the exact text it was sent with,
        // which has no scheme.
        rig.waitFor(() -> MusicRig.titles(activity).equals(List.of("www.example.com/news/road-works")), "the news to be removed");

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick();
        // Clicking an entry starts a chooser, and the view intent it wraps is stored under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.example.com/news/road-works", view.getDataString());

        // A long press only asks for confirmation; the entry is deleted when the dialog's positive
        // button is clicked.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.waitFor(() -> MusicRig.titles(activity).isEmpty(), "the news to be deleted");
    }
}
