/*
 * Maps an SD action to its module command text, either sd,status or sd,format. Neither carries
 * arguments, and the line terminator is added when the command is sent.
 */
package com.syvavio.sat.dm;

public class DeviceSDFunctionCommand extends DeviceModuleCommand {
	
	public enum SDAction {
		SD_STATUS,
		SD_FORMAT
	}
	
	private SDAction sdAction;
	
	public DeviceSDFunctionCommand(SDAction sdAc) {
		super(DeviceSDFunctionCommand.class);
		this.sdAction = sdAc;
	}

	@Override
	protected String getCommand() {
		String commandStr = "";
		
		switch (sdAction) {	
			case SD_STATUS:
				commandStr = "sd,status";		
										
				break;
			case SD_FORMAT:
				commandStr = "sd,format";		
				
				break;
			
		}
		
		return commandStr;
	}
}
