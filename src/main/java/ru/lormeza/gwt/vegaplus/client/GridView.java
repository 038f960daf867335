/*
 * Builds a screen for one table node: a center grid with a record toolbar, a collapsible west
 * panel with a folder or hierarchy tree, and a collapsible east panel with a tree of saved
 * conditions. asWidget builds the border layout once, registers named ActionGridView entries in
 * the shared actions map, then calls createMenu and createGrid. createGrid loads the stored table
 * settings from the service asynchronously, rebuilds the grid and both trees, and wires their
 * handlers through addTreeHandlers. Tree selections and checks write folder or condition ids into
 * the config and trigger a reload. setActionsCheck and setConditionsCheck re-derive which actions
 * are enabled, and getGridConfig writes the current layout, columns, filters and sorting back into
 * the map shape that createGrid reads.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style.LayoutRegion;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfo;
import com.sencha.gxt.data.shared.loader.FilterConfig;
import com.sencha.gxt.data.shared.loader.FilterConfigBean;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;
import com.sencha.gxt.dnd.core.client.GridDragSource;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.CollapsePanel;
import com.sencha.gxt.widget.core.client.button.SplitButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer.BorderLayoutData;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer.HBoxLayoutAlign;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HorizontalLayoutContainer.HorizontalLayoutData;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.BeforeCheckChangeEvent;
import com.sencha.gxt.widget.core.client.event.BeforeCheckChangeEvent.BeforeCheckChangeHandler;
import com.sencha.gxt.widget.core.client.event.CheckChangedEvent;
import com.sencha.gxt.widget.core.client.event.CheckChangedEvent.CheckChangedHandler;
import com.sencha.gxt.widget.core.client.event.CollapseItemEvent;
import com.sencha.gxt.widget.core.client.event.ExpandItemEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.filters.GridFilters;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.toolbar.ToolBar;
import com.sencha.gxt.widget.core.client.tree.Tree.CheckCascade;
import com.sencha.gxt.widget.core.client.tree.Tree.CheckState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lormeza.gwt.vegaplus.client.Images.PortalImages;
import ru.lormeza.gwt.vegaplus.shared.ActionNode;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.GridNode;
import ru.lormeza.gwt.vegaplus.shared.MenuGroupNode;
import ru.lormeza.gwt.vegaplus.shared.MenuItemNode;
import ru.lormeza.gwt.vegaplus.shared.TableNode;
import ru.lormeza.gwt.vegaplus.shared.TreeNodeDto;

/**
 * A NodeView that always reports a single grid (getGridCount returns 1); most state below is built
 * lazily by asWidget and createGrid rather than in the constructor.
 */
public class GridView extends NodeView {

	/**
	 * Stays null until asWidget runs and then doubles as its build-once marker; getGridConfig
	 * dereferences it, so asWidget must have been called first.
	 */
	private BorderLayoutContainer container;

	private final ContentPanel center = new ContentPanel();
	private final ContentPanel westPanel = new ContentPanel();
	private final ContentPanel eastPanel = new ContentPanel();

	private final HorizontalLayoutContainer gridPanel = new HorizontalLayoutContainer();
	private final HorizontalLayoutContainer treePanel = new HorizontalLayoutContainer();
	private final HorizontalLayoutContainer condPanel = new HorizontalLayoutContainer();
	
	/**
	 * Both side regions start at 250 px; createGrid overwrites the sizes from the stored
	 * folderssize and conditionssize values, and getGridConfig reads them back.
	 */
	private final BorderLayoutData westData = new BorderLayoutData(250);
	private final BorderLayoutData eastData = new BorderLayoutData(250);

	/**
	 * Deferred-binding RPC proxy used by createGrid (loadConfigTables) and by refresh (the
	 * p_system_get_filters procedure).
	 */
	private final GWTServiceAsync srv = GWT.create(GWTService.class);
	
	/**
	 * Actions keyed by their code. asWidget registers the folder and condition actions here;
	 * toolbar handlers look up "Insert", "Copy", "Update", "View", "Delete" and "ConfigTables" by
	 * code only when clicked, so those entries must be present by then.
	 */
	private final HashMap<String,ActionGridView> actions = new HashMap<String,ActionGridView>();
	
	/**
	 * Record buttons start disabled in asWidget and are exposed through getters so that code
	 * holding this view can reach them.
	 */
	private final SplitButton addRecord = new SplitButton();
	private final SplitButton copyRecord = new SplitButton();
	private final SplitButton editRecord = new SplitButton();
	private final SplitButton viewRecord = new SplitButton();
	private final SplitButton delRecord = new SplitButton();
	private final SplitButton configTables = new SplitButton();
	/**
	 * Attached in asWidget to the procedures and reports split buttons; this class adds no items
	 * to them itself.
	 */
	private final Menu proceduresMenu =  new Menu();
	private final Menu reportsMenu =  new Menu();

	/**
	 * Name inputs for the folder and condition submenus; the two edit fields are prefilled from
	 * the selected tree node when they attach.
	 */
	private final TextField textFolderAdd = new TextField();
	private final TextField textFolderEdit = new TextField();
	private final TextField textCondAdd = new TextField();
	private final TextField textCondEdit = new TextField();
	
	/**
	 * Created at most once, in setActionsCheck, and only while the MoveFolder action is enabled.
	 */
	private GridDragSource<Map<String, String>> dragSource = null;
	
	/**
	 * Section name ("configtables", "configcolumns") mapped to its rows; createGrid sets it from
	 * the loaded settings and getGridConfig rebuilds both sections.
	 */
	private Map<String, List<Map<String, String>>> gridConfig = null;

	/**
	 * All three are replaced on every successful createGrid callback and are null before the first
	 * one, which is why many methods null-check them.
	 */
	private BaseTree treeFolderView;
	private BaseGrid tableGridView;
	private BaseTree treeCondView;

	private RecordView recordview;

	/**
	 * Built by createMenu; stays null when the assembled menu has neither items nor groups.
	 */
	private Menu gridmenu;
	
	/**
	 * Scratch slot reused while registering actions in asWidget; afterwards it still holds the
	 * last node created there (SaveCondition).
	 */
	private ActionNode action;
	
	/**
	 * Set only through setGridHeight and returned by getHeight.
	 */
	private int height = 0;

