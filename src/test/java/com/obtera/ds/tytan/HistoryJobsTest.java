/*
 * Checks the history tab: the record list and its numbering, the details screen with map and
 * route, reloading after a restart, and the list position kept after going back. Setup resets
 * shared state, sets two static history fields, saves the car "Audi" and starts MainActivity.
 * Tests fill the history with onClick_Status commands and processSmsBody replies before opening
 * the tab.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /** Replies of the unit (Parser's frame): status "armed", and a position 52.229676, 21.012229. */
    static final String STATUS = "Status ##05000101F8";
    static final String POSITION = "##0C0308031CF62C01409F05C2";

    MainActivity a;

    @Before
    public void start() {
        TestApp.reset();
        // These statics are set before start, so the list opens from a known state and not from
        // one left by an earlier test.
        History.currentIndex = 0;
        HistoryFragment.restoreScroll = false;
        TestApp.saveCar("Audi");
        a = TestApp.start();
    }

    private ListView openHistory() throws Exception {
        a.findViewById(R.id.tab_history).performClick();
        TestApp.settle();
        ListView list = a.findViewById(R.id.listView);
        return list;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsUpTo50EventsNewestFirst() throws Exception {
        // 50 commands plus one reply make 51 records, yet the adapter holds 50; the newest, the
        // reply, comes first as "1. Message from the unit".
        for (int i = 0; i < 50; i++) a.onClick_Status(null);
        a.processSmsBody(STATUS, 0);
        ListView list = openHistory();

        assertEquals(50, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("1. Message from the unit", text(first, R.id.titleText));
        assertEquals("Audi", text(first, R.id.descriptionText));
        // Dates read as year-month-day, three spaces, then hours:minutes:seconds.
        assertTrue(text(first, R.id.dateText).matches("\\d{4}-\\d\\d-\\d\\d   \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("2. Status", text(list.getChildAt(1), R.id.titleText));

        // a sent command has no details; the reply has, without map and route
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestApp.settle();
        assertNull(a.findViewById(R.id.details_webview));
        list.performItemClick(first, 0, 0);
        TestApp.settle();
        WebView web = a.findViewById(R.id.details_webview);
        assertEquals("Armed", new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT)));
        assertEquals(View.GONE, a.findViewById(R.id.details_map).getVisibility());

        // kept after a restart
        History.items.clear();
        TestApp.start();
        assertEquals(50, History.items.size());
        assertEquals(1000, History.items.get(0).eventId);
    }

    @Test
    public void positionRowOpensDetailsWithMapAndRouteAndBackKeepsThePlace() throws Exception {
        // The position is recorded first and 30 commands after it, so it sits at index 30 with the
        // title "31. Position".
        a.processSmsBody(POSITION, 0);
        for (int i = 0; i < 30; i++) a.onClick_Status(null);
        ListView list = openHistory();
        list.setSelection(30);
        TestApp.settle();
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        // getChildAt counts from the first visible row, so index 30 becomes 30 - first after
        // scrolling.
        View row = list.getChildAt(30 - first);
        assertEquals("31. Position", text(row, R.id.titleText));
        list.performItemClick(row, 30, 30);
        TestApp.settle();

        assertEquals("Position", ((TextView) a.findViewById(R.id.details_content)).getText().toString());
        assertEquals("Audi", ((TextView) a.findViewById(R.id.details_title)).getText().toString());
        WebView web = a.findViewById(R.id.details_webview);
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        assertEquals("52.229676, 21.012229", html);

        a.findViewById(R.id.details_route).performClick();
        Intent route = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route button starts an ACTION_VIEW intent for the maps URL; getNextStartedActivity
        // reads it from the activity shadow.
        assertEquals("https://maps.google.com/?ll=52.229675,21.01223&q=52.229675,21.01223&z=16", route.getDataString());

        a.findViewById(R.id.details_map).performClick();
        TestApp.settle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("MapsFragment2"));
        assertEquals("Audi", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        WebView map = a.findViewById(R.id.footerWebView);
        // The footer map loads its URL asynchronously. The loop polls up to 30 times, 100 ms
        // apart, idling each time, until an https URL has been loaded.
        for (int i = 0; i < 30 && !String.valueOf(shadowOf(map).getLastLoadedUrl()).startsWith("https"); i++) {
            Thread.sleep(100);
            TestApp.idle();
        }
        assertEquals("https://www.google.com/maps/place/52.229675+21.01223", shadowOf(map).getLastLoadedUrl());

        // The first back returns from the map to Details, and the second back returns to the
        // history list.
        a.onBackPressed();
        TestApp.settle();
        assertEquals("Position", ((TextView) a.findViewById(R.id.details_content)).getText().toString());
        DetailsFragment details = (DetailsFragment) a.getSupportFragmentManager().findFragmentById(R.id.mainActivity_container);
        a.onBackPressed();
        TestApp.settle();
        // leaving Details ends its header timer
        assertThrows(IllegalStateException.class, () -> details.refreshTimer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
        list = a.findViewById(R.id.listView);
        // The list reopens at the same first visible row as before Details was opened.
        assertEquals(first, list.getFirstVisiblePosition());
    }
}
