/*
 * Base for commands run by DeviceClient: callers set the tag and callback with chainable setters,
 * invoke attaches the client, and execute sends the request along with the tag and callback.
 */
package com.syvavio.sat.dm;

public abstract class DeviceCommand {

	protected String name;
	protected String tag;
	protected DeviceClient deviceClient;
	protected DeviceClient.CommandCallback commandCallback;
	
	protected DeviceCommand(String name) {
		this.name = name;
	}
	
	public DeviceCommand setTag(String tag) {
		this.tag = tag;
		return this;
	}
	
	public DeviceCommand setCommandCallback(DeviceClient.CommandCallback cb) {
		commandCallback = cb;
		return this;
	}
	
	void setDeviceClient(DeviceClient dev) {
		deviceClient = dev;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	abstract void execute();
}
