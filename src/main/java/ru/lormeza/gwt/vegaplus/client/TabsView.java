/*
 * Builds a tab panel for a TabsNode. The constructor creates one TabView per tab, sorted by
 * position, and records the tallest height. asWidget builds the panel once and fills each tab's
 * content lazily the first time it is shown, then focuses its first field. Selecting a tab records
 * the enclosing Dialog's height on first use. It also schedules timerRefresh, which nudges that
 * height so the dialog lays itself out again.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.event.BeforeShowEvent;

import java.util.Comparator;
import java.util.Iterator;

import ru.lormeza.gwt.vegaplus.shared.TabsNode;

public class TabsView extends NodeView {

	private SimpleContainer container;
	private TabPanel tabPanel;
	private int height = 0;
	/**
	 * Stays 0 until the first tab selection, then holds the dialog height, capped at 90% of the
	 * window.
	 */
	private int height_dialog = 0;
	private final Timer timerRefresh = new Timer() {
		@Override
		public void run() {
			// Walks the parent chain up to the nearest Dialog; if there is none, the timer does
			// nothing.
			Widget widget = container;
			while (widget != null && !(widget instanceof Dialog)) widget = widget.getParent();
			if (widget != null) {
				((Dialog) widget).forceLayout();
				int height_new = ((Dialog) widget).getElement().getBounds().getHeight();
				((Dialog) widget).setHeight(height_dialog == height_new ? height_dialog + 1 : height_dialog);
				Scheduler.get().scheduleDeferred(new Command() {
					public void execute() {
						Widget widget = container;
						while (widget != null && !(widget instanceof Dialog)) widget = widget.getParent();
						if (widget != null) ((Dialog) widget).forceLayout();
					}
				});
			}
		}
	};

	public TabsView(NodeView owner, TabsNode tabsnode) {
		super(owner, tabsnode);

		tabsnode.tabs.stream().sorted(Comparator.comparing(p -> p.position)).forEach(node -> {
			TabView widget = new TabView(this, node);
			widgets.add(widget);
			// Keeps the largest height reported by any tab, which getHeight later uses.
			if (height < widget.getHeight()) height = widget.getHeight();
		});
	}

	@Override
	public Widget asWidget() {
		// The panel is built once; later calls return the same container and its existing
		// handlers.
		if (container != null) return container;

		container = new SimpleContainer();
		tabPanel = new TabPanel();
		tabPanel.setBorders(false);
		tabPanel.setBodyBorder(false);

		for (Iterator<NodeView> iw = widgets.iterator(); iw.hasNext(); ) {
			NodeView widget = iw.next();
			SimpleContainer sc = new SimpleContainer();
			sc.addBeforeShowHandler(new BeforeShowEvent.BeforeShowHandler() {
				public void onBeforeShow(BeforeShowEvent event) {
					// Tab content is created on the first show only; later shows reuse the same
					// widget.
					if (sc.getWidgetCount() == 0) sc.add(widget.asWidget());
					// Deferred so that focusing runs after the newly added content has been
					// rendered.
					Scheduler.get().scheduleDeferred(new Command() {
						public void execute() {
							AttributeView first = widget.findAttribute(null);
							if (first != null && first.getActiveCount() > 0) {
								first.setActive(null);
								first.nextFocus();
							}
						}
					});
				}
			});
			// This cast holds because the constructor adds only TabView instances to widgets.
			tabPanel.add(sc.asWidget(), ((TabView) widget).getFormNode().name);
		}

		tabPanel.setTabScroll(true);

		container.add(tabPanel);

		tabPanel.addAttachHandler(new AttachEvent.Handler() {
			@Override
			public void onAttachOrDetach(AttachEvent event) {
				// Fires on both attach and detach, selecting the first tab each time.
				tabPanel.setActiveWidget(tabPanel.getWidget(0));
			}
		});

		tabPanel.addSelectionHandler(new SelectionHandler<Widget>() {
			@Override
			public void onSelection(SelectionEvent<Widget> event) {
				if (height_dialog == 0) {
					Widget widget = container;
					while (widget != null && !(widget instanceof Dialog)) widget = widget.getParent();
					if (widget != null) {
						height_dialog = ((Dialog) widget).getElement().getBounds().getHeight();
						// For example, a 1000-pixel window caps height_dialog at 900.
						if (height_dialog > 90 * Window.getClientHeight() / 100) height_dialog = 90 * Window.getClientHeight() / 100;
					}
				}
				// The 10 ms delay lets the new tab render before the dialog is resized.
				timerRefresh.schedule(10);
			}
		});

		return container;
	}

	@Override
	public int getHeight() {
		// Adds 30 to the tallest tab; if no tab reported a height, it returns 0.
		return height == 0 ? 0 : height + 30;
	}

	@Override
	public int getGridCount() {
		int gridCount = 0;
		for (NodeView nodeview : widgets)
			if (gridCount < nodeview.getGridCount()) gridCount = nodeview.getGridCount();
		return gridCount;
	}

	public TabsNode getTabsNode() {
		return (TabsNode) getNode();
	}

	public TabPanel getTabPanel() {
		return this.tabPanel;
	}
}
