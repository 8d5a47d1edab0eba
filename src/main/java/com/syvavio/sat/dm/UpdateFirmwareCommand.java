/*
 * Sends update,version,url over the device module socket, with both values inserted as given, so a
 * null value prints as null.
 */
package com.syvavio.sat.dm;

import java.util.Locale;

public class UpdateFirmwareCommand extends DeviceModuleCommand {
	
	private String version;
	private String url;

	public UpdateFirmwareCommand(String version, String url) {
		super(UpdateFirmwareCommand.class);
		this.version = version;
		this.url = url;
	}

	@Override
	protected String getCommand() {
        return String.format(Locale.US, "update,%s,%s", version, url);
    }
}
