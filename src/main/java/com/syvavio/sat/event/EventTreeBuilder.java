/*
 * Indexes one uid's events by timestamp in a three-level Node tree: date "yyyyMMdd", then hour
 * "yyyyMMddHH", then the full time, with an EventWrapper at each leaf. A sorted time-to-Event map
 * is kept beside the tree. Both put methods go through putEvent, which reuses the Event already
 * stored for a time, so a local path and remote data for the same timestamp merge into one object.
 * removeEvent clears the leaf and the map entry and prunes hour and date nodes left empty.
 */
package com.syvavio.sat.event;

import com.syvavio.util.Node;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTreeBuilder
{
	private String uid;
	private Node<String, EventWrapper> eventWrapperNode;
	/**
	 * Sorted by time, so getAllEvents lists events in ascending timestamp order.
	 */
	private Map<String, Event> timeToEvent;

	public EventTreeBuilder(String uid)
	{
		this.uid = uid;
		eventWrapperNode = new Node<String, EventWrapper>(null);
		timeToEvent = new TreeMap<String, Event>();
	}

	public Event putEventWithData(String time, JSONObject obj)
			throws JSONException, ParseException
	{
		Event event = putEvent(time);
		event.setData(obj);
		return event;
	}

	public Event putEventWithLocalPath(String time, String localPath)
	{
		Event event = putEvent(time);
		event.setLocalPath(localPath);
		return event;
	}

	/**
	 * A new leaf carries an empty wrapper. The Event comes from timeToEvent, or is created and
	 * registered there, and is then linked to the wrapper.
	 */
	private Event putEvent(String time)
	{
		EventWrapper eventWrapper = putEventWrapper(time);
		Event event = eventWrapper.getEvent();

		if (event == null)
		{
			event = timeToEvent.get(time);
			if (event == null)
			{
				event = new Event(uid, time);
				timeToEvent.put(time, event);
			}

			eventWrapper.setEvent(event);
		}

		return event;
	}

	public void removeEvent(String time)
	{
		removeEventWrapper(time);
	}

	private EventWrapper putEventWrapper(String time)
	{
		// time must have at least 10 characters. A 14-digit timestamp gives the date from its
		// first 8 characters and the hour key from its first 10.
		String date = time.substring(0, 8);
		String dateHour = time.substring(0, 10);
		Node<String, EventWrapper> eventWrapperNodeBase = eventWrapperNode;
		Node<String, EventWrapper> dateNode = eventWrapperNodeBase.get(date);

		if (dateNode == null)
		{
			dateNode = new Node<String, EventWrapper>(null);
			eventWrapperNodeBase.put(date, dateNode);
		}

		Node<String, EventWrapper> dateHourNode = dateNode.get(dateHour);
		if (dateHourNode == null)
		{
			dateHourNode = new Node<String, EventWrapper>(null);
			dateNode.put(dateHour, dateHourNode);
		}

		Node<String, EventWrapper> timeNode = dateHourNode.get(time);
		if (timeNode == null)
		{
			timeNode = new Node<String, EventWrapper>(new EventWrapper());
			dateHourNode.put(time, timeNode);
		}

		return timeNode.value;
	}

	private void removeEventWrapper(String time)
	{
		String date = time.substring(0, 8);
		String dateHour = time.substring(0, 10);
		Node<String, EventWrapper> dateNode = eventWrapperNode.get(date);
		Node<String, EventWrapper> dateHourNode = dateNode.get(dateHour);
		Node<String, EventWrapper> timeNode = dateHourNode.get(time);

		// Expects the date and hour nodes for time to exist. When the leaf is found, empty hour
		// and date nodes are removed as well, so getDates and the hourly counts no longer show
		// them.
		if (timeNode != null)
		{
			dateHourNode.remove(time);
			if (dateHourNode.getSize() == 0)
			{
				dateNode.remove(dateHour);
				if (dateNode.getSize() == 0)
				{
					eventWrapperNode.remove(date);
				}
			}
			timeToEvent.remove(time);
		}
	}

	public List<Date> getDates()
	{
		List<Date> dates = new ArrayList<Date>();
		for (String dateString : eventWrapperNode.getChildrenKeys())
		{
			// Only year, month and day are set, so each Date keeps the current time of day. MONTH
			// is zero-based in Calendar, hence the minus one.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR,
					Integer.valueOf(dateString.substring(0, 4)));
			calendar.set(Calendar.MONTH,
					Integer.valueOf(dateString.substring(4, 6)) - 1);
			calendar.set(Calendar.DATE,
					Integer.valueOf(dateString.substring(6, 8)));

			dates.add(calendar.getTime());
		}

		return dates;
	}

	public List<Event> getEvents(String dateHour)
	{
		List<Event> events = new ArrayList<Event>();
		Node<String, EventWrapper> dateHourNode = eventWrapperNode
				.fuzzyGet(dateHour);
		if (dateHourNode != null)
		{
			Collection<EventWrapper> eventWrappers = dateHourNode
					.getChildrenValues();
			Event event;
			for (EventWrapper eventWrapper : eventWrappers)
			{
				// Wrappers without a linked Event are skipped.
				event = eventWrapper.getEvent();
				if (event != null)
				{
					events.add(event);
				}
			}
		}
		return events;
	}

	public Node<String, EventWrapper> getEventNode(String dateHour)
	{
		return eventWrapperNode.fuzzyGet(dateHour);
	}

	public List<Event> getAllEvents()
	{
		// Returns a new list, so callers can remove events while iterating over it.
		List<Event> events = new ArrayList<Event>();
		for (Map.Entry<String, Event> entry : timeToEvent.entrySet())
		{
			events.add(entry.getValue());
		}
		return events;
	}
}