	/**
	 * getTableNode reads tables.get(0), so the grid node must carry at least one table before this
	 * runs.
	 */
	public GridView(NodeView owner, GridNode gridnode) {
		super(owner, gridnode);
		// The config is looked up under the lowercased code of the first table and installed as
		// this view's config before its unit is copied in.
		setConfig(getConfig(getTableNode().code.toLowerCase()));
		getConfig().setUnit(getTableNode().unit);
	}
	
	/** Реализация метода NodeView.asWidget() */
	
	@Override
	public Widget asWidget() {
		
		// Later calls return the same container, so handlers and actions are registered only once.
		if (container != null) return container;
		
		// The record view is bound to the first table, the same one the grid and trees use.
		recordview = new RecordView(this, getTableNode());
		container = new BorderLayoutContainer();
		container.setContextMenu(null);
		container.setBorders(false);
		container.setResize(true);
	    
	    // The center region gets no margin, so it sits flush against the split bars.
	    MarginData centerData = new MarginData(0);

		// The west region collapses without a mini button and can be resized between 100 and 500
		// px; the collapse and expand handlers below turn folder filtering off and on.
		westData.setCollapsible(true);
	    westData.setCollapseMini(false);
		westData.setSplit(true);
		westData.setMargins(new Margins(0));
		westData.setMinSize(100);
		westData.setMaxSize(500);

		eastData.setCollapsible(true);
	    eastData.setCollapseMini(false);
		eastData.setSplit(true);
		eastData.setMargins(new Margins(0));
		eastData.setMinSize(100);
		eastData.setMaxSize(500);

	    westPanel.setHeadingText("Структура");
	    
		ToolBar toolBarTree = new ToolBar();
		toolBarTree.setHBoxLayoutAlign(HBoxLayoutAlign.TOP);
		
		VerticalLayoutContainer vlcTree = new VerticalLayoutContainer();

		// Every folder and condition button follows one pattern: an ActionNode with a code and
		// type "java" is wrapped in an ActionGridView under that code, and the button is attached
		// to it. The button starts disabled until an enable pass turns it on.
		final SplitButton addFolder = new SplitButton();
		addFolder.disable();
		addFolder.setIcon(PortalImages.INSTANCE.addFolder());
		action = new ActionNode();
		action.code = "InsertFolder";
		action.type = "java";
		getActions().put(action.code, new ActionGridView(this, action));
		getActions().get(action.code).addButton(addFolder);
		final Menu submenuAdd = new Menu();
		HBoxLayoutContainer hlcAdd = new HBoxLayoutContainer();
		hlcAdd.add(textFolderAdd);
		Button btnAdd =  new Button("Ок");
		btnAdd.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The typed name goes into the action node's params under "name" before execute,
				// so the action reads it from there; the submenu then closes.
				getActions().get("InsertFolder").getActionNode().params.put("name", textFolderAdd.getValue());
				getActions().get("InsertFolder").execute();
				submenuAdd.hide();
			}
		});
		hlcAdd.add(btnAdd);
		submenuAdd.add(hlcAdd);
		addFolder.setMenu(submenuAdd);
		vlcTree.add(addFolder);
		
		final SplitButton editFolder = new SplitButton();
		editFolder.disable();
		editFolder.setIcon(PortalImages.INSTANCE.editFolder());
		action = new ActionNode();
		action.code = "UpdateFolder";
		action.type = "java";
		getActions().put(action.code, new ActionGridView(this, action));
		getActions().get(action.code).addButton(editFolder);
		final Menu submenuEdit = new Menu();
		HBoxLayoutContainer hlcEdit = new HBoxLayoutContainer();
		// Attach handlers fire on both attach and detach, and each time the field is refilled with
		// the selected folder's name, so a folder must be selected whenever this submenu is shown
		// or hidden.
		textFolderEdit.addAttachHandler(new AttachEvent.Handler() {
			@Override
			public void onAttachOrDetach(AttachEvent event) {
				textFolderEdit.setValue(treeFolderView.getTree().getSelectionModel().getSelectedItem().getName());
			}
		});
		hlcEdit.add(textFolderEdit);
		Button btnEdit =  new Button("Ок");
		btnEdit.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				getActions().get("UpdateFolder").getActionNode().params.put("name", textFolderEdit.getValue());
				getActions().get("UpdateFolder").execute();
				submenuEdit.hide();
			}
		});
		hlcEdit.add(btnEdit);
		submenuEdit.add(hlcEdit);
		editFolder.setMenu(submenuEdit);
		vlcTree.add(editFolder);

		SplitButton delFolder = new SplitButton();
		delFolder.disable();
		delFolder.setIcon(PortalImages.INSTANCE.delFolder());
		action = new ActionNode();
		action.code = "DeleteFolder";
		action.type = "java";
		getActions().put(action.code, new ActionGridView(this, action));
		getActions().get(action.code).addButton(delFolder);
		// Delete has no submenu; selecting the button executes the action at once.
		delFolder.addSelectHandler(new SelectEvent.SelectHandler() {
			@Override
			public void onSelect(SelectEvent event) {
				getActions().get("DeleteFolder").execute();
			}
		});
		vlcTree.add(delFolder);
		
		toolBarTree.add(vlcTree);
		treePanel.add(toolBarTree,new HorizontalLayoutData(-1,1));
		westPanel.add(treePanel);

		// MoveFolder gets no button; setActionsCheck only reads whether it is enabled to decide
		// whether the grid becomes a drag source.
		action = new ActionNode();
		action.code = "MoveFolder";
		action.type = "java";
		getActions().put(action.code, new ActionGridView(this, action));

	    eastPanel.setHeadingText("Отборы");
	    eastPanel.setCollapsible(true);
		
		ToolBar toolBarCond = new ToolBar();
		toolBarCond.setHBoxLayoutAlign(HBoxLayoutAlign.TOP);

		VerticalLayoutContainer vlcCond = new VerticalLayoutContainer();

		// The condition buttons mirror the folder buttons and work on the east tree;
		// setConditionsCheck enables them.
		final SplitButton addCond = new SplitButton();
		addCond.disable();
		addCond.setIcon(PortalImages.INSTANCE.addFolder());
		action = new ActionNode();
		action.code = "InsertCondition";
		action.type = "java";
		getActions().put(action.code, new ActionGridView(this, action));
		getActions().get(action.code).addButton(addCond);
		final Menu submenuAddCond = new Menu();
		HBoxLayoutContainer hlcAddCond = new HBoxLayoutContainer();
		hlcAddCond.add(textCondAdd);
		Button btnAddCond =  new Button("Ок");
		btnAddCond.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				getActions().get("InsertCondition").getActionNode().params.put("name", textCondAdd.getValue());
				getActions().get("InsertCondition").execute();
				submenuAddCond.hide();
			}
		});
		hlcAddCond.add(btnAddCond);
		submenuAddCond.add(hlcAddCond);
		addCond.setMenu(submenuAddCond);
		vlcCond.add(addCond);
		
		final SplitButton editCond = new SplitButton();
		editCond.disable();
		editCond.setIcon(PortalImages.INSTANCE.editFolder());
		action = new ActionNode();
		action.code = "UpdateCondition";
		action.type = "java";
		getActions().put(action.code, new ActionGridView(this, action));
		getActions().get(action.code).addButton(editCond);
		final Menu submenuEditCond = new Menu();
		HBoxLayoutContainer hlcEditCond = new HBoxLayoutContainer();
		textCondEdit.addAttachHandler(new AttachEvent.Handler() {
			@Override
			public void onAttachOrDetach(AttachEvent event) {
				// Like the folder edit field, this assumes a condition node is selected whenever
				// the submenu attaches or detaches.
				textCondEdit.setValue(treeCondView.getTree().getSelectionModel().getSelectedItem().getName());
			}
		});
		hlcEditCond.add(textCondEdit);
		Button btnEditCond =  new Button("Ок");
		btnEditCond.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				getActions().get("UpdateCondition").getActionNode().params.put("name", textCondEdit.getValue());
				getActions().get("UpdateCondition").execute();
				submenuEditCond.hide();
			}
		});
		hlcEditCond.add(btnEditCond);
		submenuEditCond.add(hlcEditCond);
		editCond.setMenu(submenuEditCond);
		vlcCond.add(editCond);
		
		SplitButton delCond = new SplitButton();
		delCond.disable();
		delCond.setIcon(PortalImages.INSTANCE.delFolder());
		action = new ActionNode();
		action.code = "DeleteCondition";
		action.type = "java";
		getActions().put(action.code, new ActionGridView(this, action));
		getActions().get(action.code).addButton(delCond);
		delCond.addSelectHandler(new SelectEvent.SelectHandler() {
			@Override
			public void onSelect(SelectEvent event) {
				getActions().get("DeleteCondition").execute();
			}
		});
		vlcCond.add(delCond);
		
		// Unlike the other condition buttons, save is not disabled at creation; its state is set
		// the first time setConditionsCheck runs.
		SplitButton saveCond = new SplitButton();
		saveCond.setIcon(PortalImages.INSTANCE.save());
		action = new ActionNode();
		action.code = "SaveCondition";
		action.type = "java";
		getActions().put(action.code, new ActionGridView(this, action));
		getActions().get(action.code).addButton(saveCond);
		saveCond.addSelectHandler(new SelectEvent.SelectHandler() {
			@Override
			public void onSelect(SelectEvent event) {
				getActions().get("SaveCondition").execute();
			}
		});
		vlcCond.add(saveCond);
		
		toolBarCond.add(vlcCond);
		condPanel.add(toolBarCond,new HorizontalLayoutData(-1,1));
		eastPanel.add(condPanel);
		
		center.setBorders(false);

		gridPanel.setBorders(false);
		
		ToolBar toolBarGrid = new ToolBar();
		toolBarGrid.setHBoxLayoutAlign(HBoxLayoutAlign.TOP);

		VerticalLayoutContainer vlcRecord = new VerticalLayoutContainer();
		
		addRecord.setIcon(PortalImages.INSTANCE.addRecord());
		addRecord.disable();
		// The action is looked up at click time rather than now, so it only has to exist once the
		// button is enabled.
		addRecord.addSelectHandler(e -> {
			getActions().get("Insert").execute();
		});
		vlcRecord.add(addRecord);
		
		copyRecord.setIcon(PortalImages.INSTANCE.copyRecord());
		copyRecord.disable();
		copyRecord.addSelectHandler(e -> {
			getActions().get("Copy").execute();
		});
		vlcRecord.add(copyRecord);
		
		editRecord.setIcon(PortalImages.INSTANCE.editRecord());
		editRecord.disable();
		editRecord.addSelectHandler(e -> {
			getActions().get("Update").execute();
		});
		vlcRecord.add(editRecord);
		
		viewRecord.setIcon(PortalImages.INSTANCE.viewRecord());
		viewRecord.disable();
		viewRecord.addSelectHandler(e -> {
			getActions().get("View").execute();
		});
		vlcRecord.add(viewRecord);
		
		delRecord.setIcon(PortalImages.INSTANCE.delRecord());
		delRecord.disable();
		delRecord.addSelectHandler(e -> {
			getActions().get("Delete").execute();
		});
		vlcRecord.add(delRecord);
		
		// Procedures and reports stay enabled, since they only open their menus.
		SplitButton procedures = new SplitButton();
		procedures.setIcon(PortalImages.INSTANCE.procedures());
		procedures.setMenu(proceduresMenu);
		vlcRecord.add(procedures);
		
		SplitButton reports = new SplitButton();
		reports.setIcon(PortalImages.INSTANCE.reports());
		reports.setMenu(reportsMenu);
		vlcRecord.add(reports);
		
		configTables.setIcon(PortalImages.INSTANCE.config());
		configTables.disable();
		configTables.addSelectHandler(e -> {
			getActions().get("ConfigTables").execute();
		});
		vlcRecord.add(configTables);
		
		toolBarGrid.add(vlcRecord);
		gridPanel.add(toolBarGrid,new HorizontalLayoutData(-1,1));
		center.add(gridPanel);
		
		// createMenu runs synchronously, but createGrid only starts an RPC; the grid and the trees
		// are added to their panels later, in its callback, after the container has already been
		// returned.
		createMenu();
		createGrid();
		
		container.setWestWidget(westPanel, westData);
		container.setEastWidget(eastPanel, eastData);
		container.setCenterWidget(center, centerData);

		// Collapsing the east panel resets the condition state: it selects the first root node,
		// unchecks every checked node, clears the grid filters if a non-zero condition was active,
		// sets the condition id back to "0", refreshes once the tree is ready, and re-evaluates
		// the condition buttons.
		container.addCollapseHandler(new CollapseItemEvent.CollapseItemHandler<ContentPanel>() {
			@Override
			public void onCollapse(CollapseItemEvent<ContentPanel> event) {
				if (event.getItem() == eastPanel) {
					if (treeCondView != null && treeCondView.getTree() != null) {
						if (treeCondView.getTree().getStore().getRootItems().size() > 0) {
							treeCondView.getTree().getSelectionModel().select(treeCondView.getTree().getStore().getRootItems().get(0), false);
						}
						if (treeCondView.getTree().getCheckedSelection()!=null && treeCondView.getTree().getCheckedSelection().size()>0) {
							// While the cascade style is CHILDREN, both check handlers in
							// addTreeHandlers skip their work, so unchecking nodes here does not
							// start a refresh for each node; NONE is restored afterwards.
							treeCondView.getTree().setCheckStyle(CheckCascade.CHILDREN);
							for (TreeNodeDto item : treeCondView.getTree().getCheckedSelection()) {
								treeCondView.getTree().setChecked(item, CheckState.UNCHECKED);
							}
							treeCondView.getTree().setCheckStyle(CheckCascade.NONE);
						}
					}
					if (tableGridView != null && getConfig().getConditionId() != null && !getConfig().getConditionId().equals("0")) {
						tableGridView.getFilters().clearFilters();
					}
					setConditionId("0");
					if (treeCondView != null && treeCondView.isReady()) refresh();
					setConditionsCheck();
				} else if (event.getItem() == westPanel) {
					// The isFolders guard refreshes only when the flag really changes; the expand
					// handler below is the mirror image.
					if (getConfig().isFolders()) {
						getConfig().setFolders(false);
						refresh();
					}
				}
			}
		});

		container.addExpandHandler(new ExpandItemEvent.ExpandItemHandler<ContentPanel>() {
			@Override
			public void onExpand(ExpandItemEvent<ContentPanel> event) {
				if (event.getItem() == westPanel) {
					if (!getConfig().isFolders()) {
						getConfig().setFolders(true);
						refresh();
					}
				}
			}
		});
		
		return container;
	}
	
	/**
	 * Called from createGrid after the trees are rebuilt, so the handlers attach to the current
	 * tree instances; trees from earlier loads keep their own handlers.
	 */
	private void addTreeHandlers() {
		treeFolderView.getTree().getSelectionModel().addSelectionHandler(new SelectionHandler<TreeNodeDto>() {
			@Override
			public void onSelection(SelectionEvent<TreeNodeDto> event) {
				// A plain selection filters the grid by folder only when no folder is checked, so
				// checked folders take precedence; this reloads the grid directly instead of
				// calling refresh.
				if (treeFolderView.getTree().getCheckedSelection().size()==0) {
					TreeNodeDto select = event.getSelectedItem();
					setFolderId(select.getId());
					tableGridView.refresh();
				}
			}			
		});
		treeFolderView.getTree().addCheckChangedHandler(new CheckChangedHandler<TreeNodeDto>(){
			@Override
			public void onCheckChanged(CheckChangedEvent<TreeNodeDto> event) {
				// Builds a semicolon list of the event's items: ids 5 and 8 give ";5;8", and the
				// leading separator is cut to "5;8". With no items it falls back to the selected
				// folder's id, which assumes a selection exists.
				if (treeFolderView.getTree().getCheckStyle() != CheckCascade.CHILDREN) {
					String checklist = "";
					for (TreeNodeDto item : event.getItems()) {
						checklist = checklist + ";" + item.getId(); 
					}
					if (!checklist.isEmpty()) {
						checklist = checklist.substring(1);
					} else {
						checklist = treeFolderView.getTree().getSelectionModel().getSelectedItem().getId();
					}
					setFolderId(checklist);
					tableGridView.refresh();
				}
			}
		});
		treeCondView.getTree().getSelectionModel().addSelectionHandler(new SelectionHandler<TreeNodeDto>() {
			@Override
			public void onSelection(SelectionEvent<TreeNodeDto> event) {
				// Selection counts only when nothing is checked or the only checked node is the
				// root "0"; otherwise the checked set defines the condition.
				if (treeCondView.getTree().getCheckedSelection().size()==0 || (treeCondView.getTree().getCheckedSelection().size()==1 && treeCondView.getTree().getCheckedSelection().get(0).getId().equals("0"))) {
					String checklist = event.getSelectedItem().getId();
					// Filters are cleared only when moving from an active non-zero condition to
					// "0", so choosing "0" twice clears nothing the second time.
					if (checklist.equals("0") && tableGridView != null && getConfig().getConditionId() != null && !getConfig().getConditionId().equals("0")) {
						tableGridView.getFilters().clearFilters();
					}
					setConditionId(checklist);
					if (treeCondView.isReady()) refresh();
					setConditionsCheck();
				}
			}			
		});
		// Checking the root "0" toggles between its two captions and the config's exists flag, and
		// then reloads the tables on the form. The toggle is allowed only when the config has
		// parent attributes and no cid; otherwise the check is cancelled.
		treeCondView.getTree().addBeforeCheckChangeHandler(new BeforeCheckChangeHandler<TreeNodeDto>(){
			@Override
			public void onBeforeCheckChange(BeforeCheckChangeEvent<TreeNodeDto> event) {
				if (event.getItem().getId().equals("0")) {
					if (getConfig().getPid().size()>0 && getConfig().getCid() == null) {
						if (event.getItem().getName().equals("Все значения")) {
							event.getItem().setName("Наличие записей");
							getConfig().setExists(true);
						} else {
							event.getItem().setName("Все значения");
							getConfig().setExists(false);
						}
						// Updating the store redraws the node with its new caption.
						treeCondView.getTree().getStore().update(event.getItem());
						refreshTablesOnForm(null);
					}
					else event.setCancelled(true);
				}
			}
		});
		// Builds a comma list of checked ids and skips "0": checked "0", "12" and "15" give
		// "12,15". With nothing else checked it falls back to the selected node's id. refresh
		// loads stored filters only for a single id without a comma, so several checked conditions
		// go straight to the other branches.
		treeCondView.getTree().addCheckChangedHandler(new CheckChangedHandler<TreeNodeDto>(){
			@Override
			public void onCheckChanged(CheckChangedEvent<TreeNodeDto> event) {
				if (treeCondView.getTree().getCheckStyle() != CheckCascade.CHILDREN) {
					String checklist = null;
					for (TreeNodeDto item : event.getItems()) {
						if (!item.getId().equals("0"))
							checklist = (checklist==null?item.getId():checklist + "," + item.getId());
					}
					if (checklist==null) checklist = treeCondView.getTree().getSelectionModel().getSelectedItem().getId();
					setConditionId(checklist);
					// A result of "0" means no condition applies, so the grid filters are cleared
					// before the reload.
					if (checklist.equals("0") && tableGridView != null) {
						tableGridView.getFilters().clearFilters();
					}
					refresh();
					setConditionsCheck();
				}
			}
		});
	}
	
	public RecordView getRecordview() {
		return recordview;
	}

	public SplitButton getAddRecord() {
		return addRecord;
	}
	
	public SplitButton getCopyRecord() {
		return copyRecord;
	}

	public SplitButton getEditRecord() {
		return editRecord;
	}

	public SplitButton getViewRecord() {
		return viewRecord;
	}

	public SplitButton getDelRecord() {
		return delRecord;
	}

	public SplitButton getConfigTables() {
		return configTables;
	}

	public Menu getProceduresMenu() {
		return proceduresMenu;
	}

	public Menu getReportsMenu() {
		return reportsMenu;
	}

	/**
	 * Assembles one menu tree and numbers entries in order: table actions first, then the grid
	 * node's own items and groups shifted past them, then "Действия", then "Отчеты", then
	 * ConfigTables last. Example: table actions give position 1; a grid item at 2 and a group at 3
	 * become 3 and 4; the procedures and reports groups take 5 and 6, and ConfigTables takes 7.
	 */
	public void createMenu() {
		MenuGroupNode menu = new MenuGroupNode();
		ActionNode cfg = null;
		int i = 0;
		
		// Table actions are offered only when neither the grid's readonly flag nor the table's
		// virtual flag equals "true" (ignoring case); null counts as not set.
		if (getTableNode().actions.size()>0 && (getGridNode().readonly == null || !getGridNode().readonly.equalsIgnoreCase("true")) && (getTableNode().virtual == null || !getTableNode().virtual.equalsIgnoreCase("true"))) {
			MenuItemNode mi = new MenuItemNode();
			for (ActionNode a : getTableNode().actions) {
				// ConfigTables is pulled out of whatever list it sits in and appended once at the
				// end; if several lists contain one, the last one seen is kept.
				if (a.code.equals("ConfigTables")) cfg = a;
				else mi.actions.add(a);
			}
			if (mi.actions.size() > 0) {
				i++;
				mi.position = i;
				menu.items.add(mi);
			}
		}
		
		// ni tracks the highest position used so far, so the groups that follow are numbered after
		// the grid node's entries.
		int ni = i;
		for (MenuGroupNode m : getGridNode().menus) {
			for (MenuItemNode n : m.items) {
				MenuItemNode mi = new MenuItemNode(); 
				mi.position = n.position + i;
				mi.code = n.code;
				mi.name = n.name;
				mi.forms.addAll(n.forms);
				mi.reports.addAll(n.reports);
				for (ActionNode a : n.actions) {
					if (a.code.equals("ConfigTables")) cfg = a;
					else mi.actions.add(a);
				}
				// An item is kept only if it still has actions after ConfigTables is removed, even
				// when it carries forms or reports.
				if (mi.actions.size() > 0) {
					menu.items.add(mi);
					if (ni < mi.position) ni = mi.position;
				}
			}
			for (MenuGroupNode n : m.menugroups) {
				// The shift is written into the grid node's own group object, not a copy, before
				// the group is added to the new menu.
				n.position += i;
				menu.menugroups.add(n);
				if (ni < n.position) ni = n.position;
			}
		}
		i = ni;
		
		if (getGridNode().actions.size()>0) {
			MenuGroupNode submenu = new MenuGroupNode();
			submenu.code = "procedures";
			submenu.name = "Действия";
			i++;
			submenu.position = i;
			MenuItemNode mi = new MenuItemNode();
			mi.actions.addAll(getGridNode().actions);
			submenu.items.add(mi);
			menu.menugroups.add(submenu);
		}
		if (getGridNode().reports.size()>0) {
			MenuGroupNode submenu = new MenuGroupNode();
			submenu.code = "reports";
			submenu.name = "Отчеты";
			i++;
			submenu.position = i;
			MenuItemNode mi = new MenuItemNode();
			mi.reports.addAll(getGridNode().reports);
			submenu.items.add(mi);
			menu.menugroups.add(submenu);
		}
		
		if (cfg != null) {
			MenuItemNode mi = new MenuItemNode();
			i++;
			mi.position = i;
			mi.actions.add(cfg);
			menu.items.add(mi);
		}
	
		// MenuView renders the assembled tree; its widget is used as a Menu.
		if (menu.items.size()>0 || menu.menugroups.size()>0) {
			gridmenu = (Menu) new MenuView(this, menu).asWidget();
		} else {
			gridmenu = null;
		}

	}
	
	public Menu getGridmenu() {
		return gridmenu;
	}

	public HashMap<String,ActionGridView> getActions() {
		return actions;
	}

	/**
	 * root is true when there is no tree or selection, or when the selected id is "0"; check is
	 * true when there is no tree or any node is checked. Add needs nothing checked; update, delete
	 * and save also need a selected non-root condition. All four actions must already be
	 * registered by asWidget.
	 */
	public void setConditionsCheck() {
		boolean root = (treeCondView != null && treeCondView.getTree() != null && treeCondView.getTree().getSelectionModel() != null && treeCondView.getTree().getSelectionModel().getSelectedItem()!=null ? (treeCondView.getTree().getSelectionModel().getSelectedItem().getId().equals("0")) : true);
		boolean check = (treeCondView != null && treeCondView.getTree() != null && treeCondView.getTree().getCheckedSelection() != null ? treeCondView.getTree().getCheckedSelection().size()>0  : true);
		getActions().get("InsertCondition").setEnabled(!check);
		getActions().get("UpdateCondition").setEnabled(!root && !check);
		getActions().get("DeleteCondition").setEnabled(!root && !check);
		getActions().get("SaveCondition").setEnabled(!root && !check);
	}
	
	/**
	 * First enables every action except the condition ones and MoveFolder, then narrows the set
	 * step by step; the blanket enable must come first or the later disables would be undone.
	 */
	public void setActionsCheck() {
		boolean bParentNull = false;

		for (ActionGridView gridaction : actions.values()) {

			// Any code containing "Condition" is left to setConditionsCheck.
			if (gridaction.getActionNode().code.contains("Condition")) continue;

			// MoveFolder is never enabled here; when something else has enabled it, the grid is
			// made a drag source once. This needs tableGridView to exist.
			if (gridaction.getActionNode().code.equals("MoveFolder")) {
				if (getActions().get("MoveFolder").isEnabled()) {
					// включение перетаскивания
				    dragSource = (dragSource != null ? dragSource : new GridDragSource(tableGridView.getGrid()));
				}
				continue;
			}
			
			gridaction.setEnabled(true); 
		}

		// справочник с собственной иерархией: каталоги недоступны
		if (getConfig().isFolders()) {
			// A table with its own hierarchy column uses that column instead of folders, so all
			// folder editing is off; otherwise a selected node with a null id still allows
			// inserting but not updating or deleting.
			if (getTableNode().hid != null && !getTableNode().hid.trim().isEmpty()) {
				getActions().get("InsertFolder").setEnabled(false);
				getActions().get("UpdateFolder").setEnabled(false);
				getActions().get("DeleteFolder").setEnabled(false);
			// выбран узел структуры без идентификатора
			} else if (treeFolderView.getTree().getSelectionModel().getSelectedItem() != null && treeFolderView.getTree().getSelectionModel().getSelectedItem().getId() == null) {
				getActions().get("UpdateFolder").setEnabled(false);
				getActions().get("DeleteFolder").setEnabled(false);				
			}
		}

		// A single parent attribute with a null or blank value marks the record set as having no
		// parent, which blocks all record edits below.
		for (AttributeNode parent : getConfig().getPid()) {
			if (parent.value == null || parent.value.trim().isEmpty()) {
				bParentNull = true;
				break;
			}
		}
		
		// Without a parent, or when the config is readonly and the grid has no status, every edit
		// action is off. Otherwise, having no current record turns off copy, update and delete,
		// and readonly with a status still allows insert and copy but not update or delete.
		if (bParentNull || (getConfig().isReadonly() && !tableGridView.hasStatus())) {
			if (getActions().get("Insert") != null) {
				getActions().get("Insert").setEnabled(false);
			}
			if (getActions().get("Copy") != null) {
				getActions().get("Copy").setEnabled(false);
			}
			if (getActions().get("Update") != null) {
				getActions().get("Update").setEnabled(false);
			}
			if (getActions().get("Delete") != null) {
				getActions().get("Delete").setEnabled(false);
			}
		} else {
			if (getConfig().getRecordId() == null || getConfig().getRecordId().isEmpty()) {
				if (getActions().get("Copy") != null) {
					getActions().get("Copy").setEnabled(false);
				}
				if (getActions().get("Update") != null) {
					getActions().get("Update").setEnabled(false);
				}
				if (getActions().get("Delete") != null) {
					getActions().get("Delete").setEnabled(false);
				}
			} else if (getConfig().isReadonly() && tableGridView.hasStatus()) {
				if (getActions().get("Update") != null) {
					getActions().get("Update").setEnabled(false);
				}
				if (getActions().get("Delete") != null) {
					getActions().get("Delete").setEnabled(false);
				}
			}
		}
		
		// View needs a current record regardless of the branches above.
		if ((getConfig().getRecordId() == null || getConfig().getRecordId().isEmpty()) && getActions().get("View") != null) {
			getActions().get("View").setEnabled(false);
		}
		
	}
	
	@Override
	public void setRecordId(String recordId) {
		super.setRecordId(recordId);
		// Each record change re-runs the enable pass, so the toolbar follows the grid's selection.
		setActionsCheck();
	}
	
	/**
	 * Returns the selected folder's id only when folders are on and the tree exists, and null
	 * otherwise; with folders on it assumes a node is selected.
	 */
	public String getHid() {
		String result = null;
		if (getConfig().isFolders() && treeFolderView != null && treeFolderView.getTree() != null) {
			result = treeFolderView.getTree().getSelectionModel().getSelectedItem().getId();
		}
		return result;
	}

	public void setSelectId(String selectId) {
		if (tableGridView != null) {
			tableGridView.setSelectId(selectId);
		}
	}

	/**
	 * Valid only after createGrid's callback has built the grid.
	 */
	public Grid<Map<String, String>> getGrid() {
		return tableGridView.getGrid();
	}
	
	public void setRecordInfo(String recinfo) {
		if (tableGridView != null) {
			tableGridView.setRecordInfo(recinfo);
		}
	}

	public void setStatusCheck(Map<String, String> select) {
		if (tableGridView != null) {
			tableGridView.setStatusCheck(select);
		}
	}

	public GridNode getGridNode() {
		return (GridNode) getNode();
	}

	public TableNode getTableNode() {
		// Every table-level lookup in this view uses the first table of the grid node.
		return getGridNode().tables.get(0);
	}

	public BaseTree getTreeFolderView() {
		return treeFolderView;
	}

	public BaseTree getTreeCondView() {
		return treeCondView;
	}

	public GridFilters<Map<String, String>> getFilters() {
		return tableGridView != null ? tableGridView.getFilters() : null;
	}
	
	public void setFilters(GridFilters<Map<String, String>> filters) {
		if (tableGridView != null) {
			tableGridView.setFilters(filters);
		}
	}
	
	@Override
	public void refresh() {
		if (tableGridView != null) {
			String idlist = getConfig().getConditionId();
			if (getConfig().isConditions() && idlist != null && !idlist.equals("0") && idlist.indexOf(",")==-1) {
				HashMap<String,String> data = new HashMap<String,String>();
				// The single id is sent in brackets, so condition "12" is sent as idlist "[12]".
				data.put("idlist", "[" + idlist + "]");
				srv.doActionMap("procedure", "p_system_get_filters", data, null, new AsyncCallback<List<HashMap<String,String>>>() {
					@Override
					public void onFailure(Throwable caught) {
						// The failure is rethrown from the callback, so it ends up as an uncaught
						// client exception and the filters stay as they were.
						throw new RuntimeException(caught);
					}
					@Override
					public void onSuccess(List<HashMap<String,String>> result) {
						tableGridView.getFilters().clearFilters();
						// Rows are grouped by field: two rows for PRICE and one for NAME give a
						// list of two configs and a list of one, and each list replaces that
						// column filter's configuration.
						HashMap<String, List<FilterConfig>> fl = new HashMap<String, List<FilterConfig>>();
						for (HashMap<String, String> rec : result) {
							if (!fl.containsKey(rec.get("field"))) fl.put(rec.get("field"), new ArrayList<FilterConfig>());
							FilterConfig f = new FilterConfigBean();
							f.setField(rec.get("field"));
							f.setType(rec.get("type"));
							f.setComparison(rec.get("comparison"));
							f.setValue(rec.get("value"));
							fl.get(rec.get("field")).add(f);
						}
						for (String k : fl.keySet()) {
							// Each returned field must have a filter registered in the grid, or
							// getFilter yields nothing to configure.
							tableGridView.getFilters().getFilter(k).setFilterConfig(fl.get(k));
						}
						// The conditions flag is turned off after the filters are applied, so a
						// later refresh no longer takes this server path.
						getConfig().setConditions(false);
					}
				});
			} else if (getConfig().isFolders() && getConfig().getPid().size()>0 && (getTableNode().hid != null && !getTableNode().hid.trim().isEmpty())) {
				if (treeFolderView != null) {
					treeFolderView.refresh();
				}
			} else {
				tableGridView.refresh();
			}
		}
	}

	public Map<String, List<Map<String, String>>> getGridConfig() {
		// The existing map is reused, so sections other than the two rebuilt here are kept.
		gridConfig = (gridConfig != null ? gridConfig : new HashMap<String, List<Map<String, String>>>());
		
		Map<String, String> tableinfo = new HashMap<String, String>();
		tableinfo.put("tableid", getTableNode().code);
		tableinfo.put("tablename", getGridNode().name);
		
		// A collapsed border region shows a CollapsePanel in place of its widget, so "folders" and
		// "conditions" record whether each side panel is currently expanded.
		tableinfo.put("folders", String.valueOf(!(container.getWestWidget() instanceof CollapsePanel)));
		tableinfo.put("folderssize", String.valueOf(westData.getSize()));
		tableinfo.put("conditions", String.valueOf(!(container.getEastWidget() instanceof CollapsePanel)));
		tableinfo.put("conditionssize", String.valueOf(eastData.getSize()));

		// autowidth is copied from the previous configtables row, defaulting to "false"; it must
		// be read before that row is replaced below.
		tableinfo.put("autowidth", gridConfig.get("configtables")!=null ? gridConfig.get("configtables").get(0).get("autowidth") : "false");
		tableinfo.put("pagesize", String.valueOf(tableGridView.getPageSize()));

		tableinfo.remove("id");
		
		List<Map<String, String>> tables = new ArrayList<Map<String, String>>();
		tables.add(tableinfo);
		gridConfig.put("configtables", tables);

		List<Map<String, String>> columns = new ArrayList<Map<String, String>>();

		// Positions start at 1 and count only columns with a non-empty path, which are skipped
		// without using up a number.
		int i = 1;
		for (ColumnConfig<Map<String, String>, ?> cm: getGrid().getColumnModel().getColumns()) {
			if (cm.getPath().isEmpty()) continue;
			
			Map<String, String> columnsinfo = null; 

			if (gridConfig.get("configcolumns") != null) {
				for (Map<String, String> col : gridConfig.get("configcolumns")) {
					// An existing column row, matched case-insensitively, is reused and changed in
					// place, so stored keys not rewritten here are kept.
					if (col.get("columnid")!= null && col.get("columnid").equalsIgnoreCase(cm.getPath())) {
						columnsinfo = col;
						// Each of these values has all its braces stripped and is wrapped exactly
						// once, so "{{red}" and "red" both become "{red}".
						if (col.get("valuefrom")!= null) columnsinfo.put("valuefrom","{" + col.get("valuefrom").replace("{", "").replace("}", "") + "}");
						if (col.get("valueto")!= null) columnsinfo.put("valueto","{" + col.get("valueto").replace("{", "").replace("}", "") + "}");
						if (col.get("valueeq")!= null) columnsinfo.put("valueeq","{" + col.get("valueeq").replace("{", "").replace("}", "") + "}");
						if (col.get("fontcolor")!= null) columnsinfo.put("fontcolor","{" + col.get("fontcolor").replace("{", "").replace("}", "") + "}");
						if (col.get("bgcolor")!= null) columnsinfo.put("bgcolor","{" + col.get("bgcolor").replace("{", "").replace("}", "") + "}");
						if (col.get("inrow")!= null) columnsinfo.put("inrow","{" + col.get("inrow").replace("{", "").replace("}", "") + "}");
						break;
					}
				}
			}
			
			columnsinfo = (columnsinfo != null) ? columnsinfo : new HashMap<String, String>();
			// Column ids are stored in upper case, while every lookup in this method compares them
			// ignoring case.
			columnsinfo.put("columnid", cm.getPath().toUpperCase());
			columnsinfo.put("position", String.valueOf(i));
			// Strips the span wrapper from the header HTML so only the caption text is stored.
			columnsinfo.put("columnname", cm.getHeader().asString().replace("<span valign=middle style='white-space: normal;'>", "").replace("</span>", ""));
			// Defaults to "string" unless a grid attribute with the same code supplies its type.
			columnsinfo.put("columntype", "string");
			for (AttributeNode attr : tableGridView.getColumns()) {
				if (attr.code.equalsIgnoreCase(cm.getPath())) {
					columnsinfo.put("columntype", attr.type);
					break;
				}
			}

			columnsinfo.put("width", String.valueOf(cm.getWidth()));
			columnsinfo.put("visible", String.valueOf(!cm.isHidden()));
			
			// These keys are dropped from reused rows before the row is saved.
			columnsinfo.remove("id");
			columnsinfo.remove("fontcolor_ret");
			columnsinfo.remove("bgcolor_ret");
			
			String svalue = "";
			// Filters come from the loader's last load config, so the grid must have loaded at
			// least once. Each matching filter adds a comma plus a JSON-like object, and the
			// leading comma is cut: two PRICE filters give "{...},{...}".
			for (FilterConfig f : ((FilterPagingLoadConfig)getFilters().getLoader().getLastLoadConfig()).getFilters()) {
				if (f.getField().equalsIgnoreCase(cm.getPath())) {
					svalue = svalue + ",{\"field\":\"" + f.getField() + "\",\"type\":\"" + f.getType() + "\",\"comparison\":" + "\"" + f.getComparison() + "\",\"value\":\"" + f.getValue() + "\"}";
				}
			}
			if (!svalue.isEmpty()) {
				columnsinfo.put("filterinfo", svalue.substring(1));
				columnsinfo.put("filter", "true");
			} else {
				// A column with no filter gets a null filterinfo rather than an empty string, and
				// "false" for filter.
				columnsinfo.put("filterinfo", null);
				columnsinfo.put("filter", "false");
			}
			
			// Defaults to "OFF", and the first sort entry for the column decides ASC or DESC.
			columnsinfo.put("sortinfo", "OFF");
			for (SortInfo f : ((FilterPagingLoadConfig)getFilters().getLoader().getLastLoadConfig()).getSortInfo()) {
				if (f.getSortField().equalsIgnoreCase(cm.getPath())) {
					if (f.getSortDir() == SortDir.ASC) {
						columnsinfo.put("sortinfo", "ASC");
					} else if (f.getSortDir() == SortDir.DESC) {
						columnsinfo.put("sortinfo", "DESC");
					}
					break;
				}
			}
			
			columns.add(columnsinfo);
			i++;
		}
		// The column section is replaced as a whole, so stored rows for columns no longer in the
		// grid are dropped.
		gridConfig.put("configcolumns", columns);

		return gridConfig;
	}
	
	/**
	 * Loads the stored settings asynchronously; on success it replaces the grid, applies the table
	 * settings or defaults, lets the owner's flags override them, rebuilds both trees, expands or
	 * collapses the side regions, wires the tree handlers and lays out again.
	 */
	public void createGrid() {
		srv.loadConfigTables(getTableNode().code.toLowerCase(), new AsyncCallback<Map<String, List<Map<String, String>>>>() {

			@Override
			public void onFailure(Throwable caught) {
				// Load failures are rethrown from the callback, and the previous grid and trees
				// stay in place.
				throw new RuntimeException(caught);
			}

			@Override
			public void onSuccess(Map<String, List<Map<String, String>>> cfg) {
				
				setGridConfig(cfg);

				if (tableGridView != null) {
					gridPanel.remove(tableGridView);
				}
				
				// The grid is built from the freshly loaded settings, the same map just stored
				// through setGridConfig.
				tableGridView = new BaseGrid(GridView.this, cfg);
				
				if (cfg.get("configtables") != null) {

					// A stored table row must contain folders, folderssize, conditions and
					// conditionssize; the sizes are parsed as doubles, so "300" becomes a 300 px
					// region.
					Map<String, String> tableinfo = cfg.get("configtables").get(0);
					
					center.setHeadingText(tableinfo.get("tablename"));

					getConfig().setFolders(tableinfo.get("folders").equalsIgnoreCase("true"));
					westData.setSize(Double.parseDouble(tableinfo.get("folderssize")));

					getConfig().setConditions(tableinfo.get("conditions").equalsIgnoreCase("true"));
					eastData.setSize(Double.parseDouble(tableinfo.get("conditionssize")));

				} else {
					center.setHeadingText(getGridNode().name);
					westData.setSize(250);
					eastData.setSize(250);
					getConfig().setFolders(true);
					getConfig().setConditions(false);
				}

				// When the owner view has a config, its folder and condition flags win over both
				// the stored and the default values.
				if (owner.getConfig() != null) {
					getConfig().setFolders(owner.getConfig().isFolders());
					getConfig().setConditions(owner.getConfig().isConditions());
				}

				gridPanel.add(tableGridView.asWidget(), new HorizontalLayoutData(1,1));

				if (treeFolderView != null) {
					treePanel.remove(treeFolderView);
				}
				
				AttributeNode hid = new AttributeNode();
				
				// With a table hierarchy column, the HID reference and the tree point back to this
				// same table through that column; otherwise they point to the "folders" table by
				// name. Either way the reference starts with an empty value.
				if (getTableNode().hid != null && !getTableNode().hid.trim().isEmpty()) {
					hid.caption = "Иерархия";
					hid.name = "Иерархия";
					hid.code = "HID";
					hid.type = "ref";
					hid.ret = getTableNode().hid;
					hid.table = getTableNode().code.toLowerCase();
					hid.value = "";

					getConfig().setHid(hid);

					treeFolderView = new BaseTree(GridView.this, getTableNode().code, getTableNode().code, getTableNode().hid);
				} else {
					hid.caption = "Каталог";
					hid.name = "Каталог";
					hid.code = "HID";
					hid.type = "ref";
					hid.ret = "name";
					hid.table = "folders";
					hid.value = "";

					getConfig().setHid(hid);

					treeFolderView = new BaseTree(GridView.this, getTableNode().code, "folders", "name");
				}

				treePanel.add(treeFolderView.asWidget(), new HorizontalLayoutData(1,1));
				
				if (treeCondView != null) {
					condPanel.remove(treeCondView);
				}
				// The conditions tree is always rebuilt from the "conditions" table, keyed by
				// name.
				treeCondView = new BaseTree(GridView.this, getTableNode().code, "conditions", "name");
				condPanel.add(treeCondView.asWidget(), new HorizontalLayoutData(1,1));

				// The regions follow the final flags, which were possibly overridden by the owner
				// above.
				if (getConfig().isFolders()) {
					container.expand(LayoutRegion.WEST);
				} else {
					container.collapse(LayoutRegion.WEST);
				}
				
				if (getConfig().isConditions()) {
					container.expand(LayoutRegion.EAST);
				} else {
					container.collapse(LayoutRegion.EAST);
				}
				
				// Must run after both trees are rebuilt, since the handlers are bound to these new
				// tree instances.
				addTreeHandlers();
				
				// The grid is refreshed here only when folders are off.
				if (!getConfig().isFolders()) refresh();

				// The new grid and trees were added after the layout was first built, so a forced
				// layout sizes them.
				container.forceLayout();
			}
		});
	}
	
	public void setGridConfig(Map<String, List<Map<String, String>>> gridConfig) {
		this.gridConfig = gridConfig;
	}
	
	/**
	 * Clears the grid filters, refreshes only when a select id is set, then selects the first root
	 * condition. treeCondView is used without a null check, so createGrid must have finished
	 * first.
	 */
	public void remFilters() {
		if (tableGridView != null) {
			tableGridView.getFilters().clearFilters();
		}
		if (getConfig().getSelectId() != null) refresh();
		if (treeCondView.getTree() != null && treeCondView.getTree().getStore().getRootItems().size()>0) {
			treeCondView.getTree().getSelectionModel().select(treeCondView.getTree().getStore().getRootItems().get(0), false);
		}
	}
	
	@Override
	public int getGridCount() {
		// This view always holds exactly one grid.
		return 1;
	}
	
	@Override
	public void setGridHeight(int height) {
		// The height is only stored here; this class reads it back solely through getHeight.
		this.height = height;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
