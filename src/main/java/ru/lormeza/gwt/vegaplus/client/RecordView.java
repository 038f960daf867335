/*
 * Builds a scrollable record editor and manages keyboard focus across its editable fields. The
 * constructor wraps either a FormView (for a TableNode that has tabs) or an AttributeGroupView in
 * a vertical container. When owned by a GridView, refresh loads the current record from the server
 * before initialising. Editable, visible attributes register through addAttribute into an ordered
 * list. nextFocus and prevFocus walk that list by the index kept in active, and setActive and
 * isActive read or write the same index.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.dom.ScrollSupport;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.lormeza.gwt.vegaplus.shared.AttributeGroupNode;
import ru.lormeza.gwt.vegaplus.shared.FormNode;
import ru.lormeza.gwt.vegaplus.shared.Node;
import ru.lormeza.gwt.vegaplus.shared.TableNode;

public class RecordView extends NodeView {
	private final SimpleContainer cp = new SimpleContainer();
	private final GWTServiceAsync srv = GWT.create(GWTService.class);
	/**
	 * Holds only the attributes that pass the filter in addAttribute, in registration order; the
	 * focus methods index into this list.
	 */
	private List<AttributeView> attributes = new ArrayList<AttributeView>();
	/**
	 * Index into attributes; -1 means none is active, which is also what indexOf returns for an
	 * unregistered attribute.
	 */
	private int active;
	private int deltaHeight = 0;

	public RecordView(NodeView owner, Node node) {
		super(owner, node);

		// Any node other than a TableNode with tabs is cast to AttributeGroupNode, so a node of
		// another type throws ClassCastException here.
		if (node instanceof TableNode && ((TableNode) node).tabs.size() > 0) {
			FormNode formnode = new FormNode();
			formnode.tabs.addAll(((TableNode) node).tabs);
			widgets.add(new FormView(this, formnode));
		} else
			widgets.add(new AttributeGroupView(this, (AttributeGroupNode) node));

		VerticalLayoutContainer vlc = new VerticalLayoutContainer();
		vlc.setScrollMode(ScrollSupport.ScrollMode.AUTO);
		vlc.setBorders(false);

		vlc.add(widgets.get(0).asWidget());

		cp.add(vlc, new MarginData(0));
	}

	@Override
	public Widget asWidget() {
		// Each call reloads data and resets focus, so every display of the widget re-runs refresh.
		refresh();

		return cp;
	}

	@Override
	public void refresh() {

		if (owner instanceof GridView) {
			// Clears the previous record before the asynchronous load, so stale values are not
			// shown while the request is pending.
			widgets.get(0).setData(null);
			HashMap<String, String> data = new HashMap<>();
			data.put("stablename", getConfig().getTablename());
			// The filter is a JSON object mapping "id" to a one-element array, for example
			// {"id":["42"]} when the record id is 42.
			data.put("scond_like", "{\"id\":[\"" + getConfig(getConfig().getTablename()).getRecordId() + "\"]}");
			data.put("nunit", getConfig(getConfig().getTablename()).getUnit());

			srv.doActionMap("procedure", "p_system_get_data_table", data, null,
					new AsyncCallback<List<HashMap<String, String>>>() {
				public void onFailure(Throwable caught) {
					throw new RuntimeException(caught);
				}

				@Override
				public void onSuccess(List<HashMap<String, String>> result) {
					// A row is applied only if one came back and its "value" is not an error
					// string; checkValue also shows the alert. init runs when cid is at least
					// 1000000000, or when no usable row arrived.
					if (result.size() > 0 && ServerResponse.checkValue(result.get(0).get("value"))) {
						widgets.get(0).setData(result.get(0));
						if (Integer.parseInt(result.get(0).get("cid")) >= 1000000000) init();
					} else
						init();
				}
			});
		} else
			init();

		// This runs right after the request is sent, not after the response arrives. Setting
		// active to -1 makes nextFocus start at the first attribute; with nothing registered yet,
		// focusing is deferred until the view is rendered.
		if (attributes.size() > 0) {
			active = -1;
			nextFocus();
		} else {
			Scheduler.get().scheduleDeferred(new Command() {
				public void execute() {
					AttributeView first = findAttribute(null);
					if (first != null && (first.getAttributeNode().readonly == null || !first.getAttributeNode().readonly.equalsIgnoreCase("true")))
						first.getControl().focus();
				}
			});
		}
		cp.forceLayout();
	}

	@Override
	public int getHeight() {
		int h = super.getHeight();
		// A base height of zero or less stays 0, so the delta only enlarges a view that reports a
		// real height.
		return h > 0 ? h + deltaHeight : 0;
	}

	@Override
	public void addAttribute(NodeView attr) {
		// Only attributes whose readonly is not exactly "true", and whose visible is null, "true"
		// or "form", join the focus cycle; all others are silently ignored.
		if (((AttributeView)attr).getAttributeNode().readonly == null || !((AttributeView)attr).getAttributeNode().readonly.equals("true"))
			if (((AttributeView)attr).getAttributeNode().visible == null || ((AttributeView)attr).getAttributeNode().visible.equals("true") || ((AttributeView)attr).getAttributeNode().visible.equals("form"))
				attributes.add((AttributeView) attr);
	}

	@Override
	public void nextFocus() {
		// Moves forward with wrap-around and skips controls whose tabIndex is -1. Focus only
		// changes when a different index is reached. From -1 it starts at the first attribute,
		// and the walk stops after one round.
		if (attributes.size() > 0) {
			// From -1 the walk starts at the last index, so its first step wraps to 0. With three
			// attributes, start is 2 and i becomes 0.
			int start = active >= 0 ? active : attributes.size() - 1;
			int i = start;
			do {
				if (i < attributes.size() - 1) i++;
				else i = 0;
			} while (i != start && attributes.get(i).getControl().getTabIndex() == -1);

			// The tab index is checked again because the loop can stop back at start on a control
			// that is itself skipped.
			if (active != i && attributes.get(i).getControl().getTabIndex() != -1) {
				active = i;
				attributes.get(active).setFocus();
			}
		}
	}

	@Override
	public void prevFocus() {
		if (attributes.size() > 0) {
			// Mirrors nextFocus: from -1 the walk starts at 0, so its first step wraps to the last
			// attribute.
			int start = active >= 0 ? active : 0;
			int i = start;
			do {
				if (i > 0) i--;
				else i = attributes.size() - 1;
			} while (i != start && attributes.get(i).getControl().getTabIndex() == -1);

			if (active != i && attributes.get(i).getControl().getTabIndex() != -1) {
				active = i;
				attributes.get(active).setFocus();
			}
		}
	}

	@Override
	public boolean isActive(NodeView attr) {
		// An unregistered attribute yields -1, which matches only when nothing is active.
		return attributes.indexOf((AttributeView) attr) == active;
	}

	@Override
	public void setActive(NodeView attr) {
		// An unregistered or null attribute sets -1, so the next nextFocus starts again from the
		// first attribute.
		active = attributes.indexOf((AttributeView) attr);
	}

	@Override
	public int getActiveCount() {
		return attributes.size();
	}

	public void setDeltaHeight(int deltaHeight) {
		this.deltaHeight = deltaHeight;
	}

	public int getDeltaHeight() {
		return deltaHeight;
	}
}
