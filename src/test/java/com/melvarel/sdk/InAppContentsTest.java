/*
 * Exercises In App contents end to end against the test platform. Contents are added to the
 * platform, fetched after start, and read back by category and type, newest first, limited by a
 * count and with expired items left out. The tests also check what marking contents as seen and
 * running their links report. The three fragment types are embedded in a host activity to check
 * their cards, buttons, images and pages, including card reuse while scrolling and the full-screen
 * show and close.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class InAppContentsTest extends PlatformTestCase {

    /**
     * The extra text in more is appended inside the JSON object, so it must start with ", ".
     * Creation is now minus age in milliseconds, so a larger age means an older content.
     */
    void addContent(String id, String category, int type, long age, String more) {
        JsonObject content = json("{'id': '" + id + "', 'title': 'Title " + id + "', 'body': 'Body " + id + "', 'type': " + type
                + ", 'category': '" + category + "', 'display-mode': 0" + more + "}");
        content.addProperty("creation", System.currentTimeMillis() - age);
        platform.addContent(content);
    }

    /**
     * Minutely refresh makes start fetch contents and lets a stale fetch time trigger another
     * fetch.
     */
    void startWithContents() {
        SMSettings settings = settings();
        settings.InAppContentRefreshType = SMInAppRefreshType.Minutely;
        startRegistered(settings);
    }

    List<String> ids(List<SMInAppContent> contents) {
        List<String> ids = new ArrayList<>();
        for (SMInAppContent content : contents) {
            ids.add(content.id);
        }
        return ids;
    }

    List<String> html(String category, int count) {
        return ids(SMManager.getInstance().getInAppContents(category, SMContentType.Html, count));
    }

    /**
     * Returns the bitmap of the first Image content in the category, or null when none is listed
     * yet.
     */
    Bitmap image(String category) {
        List<SMInAppContent> images = SMManager.getInstance().getInAppContents(category, SMContentType.Image, 1);
        return images.isEmpty() ? null : images.get(0).image;
    }

    SMNotificationActivity host() {
        return Robolectric.buildActivity(SMNotificationActivity.class).setup().get();
    }

    /**
     * commitNow adds the fragment at once, and running the main looper lets its views fill in
     * before assertions.
     */
    void embed(SMNotificationActivity host, SMInAppContentFragment fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contentsAreFetchedAfterTheFirstSetInfoAndReplacedOnTheForeground() throws Exception {
        addContent("old", "news", 1, 0, "");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The banner's body is the platform's media reference for the 8x8 PNG, and download 1
        // makes the SDK fetch the bitmap.
        platform.addContent(json("{'id': 'banner', 'body': '" + platform.addMedia(png.toByteArray())
                + "', 'type': 3, 'category': 'promo', 'download': 1}"));
        startWithContents();
        await(() -> html("news", 5).size() == 1);
        await(() -> image("promo") != null);

        HashMap<String, Integer> counts = new HashMap<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                counts.putAll((HashMap<String, Integer>) intent.getSerializableExtra("SMDataInAppContents"));
            }
        }, new IntentFilter("SMReceivedInAppContent"));
        StorageManager storage = SMManager.getInstance().getStorageManager();
        // A last fetch 120000 ms (two minutes) ago is older than the minutely refresh, so bringing
        // an activity to the foreground fetches again.
        storage.write("SMInAppContentLastFetch", String.valueOf(System.currentTimeMillis() - 120_000));
        addContent("new", "news", 1, 0, "");
        AtomicReference<HashMap<String, Integer>> observed = new AtomicReference<>();
        ActivityController<SMNotificationActivity> activity = Robolectric.buildActivity(SMNotificationActivity.class).create();
        // The observer is registered between create and start, so it is in place before the resume
        // that triggers the fetch.
        SMManager.getInstance().getObserverManager().observeInAppContents(activity.get(), observed::set);
        activity.start().resume();

        await(() -> observed.get() != null && !counts.isEmpty());
        // News now counts 2, the old content plus the new one; the broadcast reports 1 for promo.
        assertEquals(Integer.valueOf(2), observed.get().get("news"));
        assertEquals(Integer.valueOf(1), counts.get("promo"));
        assertEquals(2, html("news", 5).size());
        assertNotNull(image("promo"));

        // After a restart with default settings, both lists are still served, read back from
        // storage.
        restartApp();
        SMManager.getInstance().start(settings(), app);
        assertEquals(2, html("news", 5).size());
        assertNotNull(image("promo"));
    }

    @Test
    public void listsAreFilteredByTypeAndExpiryNewestFirstAndCounted() throws Exception {
        // Ages of 30, 10 and 20 seconds let the newest-first order be checked independently of
        // insertion order.
        addContent("oldest", "news", 1, 30_000, "");
        addContent("newest", "news", 1, 10_000, "");
        addContent("middle", "news", 1, 20_000, "");
        // The expired content is left out of the list, as are the Url-type "site" and the "sport"
        // content.
        addContent("expired", "news", 1, 0, ", 'expiration': 1000");
        addContent("site", "news", 2, 0, "");
        addContent("other", "sport", 1, 0, "");
        startWithContents();
        await(() -> html("news", -1).size() == 3);

        // A count of -1 returns every match, while 2 keeps only the two newest.
        assertEquals("[newest, middle, oldest]", html("news", -1).toString());
        assertEquals("[newest, middle]", html("news", 2).toString());
        assertEquals("[site]", ids(SMManager.getInstance().getInAppContents("news", SMContentType.Url, 5)).toString());
        AtomicReference<ArrayList<SMInAppContent>> result = new AtomicReference<>();
        // The callback form delivers its list later, so the test waits for it.
        SMManager.getInstance().getInAppContents("sport", SMContentType.Html, 5, result::set);
        await(() -> result.get() != null);
        assertEquals("[other]", ids(result.get()).toString());
    }

    @Test
    public void aContentShownOnceIsSeenOnceAndItsLinksRun() throws Exception {
        addContent("c1", "news", 1, 0, ", 'lnks': [{'id': 'l1', 'label': 'Read', 'action': 4, 'value': 'https://example.com/news'}]");
        startWithContents();
        await(() -> html("news", 5).size() == 1);
        SMInAppContent content = SMManager.getInstance().getInAppContents("news", SMContentType.Html, 1).get(0);

        // Marking the same content seen twice reports PushOpened only once.
        SMManager.getInstance().setInAppContentAsSeen(content);
        SMManager.getInstance().setInAppContentAsSeen(content);
        await(() -> platform.events("PushOpened").size() == 1);
        JsonObject opened = platform.events("PushOpened").get(0);
        assertTrue(opened.get("IsIAC").getAsBoolean());
        assertEquals(0, opened.get("DisplayMode").getAsInt());
        assertEquals("c1", opened.get("PushID").getAsString());
        // OnlyOnce: the content stays listed for the rest of this session only.
        assertEquals(1, html("news", 5).size());

        SMNotificationActivity activity = host();
        installActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news")));
        // Link action 4 opens its URL and reports a click with the link's id as BtnID.
        SMManager.getInstance().executeLinkAction(activity, content.links[0], content);
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        await(() -> platform.events("ClickButton").size() == 1);
        assertEquals("l1", platform.events("ClickButton").get(0).get("BtnID").getAsString());
        // Settling confirms the link click added no second PushOpened.
        settle();
        assertEquals(1, platform.events("PushOpened").size());
    }

    @Test
    public void theHtmlFragmentShowsACardPerContentWithItsLinks() throws Exception {
        addContent("c1", "news", 1, 0, ", 'lnks': [{'id': 'l1', 'label': 'Read', 'action': 0}, {'id': 'l2', 'label': 'Share', 'action': 0}]");
        addContent("c2", "news", 1, 5_000, "");
        startWithContents();
        await(() -> html("news", 5).size() == 2);
        SMNotificationActivity activity = host();

        // Content c1 has age 0, so it is the first card, and its second button carries the second
        // link's label.
        SMInAppContentHtmlFragment fragment = SMInAppContentHtmlFragment.newInstance("news");
        embed(activity, fragment);

        RecyclerView cards = fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view);
        assertEquals(2, cards.getAdapter().getItemCount());
        View first = cards.getLayoutManager().findViewByPosition(0);
        assertEquals("Title c1", ((TextView) first.findViewById(R.id.sm_iac_html_title)).getText().toString());
        Button share = first.findViewById(R.id.sm_iac_html_second_button);
        assertEquals("Share", share.getText().toString());
        share.performClick();
        // By the time the click is reported, the platform has received two PushOpened events.
        await(() -> platform.events("ClickButton").size() == 1 && platform.events("PushOpened").size() == 2);
    }

    @Test
    public void aScrolledCardShowsOnlyTheLinksOfItsOwnContent() throws Exception {
        String two = ", 'lnks': [{'id': 'l1', 'label': 'Watch video', 'action': 0}, {'id': 'l2', 'label': 'Email recipe', 'action': 0}]";
        String one = ", 'lnks': [{'id': 'l3', 'label': 'Shopping list', 'action': 0}]";
        // Link setups repeat every five contents with 2, 1, 0, 0 and 1 buttons. Ages of i seconds
        // put content ci at position i, so the card at position p must show buttons[p % 5].
        String[] links = {two, one, "", "", one};
        int[] buttons = {2, 1, 0, 0, 1};
        for (int i = 0; i < 20; i++) {
            addContent("c" + i, "recipes", 1, i * 1_000, links[i % 5]);
        }
        startWithContents();
        await(() -> html("recipes", 20).size() == 20);
        SMInAppContentHtmlFragment fragment = SMInAppContentHtmlFragment.newInstance("recipes");
        embed(host(), fragment);
        RecyclerView cards = fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view);

        // Forty scrolls of 100 px reuse card views, and each visible card must still show only its
        // own number of buttons.
        for (int step = 0; step < 40; step++) {
            cards.scrollBy(0, 100);
            for (int c = 0; c < cards.getChildCount(); c++) {
                View card = cards.getChildAt(c);
                int shown = (card.findViewById(R.id.sm_iac_html_first_button).getVisibility() == View.VISIBLE ? 1 : 0)
                        + (card.findViewById(R.id.sm_iac_html_second_button).getVisibility() == View.VISIBLE ? 1 : 0);
                assertEquals(buttons[cards.getChildAdapterPosition(card) % 5], shown);
            }
        }
        // The last child at position 19 shows that the scrolling reached the end of the twenty
        // cards.
        assertEquals(19, cards.getChildAdapterPosition(cards.getChildAt(cards.getChildCount() - 1)));
    }

    @Test
    public void aFullScreenFragmentIsShownOnlyWithContentAndRefreshes() throws Exception {
        startWithContents();
        SMNotificationActivity activity = host();

        // With no content yet, the fragment reports none; show on a transaction returns -1, and
        // show on the manager adds nothing under the tag.
        SMInAppContentHtmlFragment empty = SMInAppContentHtmlFragment.newInstance("news", 1);
        assertFalse(empty.hasContent());
        assertEquals(-1, empty.show(activity.getSupportFragmentManager().beginTransaction(), "empty"));
        empty.show(activity.getSupportFragmentManager(), "empty");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("empty"));

        SMInAppContentHtmlFragment embedded = SMInAppContentHtmlFragment.newInstance("news", 1);
        embed(activity, embedded);
        addContent("c1", "news", 1, 0, "");
        StorageManager storage = SMManager.getInstance().getStorageManager();
        // A last fetch time of 1 is long past, so fetchNewContent actually fetches.
        storage.write("SMInAppContentLastFetch", "1");
        SMManager.getInstance().getInAppContentManager().fetchNewContent(app);
        await(() -> html("news", 5).size() == 1);
        // refresh reloads the embedded fragment, which then lists the new content.
        embedded.refresh();
        await(() -> embedded.getContentCount() == 1);
        assertEquals(1, ((RecyclerView) embedded.getView().findViewById(R.id.sm_inappcontent_recycler_view)).getAdapter().getItemCount());

        SMInAppContentHtmlFragment full = SMInAppContentHtmlFragment.newInstance("news", 1);
        full.show(activity.getSupportFragmentManager(), "full");
        shadowOf(Looper.getMainLooper()).idle();
        // The shown fragment has a visible close button, and clicking it removes the fragment.
        View close = full.getView().findViewById(R.id.sm_close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("full"));
    }

    @Test
    public void theImageAndUrlFragmentsShowTheirContent() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        platform.addContent(json("{'id': 'banner', 'body': '" + platform.addMedia(png.toByteArray()) + "', 'type': 3, 'category': 'promo',"
                + " 'download': 1, 'lnks': [{'id': 'l1', 'label': 'Go', 'action': 4, 'value': 'https://example.com/promo'}]}"));
        platform.addContent(json("{'id': 'site', 'body': 'https://example.com/page', 'type': 2, 'category': 'promo'}"));
        startWithContents();
        await(() -> image("promo") != null);
        SMNotificationActivity activity = host();
        installActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/promo")));

        SMInAppContentImageFragment image = SMInAppContentImageFragment.newInstance("promo");
        embed(activity, image);
        ImageView picture = image.getView().findViewById(R.id.sm_inappcontent_image_view);
        assertEquals(View.VISIBLE, picture.getVisibility());
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch on the image runs its link, action 4, which opens the promo URL.
        image.onTouch(picture, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("https://example.com/promo", shadowOf(activity).getNextStartedActivity().getDataString());

        SMInAppContentUrlFragment url = SMInAppContentUrlFragment.newInstance("promo");
        embed(activity, url);
        // The Url fragment loads the content's body as the address of its web view.
        SMWebView web = url.getView().findViewById(R.id.sm_inappcontent_web_view);
        assertEquals("https://example.com/page", shadowOf(web).getLastLoadedUrl());
        // Both fragments being shown leads to two PushOpened events.
        await(() -> platform.events("PushOpened").size() == 2);
    }
}
