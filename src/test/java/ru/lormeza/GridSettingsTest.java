/*
 * Checks grid features that rest on auxiliary tables: folder rows, saved condition rows and
 * per-user saved grid settings. Every test uses the admin service. The grid helper attaches a HID
 * attribute, which turns folder filtering on unless a test calls setFolders(false). clean wipes
 * nine tables and every user except id 1, so the extra user made in the settings test does not
 * persist.
 */
package ru.lormeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfigBean;

import ru.lormeza.gwt.vegaplus.server.GWTServiceImpl;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.GridRecordDto;
import ru.lormeza.gwt.vegaplus.shared.TreeNodeDto;

/** J10, J12, J13: folders, conditions (also in exists mode) and saved grid settings. */
class GridSettingsTest extends DatabaseTest {

    private GWTServiceImpl service;

    @BeforeEach
    void setUp() throws Exception {
        service = adminService();
    }

    @AfterEach
    void clean() {
        // Both the saved settings tables and their buff counterparts are cleared, because saving
        // writes to the buffer first.
        for (String table : Arrays.asList("goods", "folders", "conditions", "orders", "orderitems", "configtables",
                "configcolumns", "configtablesbuff", "configcolumnsbuff")) {
            jdbc.update("delete from " + table);
        }
        jdbc.update("delete from users where id > 1");
    }

    private String insert(String table, String json) {
        return tableService.doAction("Insert", table, json, null);
    }

    private GridRecordDto grid(String table) {
        GridRecordDto grid = new GridRecordDto();
        grid.setTablename(table);
        // With this hid attribute and folders left on, a grid with no folder id lists only rows
        // that have no folder, as the first names assertion shows.
        AttributeNode hid = new AttributeNode();
        hid.code = "HID";
        grid.setHid(hid);
        FilterPagingLoadConfigBean load = new FilterPagingLoadConfigBean();
        load.setLimit(50);
        grid.setLoadconfig(load);
        return grid;
    }

    private List<String> names(GridRecordDto grid) {
        // Names are sorted so the assertions don't depend on the order the service returns.
        return service.getGridData(grid).getData().stream().map(r -> r.get("name")).sorted().collect(Collectors.toList());
    }

    @Test
    void foldersFilterTheGridAndListTheirSubtree() {
        String top = insert("folders", "{\"tablename\":\"goods\",\"name\":\"Металл\"}");
        String sub = insert("folders", "{\"tablename\":\"goods\",\"name\":\"Крепеж\",\"hid\":\"" + top + "\"}");
        insert("goods", "{\"name\":\"Лист\",\"hid\":\"" + top + "\"}");
        String bolt = insert("goods", "{\"name\":\"Болт\"}");
        // Болт is inserted at the top level and then moved into the subfolder by an Update of its
        // hid.
        tableService.doAction("Update", "goods", "{\"id\":\"" + bolt + "\",\"hid\":\"" + sub + "\"}", null);
        insert("goods", "{\"name\":\"Без каталога\"}");

        GridRecordDto grid = grid("goods");
        assertEquals(Arrays.asList("Без каталога"), names(grid));
        // Folder ids are joined by ";", and every listed folder contributes its rows. A "null"
        // entry adds the rows that have no folder.
        grid.setFolderId(top + ";" + sub);
        assertEquals(Arrays.asList("Болт", "Лист"), names(grid));
        grid.setFolderId("null;" + top + ";" + sub);
        assertEquals(Arrays.asList("Без каталога", "Болт", "Лист"), names(grid));

        // The folder tree is walked root, then "Металл", then its child "Крепеж". hasChildren
        // reports the subfolder before it is opened.
        TreeNodeDto root = service.getTreeNodeChildrens("goods", "folders", "name", grid, null).get(0);
        TreeNodeDto metal = service.getTreeNodeChildrens("goods", "folders", "name", grid, root).get(0);
        assertTrue(metal.isHasChildren());
        assertEquals("Крепеж", service.getTreeNodeChildrens("goods", "folders", "name", grid, metal).get(0).getName());
    }

