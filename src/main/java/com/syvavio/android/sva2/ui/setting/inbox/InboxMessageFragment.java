/*
 * Shows the stored inbox messages as a list in which tapping a row toggles its highlight, and a
 * delete icon stays visible while at least one row is selected. The adapter takes the user's last
 * read time and the message list from the InboxMessageHolder singleton. It draws a message in bold
 * unless that read time is later than the message's time. Deleting gathers the selected rows,
 * removes them through the holder and reloads the list. The fragment adds its InboxManager
 * callback when the view is created and removes it when the view is destroyed; both callback
 * methods are empty.
 */
package com.syvavio.android.sva2.ui.setting.inbox;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavio.android.sva2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InboxMessageFragment extends ListFragment {
    private ImageView deleteButton;


    /**
     * Both methods are empty, so new messages or firmware reported by InboxManager do not refresh
     * this list while it is shown.
     */
    private InboxManager.Callback inboxManagerCallback = new InboxManager.Callback() {
        @Override
        public void onNewMessage() {

        }

        @Override
        public void onNewFirmware() {

        }
    };

    public static InboxMessageFragment newFragment() {
        InboxMessageFragment fragment = new InboxMessageFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox_message, container, false);

        // The same delete icon is passed to the adapter, which owns its visibility and its click
        // listener from then on.
        deleteButton = (ImageView) rootView.findViewById(R.id.delete_button);
        MessageAdapter messageAdapter = new MessageAdapter(deleteButton);
        setListAdapter(messageAdapter);

        // register callback
        InboxManager.getInstance().addCallback(inboxManagerCallback);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // de-register callback
        InboxManager.getInstance().removeCallback(inboxManagerCallback);
    }

    /**
     * messageList and isSelectedList are paired by index: position i in one refers to the same
     * message in the other.
     */
    private class MessageAdapter extends BaseAdapter {
        private List<InboxMessageHolder.SyvavioInboxMessage> messageList;
        private Calendar lastReadTime;
        private List<Boolean> isSelectedList = new ArrayList<Boolean>();

        private ImageView deleteButton;
        private InboxMessageHolder messageHolder;

        private int nSelectedMessages;

        public MessageAdapter(ImageView deleteButton) {
            this.deleteButton = deleteButton;
            this.messageHolder = InboxMessageHolder.getInstance();
            // The read time must be taken before getMessages, because getMessages stamps and saves
            // the current time as the new read time. In the other order every message would
            // compare as already read.
            this.lastReadTime = messageHolder.readUserRecentReadTimeFromDb();
            this.messageList = messageHolder.getMessages();
            // Adds one false entry per loaded message so that every row starts unselected.
            for (int i = messageList.size(); i > 0; i--) {
                isSelectedList.add(false);
            }
            nSelectedMessages = 0;
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's position doubles as its id, so ids are not tied to messageId.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.row_inbox_message, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.message_row);
                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.time_textview);
                viewHolder.dateTextView = (TextView) convertView.findViewById(R.id.date_textview);
                viewHolder.messageTextView = (TextView) convertView.findViewById(R.id.message_textview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The position is stored on the recycled holder so its click listener acts on the row
            // now shown, not the row the view was first made for.
            viewHolder.setPosition(position);

            // The background is set on every bind because a recycled view keeps the colour of
            // whatever row it showed last.
            if (isSelectedList.get(position)) {
                viewHolder.rowLayout.setBackgroundColor(viewHolder.selectedBackgroundColor);
            }
            else {
                viewHolder.rowLayout.setBackgroundColor(viewHolder.backgroundColor);
            }

            String timeString = messageList.get(position).timeString;
            String dateString = messageList.get(position).dateString;


            viewHolder.timeTextView.setText(timeString);
            viewHolder.dateTextView.setText(dateString);
            viewHolder.messageTextView.setText(messageList.get(position).content);

            // Rebuilt from the display strings, which SyvavioInboxMessage formats in the default
            // time zone, so the comparison runs in local time.
            Calendar messageTime = parseCalendar(timeString, dateString);

            // No saved read time means nothing was ever read, so the message is bold. Otherwise it
            // is normal only if the read time is strictly after it; a message stamped at or after
            // the read time stays bold.
            if (lastReadTime == null) {
                viewHolder.messageTextView.setTypeface(null, Typeface.BOLD);
            }
            else if(lastReadTime.after(messageTime)){
                viewHolder.messageTextView.setTypeface(null, Typeface.NORMAL);
            }
            else {
                viewHolder.messageTextView.setTypeface(null, Typeface.BOLD);
            }

            viewHolder.initOnClicks();

            return convertView;
        }

        /**
         * Rebuilds a Calendar from the "yyyy/MM/dd" and "HH:mm:ss" display strings by fixed
         * offsets. For example, "2015/03/07" and "09:05:30" give year 2015, month 3, day 7 and
         * 9:05:30. The day and seconds read to the end of their strings.
         */
        public Calendar parseCalendar(String timeString, String dateString) {

            Calendar messageTime =  Calendar.getInstance();

            // try to parse the date string
            int year = Integer.valueOf(dateString.substring(0, 4));
            int month = Integer.valueOf(dateString.substring(5, 7));
            // Calendar months count from zero, so March (3) is stored as 2.
            month -= 1;
            int day = Integer.valueOf(dateString.substring(8));

            // try to parse the time string
            int hour = Integer.valueOf(timeString.substring(0, 2));
            int min = Integer.valueOf(timeString.substring(3, 5));
            int sec = Integer.valueOf(timeString.substring(6));

            messageTime.set(year, month, day, hour, min, sec);

            return messageTime;
        }

        private class ViewHolder {
            public int position;
            public RelativeLayout rowLayout;
            public TextView timeTextView;
            public TextView dateTextView;
            public TextView messageTextView;
            public int backgroundColor = Color.parseColor("#FFFFFF");
            /**
             * An eight-digit colour string carries alpha first, so selected rows get a translucent
             * tint over the same RGB as the tab's active text colour.
             */
            public int selectedBackgroundColor = Color.parseColor("#6629A8E6");

            public void setPosition(int position) {
                this.position = position;
            }

            /**
             * Runs on every bind and replaces both listeners each time. The row listener reads the
             * position field when it is clicked, so it follows the holder's current row.
             */
            public void initOnClicks() {
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isSelected = isSelectedList.get(position);
                        isSelectedList.set(position, (!isSelected));
                        // Keeps nSelectedMessages equal to the number of true entries: +1 when a
                        // row is selected, -1 when it is cleared.
                        int selectOrNot = isSelected ? (-1) : 1;
                        nSelectedMessages += selectOrNot;
                        // The new colour follows the new state: a row that was unselected becomes
                        // highlighted.
                        int backgroundColor = (!isSelected) ? selectedBackgroundColor : ViewHolder.this.backgroundColor;

                        rowLayout.setBackgroundColor(backgroundColor);
                        if (nSelectedMessages > 0) {
                            deleteButton.setVisibility(View.VISIBLE);
                        } else {
                            deleteButton.setVisibility(View.GONE);
                        }
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InboxMessageHolder messageHolder = InboxMessageHolder.getInstance();
                        List<InboxMessageHolder.SyvavioInboxMessage> deleteList = new ArrayList<InboxMessageHolder.SyvavioInboxMessage>();
                        // Collects every selected message and clears its flag in one pass, so no
                        // row stays marked after the delete.
                        for (int i = 0; i < isSelectedList.size(); i++) {
                            if (isSelectedList.get(i)) {
                                deleteList.add(messageList.get(i));
                                isSelectedList.set(i, false);
                            }
                        }

                        // Reset to zero to match the flags cleared above.
                        nSelectedMessages = 0;
                        // remove the selected messages from DB
                        messageHolder.deleteMessages(deleteList);
                        // Reloading through getMessages also records the current time as the
                        // user's read time.
                        messageList = messageHolder.getMessages();
                        // Redraws the rows so the removed messages disappear from the list.
                        notifyDataSetChanged();
                        deleteButton.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
