/*
 * Turns a pan, tilt or zoom action into module command text whose last field is the channel. Zoom
 * steps 100 in or out, home is an absolute pt to 0,0, and the moves are relative rpt steps of 100.
 */
package com.syvavio.sat.dm;

public class PtzCommands extends DeviceModuleCommand {
	
	public enum Action {
		ZOOM_IN,
		ZOOM_OUT,
		GO_HOME,
		GO_UP,
		GO_DOWN,
		GO_LEFT,
		GO_RIGHT,
		GO_UPLEFT,
		GO_UPRIGHT,
		GO_DOWNLEFT,
		GO_DOWNRIGHT
	}
	
	private Action action;
	private String channel;
	
	public PtzCommands(Action action, String channel) {
		super(PtzCommands.class);
		this.action = action;
		this.channel = channel;
	}
	
	@Override
	protected String getCommand() {
		String commandStr = "";
		
		switch (action) {
			case ZOOM_IN:
				commandStr = "zoom,100";
				break;
			case ZOOM_OUT:
				commandStr = "zoom,-100";
				break;
			case GO_HOME:
				commandStr = "pt,0,0";
				break;
			case GO_UP:
				// Relative moves give x then y, with positive x to the right and positive y up, so
				// GO_UPLEFT yields rpt,-100,100.
				commandStr = "rpt,0," + 100;
				break;
			case GO_DOWN:
				commandStr = "rpt,0," + (-100);
				break;
			case GO_LEFT:
				commandStr = "rpt," + (-100) + ",0";
				break;
			case GO_RIGHT:
				commandStr = "rpt," + 100 + ",0";
				break;
			case GO_UPLEFT:
				commandStr = "rpt," + (-100) + "," + 100;
				break;
			case GO_UPRIGHT:
				commandStr = "rpt," + 100 + "," + 100;
				break;
			case GO_DOWNLEFT:
				commandStr = "rpt," + (-100) + "," + (-100);
				break;	
			case GO_DOWNRIGHT:
				commandStr = "rpt,"+100 + ","+ (-100);
				break;
		}
		// Appended for every action, so GO_HOME on channel 1 gives pt,0,0,1.
		commandStr += "," + channel;
		return commandStr;
	}
	
}
