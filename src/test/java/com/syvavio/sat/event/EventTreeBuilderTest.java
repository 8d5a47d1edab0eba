/*
 * Checks that EventTreeBuilder groups timestamp-keyed events by day and by hour, merges remote
 * data into an event already given a local path, and drops a day once its only event is removed.
 */
package com.syvavio.sat.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.syvavio.android.sva2.app.StorageCenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTreeBuilderTest {

    @Test
    public void eventsAreGroupedByDayAndHourAndEmptyNodesPruned() throws Exception {
        EventManager.getInstance().setEventDir(StorageCenter.getDefault().EVENT_DIR);
        EventTreeBuilder tree = new EventTreeBuilder("cam1");
        Event local = tree.putEventWithLocalPath("20261201101500", "/tmp/a.avi");
        tree.putEventWithData("20261201104500", new JSONObject().put("url", "/e/2"));
        tree.putEventWithData("20261202090000", new JSONObject().put("url", "/e/3"));

        assertEquals(2, tree.getDates().size());
        // Both 20261201 keys start with 2026120110 (the day plus hour 10), so that hour holds 2
        // events, while the third key falls under 2026120209.
        assertEquals(2, tree.getEvents("2026120110").size());
        assertEquals(1, tree.getEvents("2026120209").size());

        // the remote data of a clip already on disk fills the same event, which stays downloaded
        assertSame(local, tree.putEventWithData("20261201101500", new JSONObject().put("url", "/e/1")));
        assertEquals(Event.EventStatus.DOWNLOAD_COMPLETE, local.getEventStatus());

        // Day 20261202 loses its only event, so one date remains and the events number 3 - 1 = 2.
        tree.removeEvent("20261202090000");
        assertEquals(1, tree.getDates().size());
        assertEquals(2, tree.getAllEvents().size());
    }
}
