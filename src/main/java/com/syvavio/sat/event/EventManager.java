/*
 * Holds one process-wide store that keeps one EventTreeBuilder per uid and fills it from
 * EventLoader callbacks. loadEvents and initLocalEvent start loaders that share one internal
 * listener. Each local or remote batch is merged into the uid's builder, which is created on the
 * first batch, and eventLoadFinish then goes to the registered EventListener with that batch's
 * months. Query methods read the builder's date, hour and time tree. The delete methods drop tree
 * entries only for events that report nothing left to show.
 */
package com.syvavio.sat.event;

import com.syvavio.util.Node;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventManager
{
	private final static Logger logger = LoggerFactory
			.getLogger(EventManager.class);

	public enum EventSourceType
	{
		DEVICE, GOOGLE
	}

	public interface EventListener
	{
		public void eventLoadFinish(String uid, List<String> months);

		public void eventLoadFail(String uid, EventSourceType sourceType,
				int errcode);
	}

	private static EventManager eventManager;
	private File eventDir;
	/**
	 * The listener is held weakly, so it must be kept alive elsewhere or callbacks stop reaching
	 * it.
	 */
	private WeakReference<EventManager.EventListener> eventListenerRef;
	/**
	 * Called from EventLoader worker threads, one at a time.
	 */
	private EventLoader.EventLoaderListener loaderListener = new EventLoader.EventLoaderListener()
	{
		@Override
		public synchronized void localEventListUpdated(String uid, List<String> months,
				Map<String, String> eventList)
		{
			// Both update methods lock this listener object, so two batches never merge into a
			// builder at the same moment.
			EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
			if (eventTreeBuilder == null)
			{
				eventTreeBuilder = new EventTreeBuilder(uid);
				uidToEventTreeBuilder.put(uid, eventTreeBuilder);
			}

			for (Map.Entry<String, String> entry : eventList.entrySet())
			{
				// Null or empty keys are skipped because the builder slices each key into its date
				// and hour parts.
				if (entry.getKey() != null && !entry.getKey().equals(""))
				{
					eventTreeBuilder.putEventWithLocalPath(entry.getKey(),
							entry.getValue());
				}
			}

			EventListener listener = getEventListener();
			if (listener != null)
			{
				// The months passed on are those of this batch only, not every month held for the
				// uid.
				listener.eventLoadFinish(uid, months);
			}
		}

		@Override
		public synchronized void remoteEventListUpdated(String uid, List<String> months,
				Map<String, JSONObject> eventList)
		{

			EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
			if (eventTreeBuilder == null)
			{
				eventTreeBuilder = new EventTreeBuilder(uid);
				uidToEventTreeBuilder.put(uid, eventTreeBuilder);
			}

			for (Map.Entry<String, JSONObject> entry : eventList.entrySet())
			{
				// A bad entry is skipped on its own, and the rest of the batch still merges.
				try
				{
					if (entry.getKey() != null && !entry.getKey().equals(""))
					{
						eventTreeBuilder.putEventWithData(entry.getKey(),
								entry.getValue());
					}
				} catch (JSONException e)
				{
					// Ignore JSON error
				} catch (ParseException e)
				{
					// Ignore ParseException
				}
			}

			EventListener listener = getEventListener();
			if (listener != null)
			{
				listener.eventLoadFinish(uid, months);
			}
		}

		// Only the source and the error code are passed on; the message is dropped.
		@Override
		public void deviceEventLoadFail(String uid, String errorMsg,
				int errorCode)
		{
			EventListener listener = getEventListener();
			if (listener != null)
			{
				listener.eventLoadFail(uid, EventSourceType.DEVICE, errorCode);
			}
		}

		public void googleEventLoadFail(String uid, String errorMsg,
				int errorCode)
		{
			EventListener listener = getEventListener();
			if (listener != null)
			{
				listener.eventLoadFail(uid, EventSourceType.GOOGLE, errorCode);
			}
		}
	};
	private Map<String, EventTreeBuilder> uidToEventTreeBuilder;

	public static EventManager getInstance()
	{
		synchronized (EventManager.class)
		{
			if (eventManager == null)
			{
				eventManager = new EventManager();
			}
		}
		return eventManager;
	}

	private EventManager()
	{
		// loader threads put builders while the UI thread reads and deletes
		this.uidToEventTreeBuilder = Collections
				.synchronizedMap(new HashMap<String, EventTreeBuilder>());
	}

	public void setEventDir(File dir)
	{
		this.eventDir = dir;
	}

	public File getEventDir()
	{
		return eventDir;
	}

	// load all local events of the uid
	public void initLocalEvent(String uid)
	{
		EventLoader eventLoader = new EventLoader(uid, loaderListener);
		eventLoader.loadLocalEvent();
	}

	// delete all events of the uid
	public void deleteTargetUidEventTree(String targetUid)
	{
		List<String> toBeRemove = new ArrayList<String>();
		EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder
				.get(targetUid);
		if (eventTreeBuilder == null)
		{
			return;
		}
		List<Event> events = eventTreeBuilder.getAllEvents();
		for (Event event : events)
		{
			String eventTime = event.getTime();
			String eventUrl = event.getUrl();
			String eventGoogleUrl = event.getGoogleDriveUrl();
			event.delete();
			// URLs are read before delete. Events with neither a url nor a Google Drive url leave
			// the tree, and the others stay listed. getAllEvents returns a fresh list, so removing
			// entries inside this loop is allowed.
			if (eventUrl == null && eventGoogleUrl == null)
			{
				eventTreeBuilder.removeEvent(eventTime);
			}
		}
	}


	/**
	 * Each call builds a new EventLoader for the uid and starts its threads. It returns true
	 * without waiting for any result.
	 */
	public boolean loadEvents(String uid, Calendar loadTime)
	{
		Map<String, EventLoader> uidToEventLoaderMap = new HashMap<String, EventLoader>();
		EventLoader eventLoader;
		if (uidToEventLoaderMap.containsKey(uid))
		{
			eventLoader = uidToEventLoaderMap.get(uid);
		} else
		{
			eventLoader = new EventLoader(uid, loaderListener);
		}

		eventLoader.loadEventsAt(loadTime.getTime());
		return true;
	}

	public List<Date> getDatesContainEvent(String uid)
	{
		// Returns null, not an empty list, when the uid has no builder yet.
		List<Date> dates = null;
		EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
		if (eventTreeBuilder != null)
		{
			dates = eventTreeBuilder.getDates();
		}
		return dates;
	}

	// get event count for each hour
	public int[] countEventsAtEachHour(String uid, String date)
	{
		int[] hourlyEventsCount = new int[24];
		EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
		Node<String, EventWrapper> dateNode;
		if (eventTreeBuilder != null)
		{
			dateNode = eventTreeBuilder.getEventNode(date);
			if (dateNode != null)
			{
				for (int i = 0; i < 24; ++i)
				{
					// Each hour key is the date plus a two-digit hour; for example, hour 7 gives
					// date + "07", matching the builder's yyyyMMddHH nodes. All 24 counts stay 0
					// for an unknown uid or date.
					String key = String.format(Locale.US, "%s%02d", date, i);
					Node<String, EventWrapper> dateHourNode = dateNode.get(key);
					if (dateHourNode != null)
					{
						hourlyEventsCount[i] = dateHourNode.getChildrenKeys()
								.size();
					} else
					{
						hourlyEventsCount[i] = 0;
					}
				}
			}
		}
		return hourlyEventsCount;
	}

	public List<Event> getEvents(String uid, String dateHour)
	{
		List<Event> events = Collections.emptyList();
		EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
		if (eventTreeBuilder != null)
		{
			events = eventTreeBuilder.getEvents(dateHour);
		}

		return events;
	}

	public List<Event> getDateEvents(String uid, String date)
	{
		int[] dateTotalEvents = countEventsAtEachHour(uid, date);
		List<Event> events = new ArrayList<Event>();
		EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
		String dateHour;
		List<Event> hourEvents;
		int eventNumber;

		// Hours with a zero count are skipped. Because an unknown uid yields all zeros, the null
		// builder is then never used.
		for (int hourindex = 0; hourindex < dateTotalEvents.length; hourindex++)
		{
			if (dateTotalEvents[hourindex] != 0)
			{
				if (hourindex < 10)
				{
					dateHour = date + "0" + String.valueOf(hourindex);
				} else
				{
					dateHour = date + String.valueOf(hourindex);
				}
				hourEvents = eventTreeBuilder.getEvents(dateHour);
				for (eventNumber = 0; eventNumber < hourEvents.size(); eventNumber++)
				{
					events.add(hourEvents.get(eventNumber));
				}
				// This clears only the list that getEvents built for this call; the tree is
				// untouched.
				hourEvents.clear();
			}
		}

		return events;
	}

	public boolean deleteEvent(Event event)
	{
		boolean isSuccess;
		isSuccess = event.delete();
		if (isSuccess)
		{
			// The tree entry is removed only when delete succeeded and the event's status is NONE
			// afterwards. A builder for the event's uid is expected to exist.
			if (event.getEventStatus() == Event.EventStatus.NONE)
			{
				uidToEventTreeBuilder.get(event.getUid()).removeEvent(
						event.getTime());
			}
		}
		return isSuccess;
	}

	public void setEventListener(EventListener listener)
	{
		eventListenerRef = new WeakReference<EventListener>(listener);
	}

	public EventListener getEventListener()
	{
		return (eventListenerRef != null) ? eventListenerRef.get() : null;
	}
}
