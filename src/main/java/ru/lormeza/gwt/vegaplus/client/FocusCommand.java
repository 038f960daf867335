/*
 * Command that, when executed, gives keyboard focus to the control of the given AttributeView.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.Command;

class FocusCommand implements Command {
	
	final AttributeView view;
	
	FocusCommand(AttributeView view) {
		
		this.view = view;
		
	}
	
	public void execute() {
		view.getControl().focus();
	}
	
}
