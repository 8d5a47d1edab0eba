/*
 * Maps integer slots to control-panel commands and forwards click, touch-up and touch-down events
 * to the command in a slot. An event is forwarded only if that command implements the matching
 * interface. An empty slot or a command without that interface is ignored.
 */
package com.syvavio.android.sva2.controlpanel;

import android.util.SparseArray;

public class ControlPanelController {

	private SparseArray<ControlPanelCommand> indexToCommand;
	
	public ControlPanelController() {
		indexToCommand = new SparseArray<ControlPanelCommand>();
	}
	
	public void setCommand(int index, ControlPanelCommand command) {
		// Putting a command at an index already in use replaces the earlier command.
		indexToCommand.put(index, command);
	}
	
	public void click(int index) {
		ControlPanelCommand command = indexToCommand.get(index);
		if (command instanceof ControlPanelCommand.ClickCommand) {
			((ControlPanelCommand.ClickCommand) command).onClick();
		}
	}
	
	public void touchUp(int index) {
		ControlPanelCommand command = indexToCommand.get(index);
		if (command instanceof ControlPanelCommand.TouchUpCommand ) {
			((ControlPanelCommand.TouchUpCommand) command).onTouchUp();
		}
	}
	
	public void touchDown(int index) {
		ControlPanelCommand command = indexToCommand.get(index);
		if (command instanceof ControlPanelCommand.TouchDownCommand ) {
			((ControlPanelCommand.TouchDownCommand) command).onTouchDown();
		}
	}
	
	/**
	 * Only keys 0 to size()-1 are probed, so a TalkCommand is found only at a key in that range.
	 * The last one found is returned, or null if there is none.
	 */
	public TalkCommand getTalkCommand() {
		TalkCommand talkCommand = null;
		for (int i = 0; i < indexToCommand.size(); i++) {
			if (indexToCommand.get(i) instanceof TalkCommand) {
				talkCommand = (TalkCommand) indexToCommand.get(i);
			}
		}
		return talkCommand;
	}
	
}
