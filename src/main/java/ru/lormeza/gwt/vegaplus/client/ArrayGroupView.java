/*
 * Repeating group editor that stacks ArrayItemView rows, held in the inherited widgets list, in a
 * vertical container. A first row is created on construction and kept by delAllElements. Adding or
 * removing rows changes the tracked height and grows or shrinks the enclosing Dialog, capped at
 * 90% of the browser window. getData folds each attribute's per-row values into one
 * brace-delimited, comma-separated string, and setData splits such strings back into rows, adding
 * or removing rows to match.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.HashMap;
import java.util.Set;

import ru.lormeza.gwt.vegaplus.shared.AttributeGroupNode;
import ru.lormeza.gwt.vegaplus.shared.Node;

public class ArrayGroupView extends NodeView {

	private SimpleContainer container;
	
	private VerticalLayoutContainer vlc = new VerticalLayoutContainer();
	
	/**
	 * Pixel height of one row, taken from the first row; used as the step for every resize.
	 */
	private int height = 0;
	
	/**
	 * Walks up from the container to the nearest Dialog and forces a layout. It runs 10 ms after
	 * refreshTime, so the layout happens after the current event has finished adding the row.
	 */
	private final Timer 	timerRefresh = new Timer() {
		@Override
		public void run() {
			Widget widget = container;
			
			while(widget != null && !(widget instanceof Dialog))
				widget = widget.getParent();
			
			if(widget != null) {
				((Dialog)widget).forceLayout();
			}
		}
	};
	
	public ArrayGroupView(NodeView owner, AttributeGroupNode group) {
		super(owner, group);
		
		vlc.setBorders(false);
		
		// height is still 0 here, so the resize inside addElement is skipped for the first row;
		// the real row height is read just below.
		addElement();
		
		height = widgets.get(0).getHeight();
	}

	@Override
	public Widget asWidget() {
		
		// Built once and reused on later calls.
		if(container != null)
			return container;
		
		container = new SimpleContainer();
		container.add(vlc, new MarginData(0));
		
		return container;
	}

	public void addElement() {
		
		// The row reads the owner's row count before it is added, so only the first row gets the +
		// button.
		ArrayItemView item = new ArrayItemView(this, getAttributeGroupNode());
		widgets.add(item);
		vlc.add(item, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		
		resize(height);
		
		refreshTime();
		
		item.init();
		
	}
	
	public void delElement(ArrayItemView item) {
		
		widgets.remove(item);
		// Rebuilt from the remaining rows rather than removing one child, which keeps the
		// container order identical to widgets.
		vlc.clear();
		
		for(NodeView p : widgets)
			vlc.add(p, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		
		resize(-height);
		
	}
	
	public void delAllElements(){
		
		// Keeps the first row and shrinks by one row height per removed row: with 4 rows of height
		// 30 it calls resize(-90).
		if(widgets.size() > 1) {
			
			NodeView base = widgets.get(0);
			
			vlc.clear();
			vlc.add(base, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
			resize(-height * (widgets.size() - 1));
			
			widgets.clear();
			widgets.add(base);
			
		}
		
	}
	
	/**
	 * A zero delta does nothing. Otherwise the new Dialog height is its current bounds plus h,
	 * capped at 90% of the window: with an 800 px client area the cap is 720. addHeight runs even
	 * when no Dialog encloses the container.
	 */
	private void resize(int h) {
		
		if(h != 0) {
			
			Widget widget = container;
			
			while(widget != null && !(widget instanceof Dialog))
				widget = widget.getParent();
			
			if(widget != null) {
				((Dialog)widget).forceLayout();
				
				int newHeight = ((Dialog)widget).getElement().getBounds().getHeight() + h;
				
				if(newHeight > 90 * Window.getClientHeight() / 100)
					newHeight = 90 * Window.getClientHeight() / 100;
				
				((Dialog)widget).setHeight(newHeight);
				((Dialog)widget).center();
			}
			
			addHeight(h);
			
		}
		
	}
	
	@Override
	public HashMap<String, String> getData() {
		
		HashMap<String, String> result = new HashMap<>();
		
		// Keys come from the first row. Each row adds its value quoted, with backslashes and
		// quotes escaped, or the bare token null when missing or empty: rows "a" and "" give
		// {"a",null}.
		for(String attr : widgets.get(0).getData().keySet()) {
			
			String value = "";
			
			for(NodeView p : widgets)
				value += "," + (p.getData().get(attr) != null && !p.getData().get(attr).isEmpty() ? 
						"\"" + p.getData().get(attr).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : "null");
			
			// value is empty only when there are no rows, which yields {""}.
			value = "{" + (!value.isEmpty() ? value.substring(1) : "\"\"") + "}";
			
			result.put(attr, value);
			
		}
		
		return result;
	}

	@Override
	public void setData(HashMap<String, String> data) {
		
		if(data != null) {
			
			int i = 0;
			// cnt starts at 1 so the loop fills at least the first row even when no attribute has
			// data.
			int cnt = 1;
			
			do {
				
				HashMap<String, String> result = new HashMap<>();
				
				for(String attr : widgets.get(0).getData().keySet()) {
					
					if(data.get(attr) != null) {
						// The leading character is dropped and the string is split on the
						// quote-comma-quote separator; the trailing character of the last element
						// is cut off on the next lines.
						String[] values = data.get(attr).replaceAll("(^|,)null(?=,|$)", "$1\"\"").substring(1).split("\",\"");
						
						// Each attribute with data overwrites cnt, so the last such attribute read
						// decides how many rows are filled.
						cnt = values.length;
						
						values[cnt - 1] = values[cnt - 1].substring(0, values[cnt - 1].length() - 1);
						
						result.put(attr, values[i]);
						
						// Companion _ret strings are split the same way after dropping their first
						// and last characters, and the element at the same index goes to the row.
						if(data.containsKey(attr + "_ret") && data.get(attr + "_ret") != null) {
							values = data.get(attr + "_ret").substring(1, data.get(attr + "_ret").length() - 1).split("\",\"");
							result.put(attr + "_ret", values[i]);
						}
						
					} else {
						result.put(attr, null);
					}
					
				}
				
				// Rows are appended on demand when the data holds more elements than there are
				// rows.
				if(i > widgets.size() - 1)
					addElement();
				
				widgets.get(i).setData(result);
				
				i++;
			} while(i < cnt);
			
			// Rows beyond the data are removed from the end.
			while(i < widgets.size()) {
				delElement((ArrayItemView)widgets.get(widgets.size() - 1));
			}
			
		} else {
			
			// Null data shrinks to the first row and clears it.
			delAllElements();
			widgets.get(0).setData(null);
			
		}
		
	}
	
	/**
	 * Finds the row holding attr by walking up its owners, then writes each value into consecutive
	 * rows from there, adding rows as needed. Each row gets the value's code and, under the _ret
	 * key, its name, keyed by the lower-cased attribute code. Row order follows the Set's
	 * iteration order, and nothing is written when attr is not inside one of this group's rows.
	 */
	public void setValues(AttributeView attr, Set<Node> values) {
		
		NodeView item = attr.owner;
		
		while(item != null && !(item instanceof ArrayItemView))
			item = item.owner;
		
		int i = widgets.indexOf(item);
		
		String code = attr.getAttributeNode().code.toLowerCase();
		
		if(i >= 0 ) {
			
			for(Node p : values) {
			
				HashMap<String, String> result = new HashMap<>();
				
				result.put(code, p.code);
				result.put(code + "_ret", p.name);
				
				if(i > widgets.size() - 1)
					addElement();
				
				widgets.get(i).setData(result);
				
				i++;
			}
			
		}
		
	}

	public AttributeGroupNode getAttributeGroupNode() {
		return (AttributeGroupNode) getNode();
	}

	public void refreshTime() {
		// Cancelling first means a burst of additions ends in a single layout pass.
		timerRefresh.cancel();
		timerRefresh.schedule(10);
	}
	
}
