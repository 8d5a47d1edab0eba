/*
 * Loads one device's event list from several sources on background threads and passes each batch
 * to a single EventLoaderListener. Local events come from a recursive scan of a per-device folder
 * under EventManager's event directory, keyed by the 14-digit timestamp in each file name.
 * loadEventsAt always runs that scan. It then either fetches iSAT events and recordings from
 * SatWebClient, or pages device events through a DeviceClient command and lists Google Drive
 * recordings for the requested month. Every batch is sent as a timestamp-keyed map plus the
 * sorted, distinct "yyyyMM" months from getEventMonths. deviceLoadTime, googleDriveLoadTime and
 * isGoogleLoading are shared across threads by the runnables and their callbacks.
 */
package com.syvavio.sat.event;

import com.syvavio.google.GoogleDriveClient;
import com.syvavio.sat.SatDevice;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatManagerJni;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.dm.DeviceClient;
import com.syvavio.sat.dm.DeviceCommand;
import com.syvavio.sat.dm.GetEventListCommand;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLoader
{
	private static final Logger logger = LoggerFactory
			.getLogger(EventLoader.class);
	private static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.US);
	/**
	 * Matches fourteen digits, a dot and an extension. Group 1 is the timestamp that both the
	 * local scan and the Google Drive listing use as the event key.
	 */
	private static final Pattern EVENT_FILENAME_PATTERN = Pattern
			.compile("(\\d{14})\\.\\w+");

	public interface EventLoaderListener
	{
		public void deviceEventLoadFail(String uid, String errorMsg,
				int errorCode);

		public void googleEventLoadFail(String uid, String errorMsg,
				int errorCode);

		/**
		 * Local batches map a timestamp to a file path, and remote batches map a timestamp to the
		 * source JSON. eventMonth holds the distinct six-character prefixes of the keys in
		 * ascending order.
		 */
		public void localEventListUpdated(String uid, List<String> eventMonth,
				Map<String, String> eventList);

		// eventList:
		// Key -> timestamp , Value -> event data
		public void remoteEventListUpdated(String uid, List<String> eventMonth,
				Map<String, JSONObject> eventList);
	}

	private DeviceClient deviceClient;

	/**
	 * This is the start timestamp, in yyyyMMddHHmmss form, for the next device page. It is cleared
	 * after each request so the callback can refill it.
	 */
	private String deviceLoadTime = "";
	private String googleDriveLoadTime = "";
	/**
	 * True while a Google Drive listing runs. A further LoadGoogleDriveEvents run during that time
	 * stops the listing instead of starting a second one.
	 */
	private boolean isGoogleLoading = false;

	private String uid;
	private EventLoader.EventLoaderListener loaderListener;

	public EventLoader(String uid, EventLoader.EventLoaderListener listener)
	{
		this.uid = uid;
		this.loaderListener = listener;
	}

	private Runnable LoadLocalEvent = new Runnable()
	{
		@Override
		public void run()
		{
			logger.info("Load local events");
			SatManager satManager = SatManager.getInstance();
			SatDevice device = satManager.getSatDevice(uid);
			// The folder is named by the device's MAC address, or by the uid when SatManager does
			// not know the device.
			String macAddress = device != null ? device.macAddress : uid;
			File eventDir = EventManager.getInstance().getEventDir();
			File eventUidDir = new File(eventDir, macAddress);
			Map<String, String> eventList = new HashMap<String, String>();
			// A missing folder yields an empty map, and the listener is still called with empty
			// months.
			searchLocalEvents(eventList, eventUidDir);
			loaderListener.localEventListUpdated(uid,
					getEventMonths(eventList.keySet()), eventList);
		}
	};

	public void loadLocalEvent()
	{
		new Thread(LoadLocalEvent).start();
	}

	private Runnable LoadDeviceEvents = new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing is requested when no DeviceClient can be found for the uid. The start time
			// and the limit of 100 go into the command, and the reply arrives in
			// getEventListCallback.
			if (getDeviceClient() != null)
			{
				logger.info("Load device events at {} limit {}", deviceLoadTime,
						100);
				DeviceCommand command = new GetEventListCommand(deviceLoadTime,
						100);
				command.setCommandCallback(getEventListCallback);
				deviceClient.invoke(command);
				// Clearing here lets the callback store the last date of the reply as the next
				// start time.
				deviceLoadTime = "";
			}
		}
	};

	private DeviceClient.CommandCallback getEventListCallback = new DeviceClient.CommandCallback()
	{
		// This flag is kept across callbacks, so once a page has set it, it stays true for later
		// replies.
		boolean needContinue = false;

		public void onExecuteFinished(String tag, Object arg)
		{
			// The reply is a JSON array of event objects, each keyed by its "date" field. A later
			// entry with the same date replaces the earlier one.
			String response = (String) arg;
			Map<String, JSONObject> eventList = new HashMap<String, JSONObject>();
			String lastFileTimeString = "";
			String time;
			boolean islooping = false;

			// eventCount is set before the loop, so a parse failure partway through still lets the
			// paging test below run with the last date read. In that case the listener receives
			// nothing.
			int eventCount = 0;

			try
			{
				JSONArray eventObjects = new JSONArray(response);
				eventCount = eventObjects.length();
				JSONObject eventObject;
				for (int i = 0; i < eventCount; i++)
				{
					eventObject = eventObjects.getJSONObject(i);
					time = eventObject.getString("date");

					eventList.put(time, eventObject);

					// Two equal dates in a row mark the reply as looping, which stops paging.
					if (lastFileTimeString.equals(time))
					{
						islooping = true;
					} else
					{
						lastFileTimeString = time;
					}
				}

				loaderListener.remoteEventListUpdated(uid,
						getEventMonths(eventList.keySet()), eventList);
			} catch (JSONException e)
			{
				// Ignore parse error
			}
			// For example, a reply with the distinct dates T1, T2 and T3 leaves lastFileTimeString
			// at T3. Because deviceLoadTime was cleared, it becomes T3, and a new thread requests
			// the page starting at T3. An empty array or a repeated date starts no further page.
			if (lastFileTimeString != ""
					&& eventCount != 0
					&& !islooping)
			{
				if (deviceLoadTime.equals(""))
				{
					deviceLoadTime = lastFileTimeString;
				}
				needContinue = true;
			}

			logger.debug("Get {} device events, continue: {}", eventCount,
					needContinue);

			if (needContinue && !deviceLoadTime.equals(""))
			{
				new Thread(LoadDeviceEvents).start();
			}
		}

		public void onErrorOccurred(String tag, String errMsg, int errCode)
		{
			// The device error code is dropped and the fixed code ERROR_CODE_GET_DEVICE_EVENT_LIST_FAIL
			// is reported instead.
			loaderListener.deviceEventLoadFail(uid, errMsg, SatManagerJni.ERROR_CODE_GET_DEVICE_EVENT_LIST_FAIL);
		}
	};

	private Runnable LoadGoogleDriveEvents = new Runnable()
	{
		@Override
		public void run()
		{
			GoogleDriveClient googleDriveClient = GoogleDriveClient
					.getInstance();

			if (googleDriveClient != null)
			{
				// A second run during a listing stops it. onGetListStop then clears the flag and
				// runs this again, so the listing restarts with the current googleDriveLoadTime.
				if (isGoogleLoading)
				{
					googleDriveClient.stopGetFileList();
					return;
				}

				logger.info("Load Google events at {}", googleDriveLoadTime);

				isGoogleLoading = true;
				// googleDriveLoadTime is in yyyyMMddHHmmss form, so characters 0-4 give the year
				// and 4-6 the month. Only that month's recordings are requested.
				String year = googleDriveLoadTime.substring(0, 4);
				String month = googleDriveLoadTime.substring(4, 6);
				googleDriveClient.getFileList(googleDriveEventGetListCallback,
						GoogleDriveClient.GoogleDriveSearchType.SAT_RECORDINGS,
						uid, year, month);
			}
		};
	};

	private SatManagerJni.GoogleDriveGetListCallback googleDriveEventGetListCallback = new SatManagerJni.GoogleDriveGetListCallback()
	{
		// fileList is a comma-separated list of file names. Each call's matches go to the listener
		// as a separate batch.
		public void onNewListGet(String fileList)
		{
			Map<String, JSONObject> eventList = new HashMap<String, JSONObject>();
			String[] filenames = fileList.split(",");

			try
			{
				logger.debug("Get {} Google events", filenames.length);
				for (int i = 0; i < filenames.length; i++)
				{
					Matcher matcher = EVENT_FILENAME_PATTERN
							.matcher(filenames[i]);
					// find accepts the timestamp anywhere in the name, and names without one are
					// dropped. The whole name is stored as googleDriveUrl.
					if (matcher.find())
					{
						String time = matcher.group(1);
						JSONObject eventObject = new JSONObject();
						eventObject.put("googleDriveUrl", filenames[i]);
						eventList.put(time, eventObject);
					}
				}
			} catch (JSONException e)
			{
				// Ignore
			}

			loaderListener.remoteEventListUpdated(uid,
					getEventMonths(eventList.keySet()), eventList);
		};

		public void onGetListStop()
		{
			isGoogleLoading = false;
			new Thread(LoadGoogleDriveEvents).start();
		};

		public void onGetListDone()
		{
			isGoogleLoading = false;
		};

		public void onGetListEncounteredError(String errMsg, int errorCode)
		{
			loaderListener.googleEventLoadFail(uid, errMsg, errorCode);
		};
	};

	private Runnable LoadISatEvents = new Runnable()
	{
		@Override
		public void run()
		{
			logger.info("Load iSAT events");
			SatWebClient satWebClient = SatWebClient.getInstance();
			// A null result only logs a warning. Otherwise each event is keyed by its "date"
			// field.
			JSONArray eventObjects = satWebClient.getIsatEventList(uid);
			if (eventObjects != null)
			{
				logger.debug("Get {} iSAT events", eventObjects.length());

				Map<String, JSONObject> eventList = new HashMap<String, JSONObject>();
				try
				{

					int eventCount = eventObjects.length();
					for (int i = 0; i < eventCount; i++)
					{
						JSONObject eventObject = eventObjects.getJSONObject(i);
						String time = eventObject.getString("date");
						eventList.put(time, eventObject);
					}
					// The listener is called after the loop inside the try, so one malformed entry
					// drops the whole batch.
					loaderListener.remoteEventListUpdated(uid,
							getEventMonths(eventList.keySet()), eventList);
				} catch (JSONException e)
				{
					// Ignore parse error
				}
			} else
			{
				logger.warn("Failed to load iSAT events");
			}
		}
	};

	private Runnable LoadISatRecordings = new Runnable()
	{
		@Override
		public void run()
		{
			logger.info("Load iSAT recordings");
			SatWebClient satWebClient = SatWebClient.getInstance();
			JSONArray recordingObjects = satWebClient
					.getIsatRecordingList(uid);
			if (recordingObjects == null)
			{
				logger.warn("Failed to load iSAT recordings");
			} else
			{
				logger.debug("Get {} iSAT recordings", recordingObjects.length());
				Map<String, JSONObject> recordingList = new HashMap<String, JSONObject>();
				try
				{
					int nRecordings = recordingObjects.length();
					for (int i = 0; i < nRecordings; i++)
					{
						JSONObject recordingObject = recordingObjects
								.getJSONObject(i);
						// Recordings are keyed by their "start" field rather than "date".
						String time = recordingObject.getString("start");
						recordingList.put(time, recordingObject);
					}

					loaderListener.remoteEventListUpdated(uid,
							getEventMonths(recordingList.keySet()),
							recordingList);
				} catch (JSONException e)
				{
					// Ignore parse error
				}
			}
		}
	};

	/**
	 * The local scan always starts. With iSAT on, iSAT events load, plus recordings when that
	 * option is set. Otherwise newTime becomes the start for both device paging and the Google
	 * Drive month, and both loads start.
	 */
	public void loadEventsAt(Date newTime)
	{
		new Thread(LoadLocalEvent).start();

		SatManager satManager = SatManager.getInstance();
		if (satManager.isUseISat())
		{
			new Thread(LoadISatEvents).start();

			if (satManager.isLoadRecordings())
			{
				new Thread(LoadISatRecordings).start();
			}
		} else
		{
			String newTimeString = EVENT_DATE_FORMAT.format(newTime);
			deviceLoadTime = newTimeString;
			googleDriveLoadTime = newTimeString;

			new Thread(LoadDeviceEvents).start();
			new Thread(LoadGoogleDriveEvents).start();
		}
	}

	/**
	 * Resolves the client lazily and caches it once the device is known. Returns null while
	 * SatManager has no device for the uid.
	 */
	private DeviceClient getDeviceClient()
	{
		if (deviceClient == null)
		{
			SatManager satManager = SatManager.getInstance();
			SatDevice device = satManager.getSatDevice(uid);
			if (device != null)
			{
				deviceClient = device.getDeviceClient();
			}
		}

		return deviceClient;
	}

	/**
	 * Recurses into subfolders and returns quietly when listFiles gives null. A matching file is
	 * keyed by the first 14 characters of its name, which equal the matched digits only when the
	 * name starts with them. A later file with the same key replaces the earlier path.
	 */
	private void searchLocalEvents(Map<String, String> eventList, File dir)
	{
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];

				if (file.isDirectory())
				{
					searchLocalEvents(eventList, file);
				} else
				{
					String filename = file.getName();
					Matcher matcher = EVENT_FILENAME_PATTERN.matcher(filename);
					if (matcher.find())
					{
						String time = filename.substring(0, 14);
						String localPath = file.getPath();
						eventList.put(time, localPath);
					}
				}
			}
		}
	}

	/**
	 * Keys are taken in sorted order and cut to their month "yyyyMM", so equal adjacent months
	 * collapse and each month is returned once.
	 */
	private List<String> getEventMonths(Set<String> keys)
	{
		List<String> months = new ArrayList<String>();

		String lastMonth = "";

		for (String key : new TreeSet<String>(keys))
		{
			// StringUtils.left returns a key shorter than six characters whole, so such a key
			// becomes its own month entry.
			String month = StringUtils.left(key, 6);
			if (!lastMonth.equals(month))
			{
				months.add(month);
				lastMonth = month;
			}
		}

		return months;
	}
}
