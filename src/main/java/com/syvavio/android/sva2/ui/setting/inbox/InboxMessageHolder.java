/*
 * Keeps inbox messages in a singleton, with the messages stored in SQLite through dbData and each
 * user's last read time stored in application preferences. getMessages reloads the list from the
 * database and stamps the current time as read. updateInboxMessagesFromServer fetches messages
 * newer than the stored read time on a new thread, saves them, records when they arrived and tells
 * InboxManager. hasUnreadMessages compares the in-memory read and received times. messageList,
 * recentReceivedTime and recentReadTime are written both from that worker thread and from callers'
 * threads.
 */
package com.syvavio.android.sva2.ui.setting.inbox;

import com.syvavio.android.sva2.MainApplication;
import com.syvavio.android.sva2.app.ApplicationPreferences;
import com.syvavio.android.sva2.util.SqliteData;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxMessageHolder {

    /**
     * The time fields are set once at construction; the two strings are local-time renderings of
     * time that the list parses back.
     */
    public static class SyvavioInboxMessage {
        public String messageId;
        public String ownerName;
        public String timeString;
        public String dateString;
        public String content;
        public Calendar time;
        public boolean isRead;

        public SyvavioInboxMessage(String messageId, String ownerName, Calendar time, String content) {
            this.messageId = messageId;
            this.ownerName = ownerName;
            this.time = time;
            this.content = content;
            // Messages always start unread; isRead is not changed anywhere in this class.
            this.isRead = false;

            // The display strings below are formatted in the device's default zone.
            this.time.setTimeZone(TimeZone.getDefault());
            parseCalendarToTimeString();
        }

        public SyvavioInboxMessage(String messageId, String ownerName, String time, String content) {
            // expected string: yyyymmddhhmmss
            if (time.length() == 14) {
                this.messageId = messageId;
                this.ownerName = ownerName;
                this.time = parseTimeStringToCalendar(time);
                this.content = content;
                this.isRead = false;

                this.time.setTimeZone(TimeZone.getDefault());
                parseCalendarToTimeString();
            }
        }

        private void parseCalendarToTimeString() {
            // SimpleDateFormat uses the default zone, so 9:05:30 local time on 7 March 2015 gives
            // "09:05:30" and "2015/03/07".
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

            this.timeString = timeFormat.format(this.time.getTime());
            this.dateString = dateFormat.format(this.time.getTime());
        }

        /**
         * Splits a fixed-width "yyyyMMddHHmmss" string by offsets. For example, "20150307090530"
         * gives 2015, month 3 (stored as 2), day 7, 09:05:30, all read in the default zone.
         */
        private Calendar parseTimeStringToCalendar(String timeText) {
            Calendar time = Calendar.getInstance();

            // try to parse the string
            int year = Integer.valueOf(timeText.substring(0, 4));
            int month = Integer.valueOf(timeText.substring(4, 6));
            month -= 1;
            int day = Integer.valueOf(timeText.substring(6, 8));
            int hour = Integer.valueOf(timeText.substring(8, 10));
            int min = Integer.valueOf(timeText.substring(10, 12));
            int sec = Integer.valueOf(timeText.substring(12));

            time.set(year, month, day, hour, min, sec);

            return time;
        }
    }

    private static InboxMessageHolder instance = null;
    private List<SyvavioInboxMessage> messageList;

    private Calendar recentReceivedTime;
    private Calendar recentReadTime;

    private SqliteData dbData = MainApplication.sqliteController;

    private InboxMessageHolder() {
        this.messageList = new ArrayList<SyvavioInboxMessage>();
        this.readUserRecentReadTimeFromDb();
    }

    public static InboxMessageHolder getInstance() {
        // Lock on the class object so that only one instance is created when several threads call
        // this at once.
        synchronized(InboxMessageHolder.class) {
            if (instance == null) {
                instance = new InboxMessageHolder();
            }
        }
        return instance;
    }

    /**
     * Reading the list counts as reading the inbox: the current time becomes the read time and is
     * saved before the list is returned.
     */
    public List<SyvavioInboxMessage> getMessages() {
        this.recentReadTime = Calendar.getInstance();
        messageList = dbData.getInboxMessages();
        this.saveUserRecentReadTimeToDb();
        return messageList;
    }

    public void deleteMessages(List<SyvavioInboxMessage> list){
        dbData.deleteInboxMessages(list);
    }

    /**
     * Unread when a message arrived after the last read. It is also unread when messages arrived
     * but nothing was ever read. With no received time, the answer is false.
     */
    public boolean hasUnreadMessages() {
        boolean ret = false;
        if (recentReadTime != null) {
            if (recentReceivedTime != null) {
                if (recentReadTime.before(recentReceivedTime)) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        } else {
            if (recentReceivedTime != null) {
                ret = true;
            }
        }
        return  ret;
    }

    public void updateInboxMessagesFromServer() {
        Thread updateInboxMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SatWebClient satWebClient = SatWebClient.getInstance();
                // Zero is passed when there is no read time; otherwise the last read time in
                // milliseconds. It is the current user's, read again: this holder outlives a
                // logout, and the account before's later read time would skip this one's messages.
                long time = 0;

                Calendar readTime = readUserRecentReadTimeFromDb();
                if (readTime != null) {
                    time = readTime.getTimeInMillis();
                }

                JSONArray inbox = satWebClient.getInboxMessages(time);
                // A null or empty reply returns early, leaving the stored messages and times
                // unchanged.
                if (inbox == null) {
                    return;
                }
                if (inbox.length() == 0) {
                    return;
                }

                List<SyvavioInboxMessage> list = new ArrayList<SyvavioInboxMessage>();
                for (int i = 0; i < inbox.length(); ++i) {
                    // A malformed entry is skipped on its own; the rest of the batch is still
                    // kept.
                    try {
                        JSONObject jsonMessage = inbox.getJSONObject(i);

                        Calendar timeStamp = Calendar.getInstance();
                        // "time_stamp" comes in seconds and is multiplied by 1000 for Calendar;
                        // 1425719130 becomes 1425719130000 ms.
                        timeStamp.setTimeInMillis(Long.valueOf(jsonMessage.getString("time_stamp")) * 1000);

                        SyvavioInboxMessage message = new SyvavioInboxMessage(
                                jsonMessage.getString("id"),
                                jsonMessage.getString("owner_name"),
                                timeStamp,
                                jsonMessage.getString("message"));

                        list.add(message);

                    } catch (JSONException e) {

                    }
                }

                if (list.size() > 0) {
                    // The received time is when this fetch finished, not any message's own
                    // timestamp, so it always falls after the read time stamped just before.
                    recentReceivedTime = Calendar.getInstance();

                    // add the new messages to the DB
                    dbData.addInboxMessages(list);

                    // Reloaded from the database so the list holds the stored messages, not just
                    // this batch.
                    messageList = dbData.getInboxMessages();
                    InboxManager inboxManager = InboxManager.getInstance();
                    inboxManager.receivedNewMessage();
                }
            }
        });
        updateInboxMessageThread.start();
    }

    public Calendar readUserRecentReadTimeFromDb() {
        // User
        String user = SatManager.getInstance().getUsername();
        ApplicationPreferences pref = ApplicationPreferences.getDefault();
        // A stored zero is treated as "never read" and gives null instead of the epoch.
        long time = pref.getInboxMessageReadTime(user);

        Calendar rt = Calendar.getInstance();
        if (time != 0) {
            rt.setTimeInMillis(time);
            rt.setTimeZone(TimeZone.getDefault());
        } else {
            rt = null;
        }

        // Overwrites the in-memory read time as a side effect, so hasUnreadMessages reflects the
        // user now logged in.
        this.recentReadTime = rt;
        return this.recentReadTime;
    }

    private void saveUserRecentReadTimeToDb() {
        // User
        String user = SatManager.getInstance().getUsername();
        ApplicationPreferences pref = ApplicationPreferences.getDefault();
        Calendar calendar;
        // If nothing was read yet, the current time is saved.
        if (recentReadTime == null) {
            calendar = Calendar.getInstance();
        } else {
            calendar = recentReadTime;
        }
        // Changing the zone does not change the instant; getTimeInMillis is epoch milliseconds
        // either way. It does change the zone of the recentReadTime object itself when that one is
        // saved.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        long time = calendar.getTimeInMillis();
        pref.setInboxMessageReadTime(user, time);
    }
}
