/*
 * Tests several small UI and helper parts, each in the smallest setting it needs: a bare Activity
 * from setUp hosts the views, and links are started from it. MarketLinkOpener.store is static, so
 * tearDown restores the default store after every test. Views are put in the activity at a fixed
 * pixel width, and the main looper is idled so they are measured and laid out before asserting.
 * Reflection reads Glide's private decodeFormat field.
 */
package com.dalredor.mp3akustikindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Market links, the column grid, the detaching list, the checkbox preference and Glide's module. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    /**
     * The store links the opener is expected to build for this package, first the market scheme
     * and then the web fallback.
     */
    private static final String MARKET = "market://details?id=com.dalredor.mp3akustikindonesia";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.dalredor.mp3akustikindonesia";

    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Without this reset, the store chosen in one test would carry into the next.
        MarketLinkOpener.store = MarketLinkOpener.STORE_GOOGLE_PLAY;
    }

    @Test
    public void playerMenuOpensTheStorePage() {
        Audioplayer_1614570144_6db262b1e1 player =
                Robolectric.buildActivity(Audioplayer_1614570144_6db262b1e1.class).setup().get();
        // The menu item with id 1 is expected to start the market link of the app.
        shadowOf(player).clickMenuItem(1);
        assertEquals(Uri.parse(MARKET), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void storeLinkFallsBackToTheWebThenToAToast() {
        // With activity checking on, an intent nobody resolves fails to start, so the market link
        // fails and the opener falls back to the web link, which a browser is registered for.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        new Googleplay_1614936211_4484bc78e9().runIntent(activity);
        assertEquals(Uri.parse(WEB), shadowOf(activity).getNextStartedActivity().getData());

        // Once the browser entry is removed, neither link resolves, so the opener ends with a
        // toast.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        new Googleplay_1614936211_4484bc78e9().runIntent(activity);
        assertEquals("Unable to open the store page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonBuildOpensTheAmazonPath() {
        // With the alternate store set, the details path is turned into a link with another
        // scheme.
        MarketLinkOpener.store = MarketLinkOpener.STORE_AMAZON;
        new Googleplay_1614936211_4484bc78e9().runIntent(activity);
        assertEquals(Uri.parse("amzn://apps/android?p=com.dalredor.mp3akustikindonesia"),
                shadowOf(activity).getNextStartedActivity().getData());
        // A path that is not of the details form maps to an empty string.
        assertEquals("", MarketLinkOpener.toAmazonPath("developer?id=someone"));
    }

    /** A list of the given width, in pixels, shown in the activity. */
    private DetachingRecyclerView showList(int width) {
        // The frame gives the list a fixed width, and idling the looper lays it out at that width.
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void columnGridPicksTheSpanNearestTheReferenceWidth() {
        // The reference width is 160 px at the test's density.
        int[][] widthsAndSpans = {{100, 1}, {320, 2}, {1000, 6}};
        // With a 160 px reference width, 320 px gives 2 columns and 1000 px (about 6.25) gives 6;
        // 100 px is less than one column but still gets 1.
        for (int[] widthAndSpan : widthsAndSpans) {
            DetachingRecyclerView list = showList(widthAndSpan[0]);
            ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 1);
            list.setLayoutManager(layout);
            assertEquals(widthAndSpan[1], layout.getSpanCount());
        }

        // A list with no width yet gets its span count once it is laid out.
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 1);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(layout);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Before layout the list has no width, so the span stays at the column count passed to the
        // constructor, 1.
        assertEquals(1, layout.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, layout.getSpanCount());

        // Shown again, it is laid out by the columns asked for, not by the span it had.
        frame.removeView(list);
        // After re-attaching, layout at 1000 px must give 6 again, computed from the columns asked
        // for rather than from the span of 6 it already had.
        frame.addView(list, new FrameLayout.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, layout.getSpanCount());
    }

    @Test
    public void detachedListLetsGoOfItsAdapter() {
        // 300 px is wide enough for all three rows to be laid out.
        DetachingRecyclerView list = showList(300);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Confirms that all three rows were laid out before the list is detached.
        assertEquals(3, list.getChildCount());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent makes it drop its adapter and all its child views.
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }

    private static TextView boundTitle(CheckBoxPreference preference, Activity activity) {
        preference.setTitle("A long title that needs more than one line on a narrow screen");
        // getView inflates and binds the row as a preference screen would, so the title's maxLines
        // is read after binding.
        View row = preference.getView(null, new FrameLayout(activity));
        return row.findViewById(android.R.id.title);
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        assertEquals(1, boundTitle(new CheckBoxPreference(activity), activity).getMaxLines());
        // The plain preference limits its title to 1 line, while the custom one lifts the limit to
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, boundTitle(new CustomCheckboxPreference(activity), activity).getMaxLines());
    }

    @Test
    public void glideFromTheManifestDecodesArgb8888() {
        // Glide.get builds the singleton with the module from the manifest, and the test then
        // reads the decode format that module applied.
        Glide glide = Glide.get(app);
        assertNotNull(glide);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
