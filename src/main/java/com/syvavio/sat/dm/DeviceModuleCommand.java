/*
 * Socket command whose execute sends getCommand's text through the bound client. The public
 * constructor sends a fixed string such as status, while subclasses build the text in getCommand.
 */
package com.syvavio.sat.dm;

public class DeviceModuleCommand extends DeviceCommand {
	
	public static final String DM_COMMAND_STATUS = "status";
	
	protected String command;

	public DeviceModuleCommand(String command) {
		this(DeviceModuleCommand.class);
		this.command = command;
	}
	
	DeviceModuleCommand(Class<?> cls) {
		super(cls.getName());
	}

	@Override
	void execute() {
		deviceClient.sendDeviceModuleCommand(getCommand(), tag, commandCallback);
	}
	
	protected String getCommand() {
		return command;
	}
}
