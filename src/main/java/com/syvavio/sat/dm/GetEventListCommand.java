package com.syvavio.sat.dm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GetEventListCommand extends DeviceModuleCommand {
	/**
	 * One per command: SimpleDateFormat is not thread safe, and each command runs on its own thread.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	
	private String endDateTime;
	private int limit;

	public GetEventListCommand(String endDateTime, int limit) {
		super(GetEventListCommand.class);
		this.endDateTime = endDateTime;
		this.limit = limit;
	}

	@Override
	protected String getCommand() {
		// Queries from the start of the end date's month, e.g. end 20240315123000 gives start
		// 20240301000000; end must be at least 6 characters.
		String end = (endDateTime == null) ? dateFormat.format(Calendar.getInstance().getTime()) : endDateTime;
		String start = end.substring(0, 6);
		start += "01000000";
		return String.format(Locale.US, "recording,%s,%s,%d", start, end, limit);
	}
	
}
