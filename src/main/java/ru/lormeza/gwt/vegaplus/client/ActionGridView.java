/*
 * Wraps an action node and runs it only while enabled. execute builds a ReportView when the node's
 * type is "report" and a plain ActionView otherwise, and that view becomes the widget this class
 * returns. setEnabled keeps the registered buttons and menu items in step with the enabled flag.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.button.SplitButton;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.lormeza.gwt.vegaplus.shared.ActionNode;
import ru.lormeza.gwt.vegaplus.shared.Node;
import ru.lormeza.gwt.vegaplus.shared.ReportNode;

public class ActionGridView extends NodeView {
	
	private ActionView action;
	
	private boolean enabled;
	
	private final List<SplitButton> buttons = new ArrayList<SplitButton>();
	private final List<MenuItem>	menuitems = new ArrayList<MenuItem>();

	public ActionGridView(NodeView owner, Node node) {
		super(owner, node);
		
		action = null;
		enabled = false;
	}

	@Override
	public Widget asWidget() {
		// Null until execute has run at least once with the flag set.
		return action != null ? action.asWidget() : null;
	}
	
	public void execute() {
		
		if(enabled) {
			
			// A null type falls through to ActionView. A "report" node is cast to ReportNode, so
			// it must actually be one or the cast throws ClassCastException.
			if(((ActionNode)getNode()).type != null && ((ActionNode)getNode()).type.equals("report")) {
				action = new ReportView(this, (ReportNode)getNode());
				action.execute();
				
			} else {
				action = new ActionView(this, (ActionNode)getNode());
				action.execute();
				
			}
			
		}
		
	}
	
	@Override
	public void setNode(Node node) {
		super.setNode(node);
	}
	
	public ReportNode getReportNode() {
		return (ReportNode)getNode();
	}

	public ActionNode getActionNode() {
		return (ActionNode)getNode();
	}
	
	public void addButton(SplitButton button) {
		buttons.add(button);
	}
	
	public void addMenuitem(MenuItem menuitem) {
		menuitems.add(menuitem);
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Only controls already registered are updated; a button or menu item added later keeps its
	 * own state until the next call.
	 */
	public void setEnabled(boolean enabled) {
		
		this.enabled = enabled;
		
		for(SplitButton button : buttons)
			button.setEnabled(enabled);
			
		for(MenuItem menuitem : menuitems)
			menuitem.setEnabled(enabled);
			
	}
	
}
