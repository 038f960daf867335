/*
 * Base class for a tree of views in which each view knows its owner (the parent) and its child
 * views in widgets. Lookups and focus/active calls travel up the owner chain until some subclass
 * answers them. Refreshes, init, data collection and height calculations travel down through
 * widgets recursively. Per-table GridRecordDto configs are shared by all views of a form through
 * one map keyed by table name, held by the nearest top-level FormView. Record selection flows from
 * setRecordId through refreshTablesOnForm into refreshTables, which reloads child tables whose
 * parent record changed.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.ui.IsWidget;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.lormeza.gwt.vegaplus.shared.AttributeItemNode;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.GridRecordDto;
import ru.lormeza.gwt.vegaplus.shared.Node;

public abstract class NodeView implements IsWidget {
	
	/**
	 * Child views; their order decides which match findAttribute returns first and which value
	 * getData keeps for a duplicate key.
	 */
	public List<NodeView> widgets = new ArrayList<NodeView>(); 
	/**
	 * Parent view; null at the root, where upward calls stop.
	 */
	public NodeView owner; 
	
	private Node node;
	
	private String pid;
	
	private GridRecordDto config = null;
	private HashMap<String, GridRecordDto> configlist = null;

	public NodeView(NodeView owner, Node node) {
		this.owner = owner;
		
		if (node!=null) {
			this.node = node;
			// A node whose errortext fails ServerResponse.checkValue is dropped. A null node
			// instead inherits the owner's node.
			if (! ServerResponse.checkValue(node.errortext) ) this.node = null;
		} else 
			this.node = owner!=null?owner.getNode():null; 
	}

	/**
	 * Returns the config for a table from the shared form map, creating it on first use. A new
	 * config takes the cid from this view's own config field, not from an inherited one. Later
	 * calls return the same instance.
	 */
	public GridRecordDto getConfig(String tablename) {
		GridRecordDto conf = null;
		HashMap<String, GridRecordDto> list = getConfigList();
		
		if ( list.containsKey(tablename) ) {
			conf = list.get(tablename);
		} else {
			conf = new GridRecordDto();
			conf.setTablename(tablename);
			conf.setCid(config!=null?config.getCid():null);
			list.put(tablename, conf);
		}
		return conf;
	}
	
	/**
	 * The holder is a FormView that is not a TabView and whose owner is not a RecordView; every
	 * other view delegates, so such an ancestor must exist.
	 */
	public HashMap<String, GridRecordDto> getConfigList() {
		// the config list is kept by the top-level form; everything else delegates upwards
		if ( (this instanceof FormView) && !(this instanceof TabView) 
				&& (owner==null || !(owner instanceof RecordView)) ) {
			configlist = configlist != null ? configlist : new HashMap<String, GridRecordDto>();
			return configlist;
		}
		else
			return owner.getConfigList();
	}
	
	public void setConfig(GridRecordDto config) {
		this.config = config;
	}
	
	/**
	 * Falls back up the owner chain to the nearest view that has its own config.
	 */
	public GridRecordDto getConfig() {
		return config!=null?config:(owner!=null?owner.getConfig():null);
	}
	
	public void refresh() {
	}
	
	/**
	 * The search starts at the owner, not at this view, and needs a non-tab FormView ancestor.
	 */
	public void refreshTablesOnForm(String source) {
		NodeView widget = owner;
		while (!(widget instanceof FormView) || widget instanceof TabView) widget = widget.owner;
		
		widget.refreshTables(source);
	}
	
	public ModuleView getModule() {
		NodeView widget = owner;
		while (!(widget instanceof ModuleView)) widget = widget.owner;
		
		return (ModuleView)widget;
	}
	
	/**
	 * With a null source, only configs without parent tables refresh. With a source, each parent
	 * link to that table copies the parent's current record id and readonly flag, and refreshes
	 * only on change. Example: ORDERS now points at record 5 while this config stores 4 for
	 * orders; it stores 5, marks cascade and refreshes. A second call with 5 and the same readonly
	 * does nothing. A null parent record id always refreshes.
	 */
	public void refreshTables(String source) {
		if ( getConfig()!=null ) {
			if ( source == null && getConfig().getPid().size() == 0 ) refresh();
			else if ( source != null )
				for( AttributeNode parent : getConfig().getPid() ) {
					if (parent.table.equalsIgnoreCase(source)) {
						String recordId = getConfig(parent.table.toLowerCase()).getRecordId();
						String recordPid = getConfig().getParentId(parent.table.toLowerCase());
						boolean readonly = getConfig(parent.table.toLowerCase()).isReadonly();
						
						if (recordId==null || !recordId.equals(recordPid) || readonly!=getConfig().isReadonly() ) {
							getConfig().setParentId(parent.table.toLowerCase(), recordId);
							getConfig().setCascade(true);
							getConfig().setReadonly(readonly);
							refresh();
						}
					}
				}
		}
		
		// An attribute whose formula contains @<SOURCE>ID, such as @ORDERSID for source "orders",
		// is recalculated.
		if (this instanceof AttributeView && source != null &&
			((AttributeView)this).getAttributeNode().formula!=null && 
		    ((AttributeView)this).getAttributeNode().formula.contains("@"+source.toUpperCase()+"ID")	) {
				((AttributeView)this).setReady(false);
				((AttributeView)this).formulaCalc();
		}
		
		// Children are always visited, whether or not this view refreshed.
		for(NodeView widget : widgets)
			widget.refreshTables(source);
	}
	
	/**
	 * Must be called on an AttributeView. Items whose readonly names target codes (anything but
	 * empty, "record" or "true") add that text upper-cased to a ";"-prefixed list. Matching the
	 * current value (or "*" with any non-empty value) sends it to the disabled list, otherwise to
	 * the enabled list. Example: item "1" → NAME and item "2" → DATE with value "1" give disabled
	 * ";NAME" and enabled ";DATE".
	 */
	public void refreshAttributesOnForm() {
		String enabledList = "";
		String disabledList = "";
		String attr_value = ((AttributeView)this).getValue();
		
		for(AttributeItemNode value : ((AttributeView)this).getAttributeNode().items)
			if ( value.readonly!=null && !value.readonly.isEmpty() && value.code!=null && !value.readonly.equalsIgnoreCase("record") && !value.readonly.equalsIgnoreCase("true") ) {
				if ( (value.code.equals("*") && attr_value!=null && !attr_value.isEmpty()) 
					|| value.code.equals( attr_value ) ) {
					disabledList = disabledList + ";" + value.readonly.toUpperCase();
				} else
					enabledList = enabledList + ";" + value.readonly.toUpperCase();
			}
		
		// Walks up to the nearest FormView or RecordView, which then spreads the lists over its
		// subtree.
		NodeView widget = owner;
		while (!(widget instanceof FormView) && !(widget instanceof RecordView)) widget = widget.owner;
		
		widget.refreshAttributes((AttributeView)this, enabledList, disabledList);
		
	}

	
	/**
	 * Attribute children other than the source are checked in order. A formula that uses a
	 * calculated source is recalculated; a query or pid that depends on the source is reloaded; a
	 * formula that uses a non-calculated source is only marked ready. Non-attribute children
	 * recurse, while attribute children do not.
	 */
	public void refreshAttributes(AttributeView source, String enabledList, String disabledList) {
		for(NodeView widget : widgets) {
			if (widget instanceof AttributeView) {
				AttributeNode attr = ((AttributeView)widget).getAttributeNode();
				
				if ( !(attr.code.equalsIgnoreCase( source.getAttributeNode().code )) ) {
					if (	source.isCalc() && attr.formula!=null && attr.formula.contains("@"+source.getAttributeNode().code.toUpperCase())	) {
							((AttributeView)widget).setReady(false);
							((AttributeView)widget).formulaCalc();
					}
					else if ( (attr.query!=null && attr.query.contains("@"+source.getAttributeNode().code.toUpperCase())) ||
							    (attr.pid!=null && attr.pid.equalsIgnoreCase(source.getAttributeNode().code.toUpperCase())) ) {
						((AttributeView)widget).setReady(false);
						((AttributeView)widget).refresh();
					}	
					else if (	attr.formula!=null && attr.formula.contains("@"+source.getAttributeNode().code.toUpperCase())	) 
						((AttributeView)widget).setReady(true);
				}
				
			    // Appending ";" and searching for ";CODE;" matches whole codes only, so
			    // ";NAME;DATE" matches DATE but not DAT. The test is case-sensitive against the
			    // upper-cased lists. A code found in both lists ends up disabled because that
			    // check runs second.
			    if ( enabledList != null && (enabledList+";").contains(";"+attr.code+";") )
			    	((AttributeView)widget).enabled();
			    if ( disabledList != null && (disabledList+";").contains(";"+attr.code+";") )
			    	((AttributeView)widget).disabled();
				
			} else
				widget.refreshAttributes(source, enabledList, disabledList);
		}
	}
	
	public void refreshTabs() {
		for(NodeView widget : widgets) {
			if ( widget instanceof TabsView ) {
				TabPanel tabPanel = ((TabsView)widget).getTabPanel();
				// Activates every tab from last to first, so the first tab is left active.
				for (int i = tabPanel.getWidgetCount() - 1; i >= 0; i--) {
					tabPanel.setActiveWidget(tabPanel.getWidget(i));
				}
			}
			widget.refreshTabs();
		}
	}
	
	public NodeView findForm(NodeView widget) {
		// Returns the nearest non-tab FormView at or above the given view, unless a RecordView is
		// met first; returns null when the chain runs out.
		if (widget != null && (!(widget instanceof FormView) || widget instanceof TabView)) {
			if (widget instanceof RecordView) return widget;
			else return findForm ( widget.owner); 
		} else
		  return widget;
	}
	
	public AttributeView findAttribute(String code) {
		// Matches the code case-insensitively. A null or empty code matches the first attribute
		// whose visible is null, "true" or "form". The search is depth-first in child order and
		// stops at the first hit.
		AttributeView attr = ( (this instanceof AttributeView) && (
				((AttributeView)this).getAttributeNode().code.equalsIgnoreCase(code) ||
				( ( code == null || code.isEmpty() ) && 
				  ( ( ((AttributeView)this).getAttributeNode().visible==null) ||
				    ( ((AttributeView)this).getAttributeNode().visible.equalsIgnoreCase("true") ) || 
				    ( ((AttributeView)this).getAttributeNode().visible.equalsIgnoreCase("form") )			) ) ) ) ? 
			( (AttributeView)this	) : null;
			
		if (attr==null) {
			for(NodeView widget : widgets) {
				attr = widget.findAttribute(code);
				if (attr != null) break;
			}
		}		
		return attr;
	}
	
	/**
	 * Requires a config here or on an ancestor, as do the setters below.
	 */
	public void setFolderId(String folderId) {
		getConfig().setFolderId(folderId);
	}
	
	public void setConditionId(String conditionId) {
		getConfig().setConditionId(conditionId);
		getConfig().setConditions(true);
	}
	
	public void setRecordId(String recordId) {
		getConfig().setRecordId(recordId);
		// After storing the record id, tables on the form whose parent is this table are
		// re-synced.
		refreshTablesOnForm(getConfig().getTablename());
	}
	
	public void addRecordId(String recordId) {
		getConfig().addRecordId(recordId);
	}
	
	public HashMap<String, String> getData() {
		HashMap<String, String> result = new HashMap<String, String>();
		for (NodeView widget : widgets) {
			// Later children overwrite earlier values for the same key.
			result.putAll(widget.getData());
		}
		return result;
	}
	
	public void setData(HashMap<String, String> data) {
		for (NodeView widget : widgets) {
			widget.setData(data);
		}
	}
	
	public Node getNode() {
		return node;
	}

	protected void setNode(Node node) {
		this.node = node;
	}
	
	
	public void init() {
		for (NodeView widget : widgets) widget.init();
	}
	
	public void addAttribute(NodeView attr) {
		if (owner!=null) owner.addAttribute(attr);
	}
	
	public void nextFocus() {
		if (owner!=null) owner.nextFocus();
	}
	
	public void prevFocus() {
		if (owner!=null) owner.prevFocus();
	}
	
	public boolean isActive(NodeView attr) {
		return owner!=null ? owner.isActive(attr) : false;
	}
	
	public int getActiveCount() {
		return owner!=null ? owner.getActiveCount() : 0;
	}
	
	public void setActive(NodeView attr) {
		if (owner!=null) owner.setActive(attr);
	}
	
	public int getHeight() {
		int result = 0;
		// Sum of the children's heights; leaf subclasses supply the actual figures.
		for (NodeView widget: widgets) result += widget.getHeight();
		return result;
	}
	
	public void addHeight(int h) {
		// Height changes bubble up, but RecordView and FormView do not pass them on.
		if (owner!=null && !(this instanceof RecordView) && !(this instanceof FormView)) owner.addHeight(h);
	}
	
	public int getGridCount() {
		int result = 0;
		for (NodeView widget : widgets) result += widget.getGridCount(); 
		return result;
	}
	
	public void setGridHeight(int height) {
		for (NodeView widget : widgets) widget.setGridHeight(height);
	}
	
	public void calcHeight() {
		// Runs once per RecordView while deltaHeight is 0. It stores the first child's rendered
		// height minus the summed content height; for example, a rendered 300 with content 250
		// stores 50.
		if ( (this instanceof RecordView) && getHeight()>0 && ((RecordView)this).getDeltaHeight()==0) {
			((RecordView)this).setDeltaHeight(((SimpleContainer)widgets.get(0).asWidget()).getElement().getBounds().getHeight() - getHeight());
		}
		for (NodeView widget : widgets) widget.calcHeight();
	}
	
}
