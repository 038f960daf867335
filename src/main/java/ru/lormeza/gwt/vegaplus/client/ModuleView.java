/*
 * Builds a module's screen on the first call to asWidget and caches it. The layout is a border
 * layout: the north panel holds a heading and a menu bar, the center holds a tab panel that starts
 * hidden, and a 25-pixel status bar sits underneath. Two async server calls fill in content after
 * the container has been returned. Menu groups become menu bar items, and the username goes into
 * the status bar. getTabPanel returns null until asWidget has run, so descendants that reach this
 * view through NodeView.getModule depend on it being built first.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.resources.ThemeStyles;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.Status;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.CloseEvent;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuBar;
import com.sencha.gxt.widget.core.client.menu.MenuBarItem;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;

import java.util.Comparator;

import ru.lormeza.gwt.vegaplus.shared.MenuGroupNode;
import ru.lormeza.gwt.vegaplus.shared.ModuleNode;

public class ModuleView extends NodeView {
	
	private SimpleContainer container;
	private ContentPanel north;
	private SimpleContainer center;
	private MenuBar topBar;
	private ToolBar statusBar;
	private TabPanel tabPanel;
	/**
	 * Service proxy, created in asWidget and used there for both the menu fetch and the username
	 * fetch.
	 */
	private GWTServiceAsync srv;
	

	public ModuleView(NodeView owner, ModuleNode module) {
		super(owner, module);
	}

	@Override
	public Widget asWidget() {
		// Repeat calls return the same container; building it again would duplicate widgets and
		// server calls.
		if ( container != null ) return container;
		
		container = new SimpleContainer();
		BorderLayoutContainer blc = new BorderLayoutContainer();
		blc.setBorders( false );
		blc.setContextMenu( null );
		
		tabPanel = new TabPanel();
		// The tab panel starts hidden; the close handler below hides it again when the last tab
		// goes.
		tabPanel.setVisible( false );
		tabPanel.setBodyBorder(false);
		tabPanel.setBorders(false);
		tabPanel.setTabScroll(true);
		
		// hide the tab panel once its last tab is closed
		tabPanel.addCloseHandler(new CloseEvent.CloseHandler<Widget>() {
			@Override
			public void onClose(CloseEvent<Widget> event) {
				if (tabPanel.getWidgetCount()<1) tabPanel.setVisible(false);
			}
		});
		
		topBar = new MenuBar();
		topBar.addStyleName(ThemeStyles.get().style().borderBottom());
		
		// Creates the async service proxy through GWT deferred binding.
		srv = GWT.create(GWTService.class);

		// The menu is requested only when the module names a non-blank menu; otherwise the menu
		// bar stays empty.
		if (getModuleNode().menu != null && !getModuleNode().menu.trim().isEmpty()) {
			srv.fetchMenuGroup(getModuleNode().menu, getModuleNode().unit, new AsyncCallback<MenuGroupNode>() {

				@Override
				public void onFailure(Throwable caught) {
					throw new RuntimeException(caught);
				}

				@Override
				public void onSuccess(MenuGroupNode m) {
					// Only the second level of groups becomes menu bar items, sorted by position
					// across all parents. For example, children A (a1 pos 1, a2 pos 2) and B (b1
					// pos 0) give the order b1, a1, a2.
					m.menugroups.stream()
					.flatMap(x -> x.menugroups.stream())
					.sorted(Comparator.comparing(p -> p.position))
					.forEach(x -> {
						Menu submenu = (Menu) new MenuView(ModuleView.this, x).asWidget();
						// A group whose MenuView built no items is skipped, so the bar never shows
						// an empty entry.
						if (submenu.getWidgetCount()>0) {
							MenuBarItem mbi = new MenuBarItem(x.name);
							mbi.setMenu(submenu);
							topBar.add(mbi);
						}
					});
				}
			});
		}

		north = new ContentPanel();

		// Fixed 58-pixel north region with no margins, collapse or split bar.
		BorderLayoutContainer.BorderLayoutData northData = new BorderLayoutContainer.BorderLayoutData(58);
		northData.setMargins(new Margins(0));
		northData.setCollapsible(false);
		northData.setCollapseMini(false);
		northData.setSplit(false);
		// Only the module name comes from data and is escaped; the rest is fixed markup.
		north.setHeadingHtml(SafeHtmlUtils.fromTrustedString("<table><tbody><tr><td width='20'><img src='media/main.png' height='16'></td><td style='vertical-align:middle;font-weight:normal;color:black;font-size:12px'>ВеГа-Плюс : " + SafeHtmlUtils.htmlEscape(getModuleNode().name) + "</td></tr></tbody></table>"));
		north.add(topBar);
		blc.setNorthWidget(north, northData);

		center = new SimpleContainer();
		center.add(tabPanel);
		center.setResize(true);
		// The tab panel container fills the center region with a 2-pixel margin, and setResize
		// lets it follow the region's size.
		MarginData centerData = new MarginData(2);
		blc.setCenterWidget(center, centerData);
		
		VerticalLayoutContainer vlc = new VerticalLayoutContainer();
		// Data (1, 1) gives the border layout the full width and all height left after the status
		// bar; (1, -1) gives the status bar its own 25-pixel height.
		vlc.add(blc, new VerticalLayoutContainer.VerticalLayoutData(1, 1));

		statusBar = new ToolBar();
		statusBar.setHeight(25);
		vlc.add(statusBar, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		
		container.add(vlc);
		
		srv.getUsername(new AsyncCallback<String>() {

			@Override
			public void onFailure(Throwable caught) {
				throw new RuntimeException(caught);
			}

			@Override
			public void onSuccess(String result) {
				Status userStatus = new Status();
				// The username is escaped before it is inserted as HTML after the fixed label.
				userStatus.setHTML("<i>Пользователь: </i>" + (result != null ? SafeHtmlUtils.htmlEscape(result) : result));
				statusBar.add(userStatus);
			}
		});

		return container;
	}
	
	public TabPanel getTabPanel() {
		return tabPanel;
	}
	
	public ModuleNode getModuleNode() {
		return (ModuleNode)getNode();
	}
	
}
