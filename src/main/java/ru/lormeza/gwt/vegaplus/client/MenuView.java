/*
 * Builds a GXT menu tree from a MenuGroupNode and wires each entry to what it runs. Child groups
 * and items are walked together in position order. Groups recurse into submenus, while each item
 * contributes entries for its actions, for its reports, or, when it has neither, for its forms.
 * Entries that share an action or report code within one menu are merged into a single MenuItem.
 * With a GridView owner, actions and reports go into the grid's action map keyed by code and are
 * tied to its toolbar buttons or copied into its procedures and reports menus. Otherwise a click
 * creates a fresh ActionView or ReportView, and forms open as tabs in the owning ModuleView.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.TabItemConfig;
import com.sencha.gxt.widget.core.client.TabPanel;
import com.sencha.gxt.widget.core.client.menu.Item;
import com.sencha.gxt.widget.core.client.menu.Menu;
import com.sencha.gxt.widget.core.client.menu.MenuItem;

import java.util.Comparator;
import java.util.stream.Stream;

import ru.lormeza.gwt.vegaplus.client.Images.PortalImages;
import ru.lormeza.gwt.vegaplus.shared.FormRoot;
import ru.lormeza.gwt.vegaplus.shared.MenuGroupNode;
import ru.lormeza.gwt.vegaplus.shared.MenuItemNode;

public class MenuView extends NodeView {
    private final GWTServiceAsync srv = GWT.create(GWTService.class);
    /**
     * Built once in the constructor and returned as the widget every time.
     */
    private Menu menu;
    /**
     * Unit of the owning grid's table when the owner is a GridView, otherwise the module node's
     * unit.
     */
    private String unit;

    public MenuView(NodeView owner, MenuGroupNode menugroupnode) {
        super(owner, menugroupnode);
        if(owner instanceof GridView) {
            unit = ((GridView)owner).getTableNode().unit;
        } else {
            unit = getModule().getModuleNode().unit;
        }
        // Runs after super(owner, ...), so owner and getModule() are available to the handlers
        // built here.
        menu = createMenu(menugroupnode);
    }

    @Override
    public Widget asWidget() {
        return menu;
    }
    
    /**
     * Recursive: each nested MenuGroupNode gets its own Menu, and merging by item id works only
     * within that one Menu.
     */
    Menu createMenu(MenuGroupNode m) {
        Menu menu = new Menu();
        // Groups and items share one sort by position, so they interleave. A group at position 2
        // and an item at position 1 give the item first.
        Stream.concat(m.menugroups.stream(), m.items.stream()).sorted(Comparator.comparing(p -> 
            p.position)).forEach(x -> {
            if(x instanceof MenuGroupNode) {
                Menu submenu = createMenu((MenuGroupNode)x);
                // A group is added only when its submenu holds at least one widget, so groups with
                // nothing beneath them vanish.
                if(submenu.getWidgetCount() > 0) {
                    MenuItem mi = new MenuItem(x.name);
                    // Group icon depends on its code: procedures and reports get their own icons,
                    // and any other code gets the generic menu icon.
                    if(x.code.equals("procedures")) {
                        mi.setIcon(PortalImages.INSTANCE.procedures());                    
                    } else if(x.code.equals("reports")) {
                        mi.setIcon(PortalImages.INSTANCE.reports());                    
                    } else {
                        mi.setIcon(PortalImages.INSTANCE.menu());
                    }
                    mi.setSubMenu(submenu);
                    menu.add(mi);
                }
            } else {
                ((MenuItemNode)x).actions.stream().forEach(action -> {
                    // Looks up an item created earlier in this menu under the same action code;
                    // found, it is reused instead of adding a duplicate.
                    MenuItem mi2 = (MenuItem) menu.getItemByItemId(action.code);
                    MenuItem mi = mi2;
                    if(mi2 == null) {
                        mi = new MenuItem(x.name);
                        mi.setItemId(action.code);
                        menu.add(mi);
                        // New items stay hidden until all wiring for this action is done.
                        mi.setVisible(false);
                    }
                    // The item keeps the MenuItemNode name unless that name is empty or the node
                    // has several actions. For example, a node named Records with one action Add
                    // shows Records; with actions Add and Delete it gives two entries, Add and
                    // Delete.
                    if((mi.getText().isEmpty()) || (((MenuItemNode)x).actions.size() > 1)) {
                        mi.setText(action.name);
                    }
                    // When the menu item carries forms, they replace the action's own form list.
                    if(((MenuItemNode)x).forms.size() > 0) {
                        action.forms.clear();
                        action.forms.addAll(((MenuItemNode)x).forms);
                    }
                    if(owner instanceof GridView) {
                        // One ActionGridView per code: a repeated code only swaps in the newer
                        // node, so buttons and menu items already attached keep working.
                        if(((GridView)owner).getActions().containsKey(action.code)) {
                            ((GridView)owner).getActions().get(action.code).setNode(action);
                        } else {
                            ((GridView)owner).getActions().put(action.code, new ActionGridView(owner, action));
                        }
    
                        // The standard record actions bind the grid's matching toolbar button to
                        // the shared ActionGridView.
                        if(action.code.equals("Insert")) {
                            mi.setIcon(PortalImages.INSTANCE.addRecord());
                            ((GridView)owner).getActions().get(action.code).
                                                            addButton(((GridView)owner).getAddRecord());
                        } else if(action.code.equals("Copy")) {
                            mi.setIcon(PortalImages.INSTANCE.copyRecord());
                            ((GridView)owner).getActions().get(action.code).
                                                            addButton(((GridView)owner).getCopyRecord());
                        } else if(action.code.equals("Update")) {
                            mi.setIcon(PortalImages.INSTANCE.editRecord());
                            ((GridView)owner).getActions().get(action.code).
                                                            addButton(((GridView)owner).getEditRecord());                            
                        } else if (action.code.equals("View")) {
                            mi.setIcon(PortalImages.INSTANCE.viewRecord());
                            ((GridView)owner).getActions().get(action.code).
                                                            addButton(((GridView)owner).getViewRecord());
                        } else if(action.code.equals("Delete")) {
                            mi.setIcon(PortalImages.INSTANCE.delRecord());
                            ((GridView)owner).getActions().get(action.code).
                                                            addButton(((GridView)owner).getDelRecord());
                        } else if(action.code.equals("ConfigTables")) {
                            mi.setIcon(PortalImages.INSTANCE.config());
                            ((GridView)owner).getActions().get(action.code).
                                                            addButton(((GridView)owner).getConfigTables());                                                
                        } else if(action.code.equals("MoveFolder")) {
                            ((GridView)owner).getActions().get(action.code).setEnabled(true);
                        } else {
                            // Any other action gets an icon by code and, below, a copy in the
                            // grid's procedures menu.
                            if(action.code.equals("uploadFilelinks")) {
                                mi.setIcon(PortalImages.INSTANCE.uploadFile());                                
                            } else if(action.code.equals("addFilelinks")) {
                                mi.setIcon(PortalImages.INSTANCE.uploadFile());
                            } else if(action.code.equals("loadFilelinks")) {
                                mi.setIcon(PortalImages.INSTANCE.loadFile());
                            } else if(action.code.equals("uploadReports")) {
                                mi.setIcon(PortalImages.INSTANCE.reports());
                            } else if(action.code.equals("PasswordChange") || action.code.equals("PasswordChangeExit")) {
                                mi.setIcon(PortalImages.INSTANCE.key());
                            } else {
                                mi.setIcon(PortalImages.INSTANCE.procedures());
                            }
                            // This copy is added on every pass, even when mi was reused, so a
                            // repeated code adds one more procedures entry each time.
                            MenuItem proc_mi = new MenuItem(mi.getText());
                            proc_mi.setIcon(PortalImages.INSTANCE.procedures());
                            proc_mi.addSelectionHandler((SelectionEvent<Item> e)
                                   -> ((GridView)owner).getActions().get(action.code).execute());
                            ((GridView)owner).getProceduresMenu().add(proc_mi);                            
                            ((GridView)owner).getActions().get(action.code).addMenuitem(proc_mi);
                        }
                        // The handler and registration happen only on first creation; a reused
                        // item already has them, and a second handler would run execute twice per
                        // click.
                        if(mi2 == null) {
                            mi.addSelectionHandler((SelectionEvent<Item> e) 
                                        -> ((GridView)owner).getActions().get(action.code).execute());
                            ((GridView)owner).getActions().get(action.code).addMenuitem(mi);
                        }
                    } else {
                        if(action.code.equals("Exit")) {
                            mi.setIcon(PortalImages.INSTANCE.exit());
                        } else if(action.code.equals("Help")) {
                            mi.setIcon(PortalImages.INSTANCE.help());
                        } else if(action.code.equals("ConfigLoad")) {
                            mi.setIcon(PortalImages.INSTANCE.configLoad());
                        } else if(action.code.equals("ConfigExport")) {
                            mi.setIcon(PortalImages.INSTANCE.configExport());
                        } else if(action.code.equals("uploadReports")) {
                            mi.setIcon(PortalImages.INSTANCE.reports());
                        } else if(action.code.equals("PasswordChange") || action.code.equals("PasswordChangeExit")) {
                            mi.setIcon(PortalImages.INSTANCE.key());
                        } else {
                            mi.setIcon(PortalImages.INSTANCE.procedures());
                        }
                        // Outside a grid, each click builds a fresh ActionView. A reused item keeps the
                        // handler of its first creation.
                        if(mi2 == null) {
                            mi.addSelectionHandler((SelectionEvent<Item> e) -> {
                                new ActionView(owner, action).execute();
                            });
                        }
                    }
                    // MoveFolder items stay hidden; a reused item keeps whatever visibility it
                    // already had.
                    if((mi2 == null) && (!action.code.equals("MoveFolder"))) {
                        mi.setVisible(true);
                    }
                });
                
                ((MenuItemNode)x).reports.stream().forEach(report -> {
                    // Reports follow the same merge-by-code pattern as actions, keyed by report
                    // code.
                    MenuItem mi2 = (MenuItem) menu.getItemByItemId(report.code);
                    MenuItem mi = mi2;
                    if(mi2 == null) {
                        mi = new MenuItem(x.name);
                        mi.setItemId(report.code);
                        menu.add(mi);
                        mi.setVisible(false);
                    }
                    if((mi.getText().isEmpty()) || (((MenuItemNode)x).reports.size() > 1)) {
                        mi.setText(report.name);
                    }
                    if(((MenuItemNode)x).forms.size() > 0) {
                        report.forms.clear();
                        report.forms.addAll(((MenuItemNode)x).forms);
                    }
                    // The report node is tagged with type report before it goes to ActionGridView
                    // or ReportView.
                    report.type = "report"; 
                    mi.setIcon(PortalImages.INSTANCE.reports());
                    if(owner instanceof GridView) {
                        if(((GridView)owner).getActions().containsKey(report.code)) {
                            ((GridView)owner).getActions().get(report.code).setNode(report);
                        } else {
                            ((GridView)owner).getActions().put(report.code, new ActionGridView(owner, report));
                        }
                        // As with procedures, each pass adds a fresh copy to the grid's reports
                        // menu, whether or not mi was reused.
                        MenuItem rep_mi = new MenuItem(mi.getText());
                        rep_mi.setIcon(PortalImages.INSTANCE.reports());
                        rep_mi.addSelectionHandler((SelectionEvent<Item> e)
                               -> ((GridView)owner).getActions().get(report.code).execute());
                        ((GridView)owner).getActions().get(report.code).addMenuitem(rep_mi);                        
                        ((GridView)owner).getReportsMenu().add(rep_mi);
                        if(mi2 == null) {
                            mi.addSelectionHandler((SelectionEvent<Item> e) 
                                    -> ((GridView)owner).getActions().get(report.code).execute());
                           ((GridView)owner).getActions().get(report.code).addMenuitem(mi);
                        }
                    } else {
                        // Outside a grid, each click builds a fresh ReportView. A reused item keeps the
                        // handler of its first creation.
                        if(mi2 == null) {
                            mi.addSelectionHandler((SelectionEvent<Item> e) -> {
                                new ReportView(owner, report).execute();
                            });
                        }
                    }
                    if(mi2 == null) {
                        mi.setVisible(true);
                    }
                });

                    // Forms get entries only when the item has no actions and no reports; there is
                    // no merging here, so each form always gets a new MenuItem.
                    if((((MenuItemNode)x).actions.size() == 0) && (((MenuItemNode)x).reports.size() == 0)) {
                        ((MenuItemNode)x).forms.stream().forEach(form -> {
                            MenuItem mi = new MenuItem(x.name);
                            if((mi.getText().isEmpty()) || (((MenuItemNode)x).forms.size() > 1)) {
                                mi.setText(form.name);
                            }
                            // A form with a null or blank code gets an entry with no click
                            // handler.
                            if((form.code != null) && (!form.code.trim().isEmpty())) {
                                mi.addSelectionHandler((SelectionEvent<Item> e) -> {
                                    // The fetch uses the module node's unit, not the unit field,
                                    // even inside a grid.
                                    srv.fetchForm(form.code, getModule().getModuleNode().unit, new AsyncCallback<FormRoot>() {
                                        @Override
                                        public void onFailure(Throwable caught) {
                                            throw new RuntimeException(caught);
                                        }
                                        @Override
                                        public void onSuccess(FormRoot result) {
                                            // An empty form list in the reply opens nothing;
                                            // otherwise only the first form is shown.
                                            if (result.forms.size() > 0) {
                                                // Requires the owner to be a ModuleView; the cast
                                                // runs only when the reply arrives.
                                                TabPanel tabPanel = ((ModuleView)owner).getTabPanel();
                                                // On first use the hidden tab panel is shown and
                                                // sized to its parent's current height.
                                                if (!tabPanel.isVisible()) {
                                                    tabPanel.setVisible(true);
                                                    tabPanel.setHeight(tabPanel.getParent().getOffsetHeight());
                                                }
                                                tabPanel.add(new FormView(owner, result.forms.get(0)), new TabItemConfig(form.name, true));
                                                // The tab just added is last, so it becomes the
                                                // active one.
                                                tabPanel.setActiveWidget(tabPanel.getWidget(tabPanel.getWidgetCount() - 1));
                                            }
                                        }
                                    });  
                                });
                            }

                            // Icon by form code; any other code gets the generic forms icon.
                            if ("ConfigTables".equals(form.code)) {
                                mi.setIcon(PortalImages.INSTANCE.config());
                            } else if ("Users".equals(form.code)) {
                                mi.setIcon(PortalImages.INSTANCE.users());
                            } else if ("Roles".equals(form.code)) {
                                mi.setIcon(PortalImages.INSTANCE.roles());
                            } else if ("Options".equals(form.code)) {
                                mi.setIcon(PortalImages.INSTANCE.options());                             
                            } else if ("Filelinks".equals(form.code)) {
                                mi.setIcon(PortalImages.INSTANCE.filelinks());
                            } else {
                                mi.setIcon(PortalImages.INSTANCE.forms());
                            }
                            menu.add(mi);
                        });
                    }
                }
        });
        return menu;
    }
    
    /**
     * Returns the node passed to the constructor, cast back to MenuGroupNode.
     */
    public MenuGroupNode getMenuGroupNode() {
        return (MenuGroupNode) getNode();
    }
}
