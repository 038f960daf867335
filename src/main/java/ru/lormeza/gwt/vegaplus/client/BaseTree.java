/*
 * Builds a lazily loaded, checkable GXT tree of TreeNodeDto records whose children come from the
 * server through getTreeNodeChildrens, passing the lowercased table names and the owning
 * GridView's current config. A context menu wires add, rename, delete and deep expand/collapse to
 * actions looked up by name in the GridView. Condition trees also get a save entry; other trees
 * get a cascading check list entry and drag-and-drop moves. asWidget must run before refresh or
 * getTree do anything useful, since it creates the tree, loader and panel. refresh clears the
 * ready flag, and the next load sets it after selecting the first root node.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.data.shared.loader.ChildTreeStoreBinding;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.dnd.core.client.DndDropEvent;
import com.sencha.gxt.dnd.core.client.DropTarget;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.BeforeCheckChangeEvent;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.lormeza.gwt.vegaplus.client.Images.PortalImages;
import ru.lormeza.gwt.vegaplus.shared.TreeNodeDto;

public class BaseTree implements IsWidget
{
    /**
     * Async RPC stub; in this class it is used only by the proxy in asWidget to fetch child nodes.
     */
    private final GWTServiceAsync service = GWT.create(GWTService.class);
    /**
     * Created in asWidget; refresh calls load on it to reload from the root.
     */
    private TreeLoader<TreeNodeDto> loader;
    private VerticalLayoutContainer panel;
    private final GridView gridview;
    private final String tablename;
    private final String tabletree;
    private final String attrtree;
      
    private final TextField textAdd = new TextField();
    private final TextField textEdit = new TextField();
    
    private DropTarget targetDrop;    
    private Tree<TreeNodeDto, String> tree;
    /**
     * False until the first load after construction or refresh has selected the first root node;
     * isReady exposes it.
     */
    private boolean ready;
    
    /**
     * Restores non-cascading checks after the list entry cascades. It runs 1500 ms after the last
     * cascade step, re-enables the tree, and moves the selected node through two check changes
     * that end in its prior state.
     */
    private final Timer timerRefresh = new Timer()
    {
        @Override
        public void run()
        {
            // NONE is set first so the two changes below touch only the selected node, not its
            // children.
            tree.setCheckStyle(Tree.CheckCascade.NONE);
            tree.enable();
            TreeNodeDto item = tree.getSelectionModel().getSelectedItem();
            // Example: a checked node goes unchecked then checked again; an unchecked node goes
            // checked then unchecked again.
            if (tree.getChecked(item)==Tree.CheckState.CHECKED)
            {
                tree.setChecked(item, Tree.CheckState.UNCHECKED);
                tree.setChecked(item, Tree.CheckState.CHECKED);
            }
            else
            {
                tree.setChecked(item, Tree.CheckState.CHECKED);
                tree.setChecked(item, Tree.CheckState.UNCHECKED);
            }
        }
    };
    
    /**
     * Each name is lowercased, so later comparisons with "conditions" and "folders" ignore the
     * caller's case; a null argument throws here.
     */
    public BaseTree(GridView gridview, String tablename, String tabletree, String attrtree)
    {
        this.gridview = gridview;
        this.tablename = tablename.toLowerCase();
        this.tabletree = tabletree.toLowerCase();
        this.attrtree = attrtree.toLowerCase();
        this.ready = false;
    }
    
    /**
     * Store entries are keyed by node id, so ids must be distinct across the tree for lookups and
     * selection to resolve to one node.
     */
    class KeyProvider implements ModelKeyProvider<TreeNodeDto>
    {
        @Override
        public String getKey(TreeNodeDto node)
        {
            return node.getId();
        }
    }
    
    @Override
    public Widget asWidget()
    {
        // The widget is built once; later calls return the same panel without adding menus or
        // handlers again.
        if (panel!=null) return panel;
        // Suffix for action names: tabletree "conditions" gives InsertCondition, UpdateCondition
        // and DeleteCondition, and any other value gives InsertFolder and so on. Each of these
        // actions must exist in the GridView's action map.
        final String actionType;

        RpcProxy<TreeNodeDto, List<TreeNodeDto>> proxy = new RpcProxy<TreeNodeDto, List<TreeNodeDto>>()
        {
            @Override
            public void load(TreeNodeDto node, AsyncCallback<List<TreeNodeDto>> callback)
            {
                // The config is read from gridview on every load, so children fetched later
                // reflect its state at the time of expansion.
                service.getTreeNodeChildrens(tablename, tabletree, attrtree, gridview.getConfig(), node, callback);
            }
        };
        loader = new TreeLoader<TreeNodeDto>(proxy)
        {
            @Override
            public boolean hasChildren(TreeNodeDto node)
            {
                // The server-supplied flag decides whether the tree treats the node as expandable,
                // without a request to check.
                return node.isHasChildren();
            }
            
            @Override
            protected void onLoadSuccess(TreeNodeDto loadConfig, List<TreeNodeDto> result)
            {
                // super runs first so the store binding has added the result before the first root
                // item is looked up.
                super.onLoadSuccess(loadConfig, result);
                // Auto-selection happens once per construction or refresh; later child loads from
                // expanding nodes leave the selection alone.
                if (!ready)
                {
                    // Выбор первого корневого узла по умолчанию
                    tree.getSelectionModel().select(tree.getStore().getRootItems().get(0), false);
                    ready = true;
                }
            }
        };

        TreeStore<TreeNodeDto> store = new TreeStore<>(new KeyProvider());
        // The binding puts each load result into the store, as root items or as children of the
        // node that was loaded.
        loader.addLoadHandler(new ChildTreeStoreBinding<TreeNodeDto>(store));

        tree = new Tree<TreeNodeDto, String>(store, new ValueProvider<TreeNodeDto, String>()
        {
            @Override
            public String getValue(TreeNodeDto descriptor)
            {
                return descriptor.getName();
            }

            @Override
            public void setValue(TreeNodeDto object, String value)
            {

            }

            @Override
            public String getPath()
            {
                return "name";
            }
        });
        
        if (tabletree.equals("conditions"))
        {
            actionType = "Condition";
        }
        else
        {
            actionType = "Folder";
            
            // DROP в дереве папок
            targetDrop = new DropTarget(tree);
            // Each dragged item is read as a map with an "id" key, and the target's id becomes the
            // new parent "hid".
            targetDrop.addDropHandler(new DndDropEvent.DndDropHandler()
            {
                @Override
                public void onDrop(DndDropEvent event)
                {
                    // Drops are ignored unless MoveFolder is enabled and the drop lands on a node.
                    Tree.TreeNode<TreeNodeDto> target = tree.findNode((Element) event.getDragEndEvent().getNativeEvent().getEventTarget().cast());
                    if (gridview.getActions().get("MoveFolder").isEnabled() && target != null)
                    {
                        String hid = target.getModel().getId();
                        // Example: rows 5 and 7 dropped on node 3 run MoveFolder twice, first with
                        // id=5, hid=3, then with id=7, hid=3.
                        for (Map<String,String> data : (ArrayList<Map<String, String>>) event.getData())
                        {
                            // A row dropped on its own node is skipped, except in the "folders"
                            // tree, where every row is moved.
                            if (!data.get("id").equals(hid) || tabletree.equals("folders"))
                            {
                                // params are cleared before each row, so no value from the
                                // previous move or another use of the action carries over.
                                gridview.getActions().get("MoveFolder").getActionNode().params.clear();
                                gridview.getActions().get("MoveFolder").getActionNode().params.put("id", data.get("id"));
                                gridview.getActions().get("MoveFolder").getActionNode().params.put("hid", hid);
                                gridview.getActions().get("MoveFolder").setEnabled(true);
                                gridview.getActions().get("MoveFolder").execute();
                            }
                        }
                        // The grid is refreshed once after all moves, not once per row.
                        gridview.refresh();
                    }
                }
            });
        }
        
        // Контекстное меню
        final Menu menu = new Menu();
        
        // Добавление
        MenuItem menuAdd = new MenuItem("Добавить");
        // The submenu holds a text field and an OK button instead of plain items, so the new name
        // is typed inline.
        final Menu submenuAdd = new Menu();
        menuAdd.setIcon(PortalImages.INSTANCE.addFolder());
        HBoxLayoutContainer hlcAdd = new HBoxLayoutContainer();
        hlcAdd.add(textAdd);
        textAdd.setWidth(150);
        Button btnAdd = new Button("Ок");
        btnAdd.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                // The typed name goes into the action's "name" parameter before execute; the
                // action's other parameters are left as they are.
                gridview.getActions().get("Insert"+actionType).getActionNode().params.put("name", textAdd.getValue());
                gridview.getActions().get("Insert"+actionType).execute();
                // Hides the whole context menu, not just the submenu.
                menu.hide();
            }
        });
        gridview.getActions().get("Insert"+actionType).addMenuitem(menuAdd);
        hlcAdd.add(btnAdd);
        hlcAdd.setWidth(190);
        submenuAdd.add(hlcAdd);
        menuAdd.setSubMenu(submenuAdd);
        menu.add(menuAdd);
        
        // Редактирование
        MenuItem menuEdit = new MenuItem("Исправить");
        menuEdit.setIcon(PortalImages.INSTANCE.editFolder());
        final Menu submenuEdit = new Menu();
        HBoxLayoutContainer hlcEdit = new HBoxLayoutContainer();
        // Runs on both attach and detach, so each time the edit submenu opens, the field is reset
        // to the selected node's name.
        textEdit.addAttachHandler(new AttachEvent.Handler()
        {
            @Override
            public void onAttachOrDetach(AttachEvent event)
            {
                textEdit.setValue(tree.getSelectionModel().getSelectedItem().getName());
            }
        });
        textEdit.setWidth(150);
        hlcEdit.add(textEdit);
        Button btnEdit = new Button("Ок");
        btnEdit.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                gridview.getActions().get("Update"+actionType).getActionNode().params.put("name", textEdit.getValue());
                gridview.getActions().get("Update"+actionType).execute();
                menu.hide();
            }
        });
        gridview.getActions().get("Update"+actionType).addMenuitem(menuEdit);
        hlcEdit.add(btnEdit);
        hlcEdit.setWidth(190);
        submenuEdit.add(hlcEdit);
        menuEdit.setSubMenu(submenuEdit);
        menu.add(menuEdit);
        
        // Удаление
        MenuItem menuDel = new MenuItem("Удалить");
        menuDel.setIcon(PortalImages.INSTANCE.delFolder());
        menuDel.addSelectionHandler(new SelectionHandler<Item>()
        {
            @Override
            public void onSelection(SelectionEvent<Item> event)
            {
                gridview.getActions().get("Delete"+actionType).execute();
            }
        });
        gridview.getActions().get("Delete"+actionType).addMenuitem(menuDel);
        menu.add(menuDel);
        
        if (tabletree.equals("conditions"))
        {
            // Сохранить условие
            MenuItem menuSave = new MenuItem("Сохранить");
            menuSave.setIcon(PortalImages.INSTANCE.save());
            menuSave.addSelectionHandler(new SelectionHandler<Item>()
            {
                @Override
                public void onSelection(SelectionEvent<Item> event)
                {
                    gridview.getActions().get("SaveCondition").execute();
                }
            });
            gridview.getActions().get("SaveCondition").addMenuitem(menuSave);
            menu.add(menuSave);
        }
        else
        {
            // Список записей для папки
            MenuItem menuCheck = new MenuItem("Список");
            menuCheck.setIcon(PortalImages.INSTANCE.list());
            menuCheck.addSelectionHandler(new SelectionHandler<Item>()
            {
                @Override
                public void onSelection(SelectionEvent<Item> event)
                {
                    // A checked node is unchecked with the cascade on, which clears its
                    // descendants, and is then re-checked and unchecked alone under NONE. An
                    // unchecked node is checked with the cascade, and the tree stays disabled
                    // until the timer restores NONE.
                    TreeNodeDto item = tree.getSelectionModel().getSelectedItem();
                    tree.setCheckStyle(Tree.CheckCascade.CHILDREN);

                    if (tree.getChecked(item)==Tree.CheckState.CHECKED)
                    {
                        tree.setChecked(item, Tree.CheckState.UNCHECKED);
                        tree.setCheckStyle(Tree.CheckCascade.NONE);
                        tree.setChecked(item, Tree.CheckState.CHECKED);
                        tree.setChecked(item, Tree.CheckState.UNCHECKED);
                    }
                    else
                    {
                        tree.setChecked(item, Tree.CheckState.CHECKED);
                        // Disabling blocks user input on the tree until timerRefresh re-enables
                        // it.
                        tree.disable();
                        
                        // Отложенное возвращение режима отметки без каскада
                        timerRefresh.schedule(1500);
                        
                    }
                }
            });

            // While cascading, each node about to change is expanded, letting the loader fetch its
            // children so the cascade reaches them, and the 1500 ms timer restarts. Example: steps
            // at 0 ms and 800 ms put the reset at 2300 ms.
            tree.addBeforeCheckChangeHandler(new BeforeCheckChangeEvent.BeforeCheckChangeHandler<TreeNodeDto>()
            {
                @Override
                public void onBeforeCheckChange(BeforeCheckChangeEvent<TreeNodeDto> event)
                {
                    if (tree.getCheckStyle()==Tree.CheckCascade.CHILDREN)
                    {
                        timerRefresh.cancel();
                        tree.setExpanded(event.getItem(), true);
                        timerRefresh.schedule(1500);
                    }
                }
            });
            menu.add(menuCheck);
        }
        
        // Свернуть развернуть
        MenuItem menuExpanded = new MenuItem("Свернуть/ Развернуть");
        menuExpanded.setIcon(PortalImages.INSTANCE.expand());
        menuExpanded.addSelectionHandler(new SelectionHandler<Item>()
        {
            @Override
            public void onSelection(SelectionEvent<Item> event)
            {
                TreeNodeDto item = tree.getSelectionModel().getSelectedItem();
                // Toggles the selected node's whole subtree, because the third argument makes the
                // expand or collapse deep.
                if (tree.findNode(item).isExpanded()) tree.setExpanded(item, false, true);
                else tree.setExpanded(item, true, true);
            }
        });
        menu.add(menuExpanded);
        
        tree.setContextMenu(menu);
        tree.setLoader(loader);
        tree.getStyle().setLeafIcon(PortalImages.INSTANCE.folder());
        tree.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
        // Checkboxes are on, but NONE keeps each check on its own node except during the list
        // entry's cascade.
        tree.setCheckable(true);
        tree.setCheckStyle(Tree.CheckCascade.NONE);
        
        panel = new VerticalLayoutContainer();
        // 1,1 makes the tree fill the panel in both directions.
        panel.add(tree, new VerticalLayoutContainer.VerticalLayoutData(1,1));
        return panel;
    }
    
    public String getTabletree()
    {
        return tabletree;
    }
    
    public String getAttrtree()
    {
        return attrtree;
    }
    
    public Tree<TreeNodeDto, String> getTree()
    {
        return tree;
    }
    
    public void refresh()
    {
        // Does nothing before asWidget, since tree is null until then.
        if (tree!=null && gridview!=null)
        {
            ready = false;
            // load with no config reloads from the root; onLoadSuccess then selects the first root
            // and sets ready again.
            loader.load();
        }
    }
    
    public boolean isReady()
    {
        return ready;
    }
}
