/*
 * Builds an HTTP command that switches the device display mode by putting the chosen mode's string
 * into the cmd parameter of a fixed CGI path.
 */
package com.syvavio.sat.dm;

public class ChangeDisplayModeCommand extends DeviceHttpRequest {

	public enum DisplayMode {
		BROAD("broad"), DOUBLE("double"), TRIPLE("triple");
		public final String mode;

		private DisplayMode(String displayMode) {
			this.mode = displayMode;
		}
	}
	private DisplayMode displayMode;
	public ChangeDisplayModeCommand(DisplayMode dm) {
		super(ChangeDisplayModeCommand.class);
		this.displayMode = dm;
	}
	@Override
	protected String getUrlPath() {
		// For example, TRIPLE gives a path ending in cmd=triple.
		return "/cgi-bin/viewer/fe.cgi?action=display_mode&cmd=" + displayMode.mode;
	}


}
