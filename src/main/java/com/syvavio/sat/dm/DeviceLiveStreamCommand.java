/*
 * Builds comma-separated live stream commands for the device module socket from an action and
 * stream details. Start sends only the address, booking and start-now send seven values in a fixed
 * order, and stop, status and check send no arguments.
 */
package com.syvavio.sat.dm;

public class DeviceLiveStreamCommand extends DeviceModuleCommand {

	public enum LiveStreamAction {
		STREAM_START,
		STREAM_STOP,
		STREAM_STATUS,
		STREAM_BOOKING,
		STREAM_CHECK_BOOKING,
		START_NOW
	}
	
	private LiveStreamAction liveStreamAction;
	private String streamAddress;
	private String startTime;
	private String endTime;
	private String shareYoutubeUrl;
	private String email;
	private String broadcastId;
	private String streamId;
	
	public DeviceLiveStreamCommand(LiveStreamAction la, 
			String streamAddress, 
			String startTime,
			String endTime, 
			String shareYoutubeUrl, 
			String email,
			String broadcastId,
			String streamId) {
		super(DeviceLiveStreamCommand.class);
		this.liveStreamAction = la;
		this.streamAddress = streamAddress;
		this.startTime = startTime;
		// End times of five characters or fewer are sent as the literal text null, so "12:30"
		// becomes null while a longer date-time string is kept as is.
		if (endTime.length() <= 5) {
			this.endTime = "null";
		} else {
			this.endTime = endTime;
		}				
		this.shareYoutubeUrl = shareYoutubeUrl;
		this.email = email;
		this.broadcastId = broadcastId;
		this.streamId = streamId;
	}

	@Override
	protected String getCommand() {
		String commandStr = "";		
		// Values are appended with no escaping, so a comma inside any value would shift the
		// positions of the fields after it.
		switch (liveStreamAction) {
			case STREAM_START:
				commandStr = "livestream,start";
				commandStr += "," + streamAddress;
				break;
			case STREAM_STOP:
				commandStr = "livestream,stop";		
				break;		
			case STREAM_STATUS:
				commandStr = "livestream,status";		
				break;			
			case STREAM_BOOKING:
				// Booking and START_NOW use the same field order and differ only in the verb, for
				// example livestream,book,addr,start,null,url,mail,bid,sid.
				commandStr = "livestream,book";		
				commandStr += "," + streamAddress;	
				commandStr += "," + startTime;
				commandStr += "," + endTime;
				commandStr += "," + shareYoutubeUrl;
				commandStr += "," + email;
				commandStr += "," + broadcastId;
				commandStr += "," + streamId;
				break;
			case STREAM_CHECK_BOOKING:
				commandStr = "livestream,check";		
				break;
			case START_NOW:
				commandStr = "livestream,start_now";
				commandStr += "," + streamAddress;	
				commandStr += "," + startTime;
				commandStr += "," + endTime;
				commandStr += "," + shareYoutubeUrl;
				commandStr += "," + email;
				commandStr += "," + broadcastId;
				commandStr += "," + streamId;
				break;
		}
		return commandStr;
	}
}
