/*
 * Reads the metadata loaded at startup through the admin service: the module list, a module's menu
 * tree, the user name and a form reached from a menu item. The tests step into fixed positions,
 * such as the first group of the first group, so they depend on the shape of the loaded metadata.
 */
package ru.lormeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.lormeza.gwt.vegaplus.server.GWTServiceImpl;
import ru.lormeza.gwt.vegaplus.shared.FormNode;
import ru.lormeza.gwt.vegaplus.shared.MenuGroupNode;
import ru.lormeza.gwt.vegaplus.shared.ModuleNode;
import ru.lormeza.gwt.vegaplus.shared.TableNode;

/** J4, J6: the module chooser, a module's menu bar and user name, a form opened from the menu. */
class MetadataServiceTest extends DatabaseTest {

    private GWTServiceImpl service;

    @BeforeEach
    void setUp() throws Exception {
        service = adminService();
    }

    @Test
    void modulesMenuAndUserName() {
        // Modules come grouped inside wrappers and are flattened into one list.
        List<ModuleNode> modules = service.fetchAllModules().wrapper.stream()
                .flatMap(w -> w.modules.stream()).collect(Collectors.toList());
        assertTrue(modules.size() >= 2);
        ModuleNode module = modules.get(0);
        assertFalse(module.menu.isEmpty());

        MenuGroupNode root = service.fetchMenuGroup(module.menu, module.unit);
        // The menu bar sits two group levels below the returned root.
        MenuGroupNode bar = root.menugroups.get(0).menugroups.get(0);
        assertFalse(bar.items.isEmpty());
        assertEquals("Администратор", service.getUsername());
    }

    @Test
    void formOfMenuItemHoldsItsGridTable() {
        MenuGroupNode root = service.fetchMenuGroup("ACCOUNTINGMENU", null);
        FormNode ref = root.menugroups.get(0).menugroups.get(0).items.get(0).forms.get(0);
        // fetchForm wraps the form as the first entry of forms. An unknown code also yields a form
        // whose errortext starts with "Ошибка" rather than throwing.
        FormNode form = service.fetchForm(ref.code, null).forms.get(0);
        TableNode table = form.grids.get(0).tables.get(0);
        assertEquals("GOODS", table.code);
        assertTrue(table.attributes.size() > 5);
        assertTrue(form.errortext.isEmpty());
        assertTrue(service.fetchForm("NOSUCHFORM", null).forms.get(0).errortext.startsWith("Ошибка"));
    }
}