    @Test
    void conditionsApplyTheirSavedFiltersAlsoTogetherAndInExistsMode() {
        insert("goods", "{\"name\":\"Болт\",\"qty\":\"5\"}");
        insert("goods", "{\"name\":\"Болт длинный\",\"qty\":\"9\"}");
        insert("goods", "{\"name\":\"Гайка\",\"qty\":\"9\"}");
        String bolts = insert("conditions", "{\"tablename\":\"goods\",\"name\":\"Болты\"}");
        String many = insert("conditions", "{\"tablename\":\"goods\",\"name\":\"Много\"}");
        // A condition's data is one saved filter stored as a JSON string, so it is escaped twice
        // inside the outer JSON.
        tableService.doAction("Update", "conditions", "{\"id\":\"" + bolts
                + "\",\"data\":\"{\\\"field\\\":\\\"name\\\",\\\"type\\\":\\\"string\\\",\\\"comparison\\\":\\\"contains\\\",\\\"value\\\":\\\"болт\\\"}\"}", null);
        tableService.doAction("Update", "conditions", "{\"id\":\"" + many
                + "\",\"data\":\"{\\\"field\\\":\\\"qty\\\",\\\"type\\\":\\\"numeric\\\",\\\"comparison\\\":\\\"gt\\\",\\\"value\\\":\\\"6\\\"}\"}", null);
        // A condition created without a hid reads back with hid "0".
        assertEquals("0", jdbc.queryForObject("select hid from conditions where id = " + bolts, String.class));

        HashMap<String, String> idlist = new HashMap<>();
        idlist.put("idlist", "[" + bolts + "]");
        // p_system_get_filters takes the condition ids as a bracketed list and returns their saved
        // filters as rows of field, type, comparison and value.
        Map<String, String> filter = service.doActionMap("procedure", "p_system_get_filters", idlist, null).get(0);
        assertEquals("contains", filter.get("comparison"));

        GridRecordDto grid = grid("goods");
        grid.setFolders(false);
        // Comma-separated condition ids combine with AND. "contains болт" keeps both bolts, and
        // "qty gt 6" then drops Болт (5), leaving Болт длинный (9).
        grid.setConditionId(bolts + "," + many);
        assertEquals(Arrays.asList("Болт длинный"), names(grid));

        String order = insert("orders", "{\"num\":\"A-1\"}");
        insert("orders", "{\"num\":\"A-2\"}");
        insert("orderitems", "{\"ordersid\":\"" + order + "\",\"qty\":\"9\"}");
        GridRecordDto orders = grid("orders");
        orders.setFolders(false);
        GridRecordDto items = grid("orderitems");
        items.setFolders(false);
        // In exists mode the child grid becomes a condition on its parent. Attached with addSpec
        // and with no parent value set, it keeps only orders that have at least one item, so A-2
        // is dropped.
        items.setExists(true);
        AttributeNode parent = new AttributeNode();
        parent.code = "ORDERSID";
        parent.table = "orders";
        items.addPid(parent);
        orders.addSpec(items);
        assertEquals(Arrays.asList("A-1"), service.getGridData(orders).getData().stream().map(r -> r.get("num")).collect(Collectors.toList()));
    }

    @Test
    void gridSettingsAreSavedAndReadBackForTheSameUserOnly() {
        GridRecordDto grid = grid("goods");
        grid.setFolders(false);
        Map<String, List<Map<String, String>>> cfg = new HashMap<>();
        Map<String, String> table = new HashMap<>();
        table.put("tableid", "GOODS");
        table.put("tablename", "Товары");
        table.put("folders", "false");
        table.put("folderssize", "250.0");
        table.put("conditions", "true");
        table.put("conditionssize", "200.0");
        table.put("autowidth", "false");
        table.put("pagesize", "20");
        Map<String, String> column = new HashMap<>();
        column.put("columnid", "NAME");
        column.put("position", "1");
        column.put("columnname", "Наименование");
        column.put("width", "120");
        column.put("visible", "false");
        column.put("filter", "false");
        column.put("sortinfo", "DESC");
        column.put("inrow", "{\"true\"}");
        column.put("fontcolor", "{\"red\"}");
        cfg.put("configtables", new ArrayList<>(Arrays.asList(table)));
        cfg.put("configcolumns", new ArrayList<>(Arrays.asList(column)));
        // Saving the same settings twice answers "" both times, and the buffer then holds 1 row,
        // so a second save replaces rather than adds.
        assertEquals("", service.saveConfigTablesBuff(grid, cfg));
        assertEquals("", service.saveConfigTablesBuff(grid, cfg));

        HashMap<String, String> params = new HashMap<>();
        params.put("stablename", "configtablesbuff");
        assertEquals(1, service.doActionMap("procedure", "p_system_get_data_table", params, null).size());
        // p_system_config_tables_save moves the buffered settings into the saved tables and
        // answers null.
        assertTrue(tableService.doAction("procedure", "p_system_config_tables_save", null, null) == null);

        Map<String, List<Map<String, String>>> saved = service.loadConfigTables("goods");
        assertEquals("20", saved.get("configtables").get(0).get("pagesize"));
        assertEquals("false", saved.get("configtables").get(0).get("folders"));
        Map<String, String> name = saved.get("configcolumns").get(0);
        assertEquals("false", name.get("visible"));
        // The inrow value sent as {"true"} is read back as "true" with its quotes and without the
        // braces.
        assertEquals("\"true\"", name.get("inrow"));

        jdbc.update("insert into users (username, password) values ('other', 'other')");
        // After logging in as the new user, neither the saved settings nor the buffer rows of the
        // first user are visible.
        loginAs("other");
        assertTrue(service.loadConfigTables("goods").isEmpty());
        assertTrue(service.doActionMap("procedure", "p_system_get_data_table", params, null).isEmpty());
    }
}
