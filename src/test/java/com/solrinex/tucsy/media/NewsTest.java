package com.solrinex.tucsy.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private MusicRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) rig.close();
    }

    private static List<String> titles(NewsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int ix = 0; list.getVisibility() == View.VISIBLE && ix < list.getChildCount(); ix++) {
            titles.add(((TextView) list.getChildAt(ix).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void headUnitSavesNewsAndTheNewsScreenOpensAndDeletesThem() throws Exception {
        rig = new MusicRig().headUnit();
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, new Intent(rig.app, NewsActivity.class)).setup().get();

        rig.send("command=set_media_starred;type=news;artist=www.example.com/news/road-works;starred=TRUE;");
        rig.send("command=set_media_starred;type=news;artist=https://example.org/traffic?id=7;starred=TRUE;");
        rig.waitFor(() -> titles(activity).size() == 2, "the saved news");
        rig.send("command=set_media_starred;type=news;artist=https://example.org/traffic?id=7;starred=FALSE;");
        rig.waitFor(() -> titles(activity).equals(List.of("www.example.com/news/road-works")), "the news to be removed");

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.example.com/news/road-works", view.getDataString());

        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.waitFor(() -> titles(activity).isEmpty(), "the news to be deleted");
    }
}
