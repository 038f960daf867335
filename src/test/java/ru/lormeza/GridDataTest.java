/*
 * Runs the grid service against a real database, end to end. Each test seeds rows through the
 * table action service, builds a GridRecordDto with the grid helper, then reads rows back through
 * getGridData or getTreeNodeChildrens. setUp runs before every test, so the goods rows G1, G2 and
 * G3 are always present when a test starts. clean empties four tables afterwards, so row counts in
 * one test never carry into the next. The codes helper reads the service field, so it only works
 * after setUp has set it.
 */
package ru.lormeza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.data.shared.loader.FilterConfig;
import com.sencha.gxt.data.shared.loader.FilterConfigBean;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfigBean;
import com.sencha.gxt.data.shared.loader.PagingLoadResult;

import ru.lormeza.gwt.vegaplus.server.GWTServiceImpl;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.GridRecordDto;
import ru.lormeza.gwt.vegaplus.shared.TreeNodeDto;

/** J7, J8, J9, J11: grid pages, sorting and filters; record actions and drafts; child grids; a self-hierarchy. */
class GridDataTest extends DatabaseTest {

    /**
     * Service under test, obtained from adminService before each test and shared by the helpers
     * and tests.
     */
    private GWTServiceImpl service;

    @BeforeEach
    void setUp() throws Exception {
        service = adminService();
        // The three rows differ on purpose. G1 and G2 have received dates and active flags, and
        // only G2 has a price. G3 has no received date, which the isNull date filter relies on. G1
        // and G3 both contain "Болт" for the contains filter. The kind values 1, 2 and 3 come back
        // as kind_ret labels.
        insert("goods", "{\"code\":\"G1\",\"name\":\"Болт\",\"qty\":\"5\",\"received\":\"2024-03-01\",\"active\":\"true\",\"kind\":\"1\"}");
        insert("goods", "{\"code\":\"G2\",\"name\":\"Гайка\",\"qty\":\"7\",\"price\":\"110.00\",\"received\":\"2024-03-02\",\"active\":\"false\",\"kind\":\"2\"}");
        insert("goods", "{\"code\":\"G3\",\"name\":\"Болт длинный\",\"qty\":\"9\",\"kind\":\"3\"}");
    }

    @AfterEach
    void clean() {
        // Tests insert into all four tables, so each is emptied after every test to keep totals
        // such as getTotalLength exact.
        for (String table : Arrays.asList("goods", "orders", "orderitems", "categories")) {
            jdbc.update("delete from " + table);
        }
    }

    private String insert(String table, String json) {
        // Returns whatever doAction answers; the tests use it as the new row's id, and the fourth
        // argument is always null here.
        return tableService.doAction("Insert", table, json, null);
    }

    private GridRecordDto grid(String table, FilterConfig... filters) {
        GridRecordDto grid = new GridRecordDto();
        grid.setTablename(table);
        // Folders are switched off, so the rows returned depend only on the filters passed in.
        grid.setFolders(false);
        FilterPagingLoadConfigBean load = new FilterPagingLoadConfigBean();
        // A limit of 50 is above any row count these tests create, so one page holds every
        // matching row.
        load.setLimit(50);
        // Copied into a mutable ArrayList. Calling the helper with no filters gives an empty
        // filter list rather than null.
        load.setFilters(new ArrayList<>(Arrays.asList(filters)));
        grid.setLoadconfig(load);
        return grid;
    }

    private static FilterConfig filter(String field, String type, String comparison, String value) {
        FilterConfigBean f = new FilterConfigBean();
        f.setField(field);
        f.setType(type);
        f.setComparison(comparison);
        f.setValue(value);
        return f;
    }

    private List<String> codes(GridRecordDto grid) {
        // Keeps the service's row order. The assertions compare ordered lists, so they rely on the
        // default order G1, G2, G3.
        return service.getGridData(grid).getData().stream().map(r -> r.get("code")).collect(Collectors.toList());
    }

    private static String millis(String date) throws Exception {
        // Converts a day to epoch milliseconds at local midnight in the JVM time zone, which is
        // the value form the date filters take.
        return String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime());
    }

    @Test
    void pagesAndSorts() {
        GridRecordDto grid = grid("goods");
        // Sorted by qty descending, the rows run G3 (9), G2 (7), G1 (5). Offset 2 with limit 2
        // leaves only G1, while the total length still counts all 3 matching rows.
        grid.getLoadconfig().setLimit(2);
        grid.getLoadconfig().setOffset(2);
        grid.getLoadconfig().setSortInfo(Arrays.asList(new SortInfoBean("qty", SortDir.DESC)));
        PagingLoadResult<Map<String, String>> page = service.getGridData(grid);
        assertEquals(3, page.getTotalLength());
        assertEquals(Arrays.asList("G1"), page.getData().stream().map(r -> r.get("code")).collect(Collectors.toList()));
        Map<String, String> row = page.getData().get(0);
        assertEquals("2024-03-01", row.get("received"));
        assertEquals("true", row.get("active"));
        // The raw kind 1 is returned together with its looked-up label in kind_ret.
        assertEquals("Сырье", row.get("kind_ret"));
        assertTrue(row.containsKey("record_info"));

        // no page size (all rows) with a record to show, and no load config at all
        grid.getLoadconfig().setLimit(0);
        // With limit 0 (no page size) and a selected record id, the service still returns all 3
        // rows.
        grid.setSelectId(jdbc.queryForObject("select cast(id as text) from goods where code = 'G1'", String.class));
        assertEquals(3, service.getGridData(grid).getData().size());
        // With no load config at all, every row is still returned.
        grid.setLoadconfig(null);
        assertEquals(3, service.getGridData(grid).getData().size());
    }

    @Test
    void filtersOfEachKind() throws Exception {
        assertEquals(Arrays.asList("G1", "G3"), codes(grid("goods", filter("name", "string", "contains", "болт"))));
        // With qty values 5, 7 and 9: gt 6 keeps G2 and G3, lt 6 keeps G1, and eq 7 keeps G2.
        assertEquals(Arrays.asList("G2", "G3"), codes(grid("goods", filter("qty", "numeric", "gt", "6"))));
        assertEquals(Arrays.asList("G1"), codes(grid("goods", filter("qty", "numeric", "lt", "6"))));
        assertEquals(Arrays.asList("G2"), codes(grid("goods", filter("qty", "numeric", "eq", "7"))));
        // The filter value 110 matches the stored 110.00, so the comparison is numeric rather than
        // textual.
        assertEquals(Arrays.asList("G2"), codes(grid("goods", filter("price", "numeric", "eq", "110"))));
        // G2, received exactly on 2024-03-02, passes "after" for that same day, and G1 passes
        // "before" for its own day, so both bounds include the given day.
        assertEquals(Arrays.asList("G2"), codes(grid("goods", filter("received", "date", "after", millis("2024-03-02")))));
        assertEquals(Arrays.asList("G1"), codes(grid("goods", filter("received", "date", "before", millis("2024-03-01")))));
        assertEquals(Arrays.asList("G1"), codes(grid("goods", filter("received", "date", "on", millis("2024-03-01")))));
        // G3 is the only row without a received date.
        assertEquals(Arrays.asList("G3"), codes(grid("goods", filter("received", "date", "isNull", "0"))));
        // Boolean filters carry no comparison, only the value.
        assertEquals(Arrays.asList("G2"), codes(grid("goods", filter("active", "boolean", null, "false"))));
        // List values are joined by "::". G1 is labelled "Сырье" and G3 "Услуга", so both match.
        assertEquals(Arrays.asList("G1", "G3"), codes(grid("goods", filter("kind_ret", "list", null, "Сырье::Услуга"))));
        // Several filters combine with AND: only G3 is both "Услуга" and contains "болт".
        assertEquals(Arrays.asList("G3"), codes(grid("goods", filter("kind_ret", "list", null, "Услуга"), filter("name", "string", "contains", "болт"))));
        // The inserted name holds double quotes, so the contains value with quotes must survive
        // the JSON and query escaping to match G4.
        insert("goods", "{\"code\":\"G4\",\"name\":\"Винт \\\"М6\\\"\"}");
        assertEquals(Arrays.asList("G4"), codes(grid("goods", filter("name", "string", "contains", "\"М6\""))));
    }

    @Test
    void recordActionsAndErrors() {
        // gen_id reserves an id first; an Insert that carries that id returns the same id.
        String id = tableService.doAction("gen_id", "goods", null, null);
        assertEquals(id, insert("goods", "{\"id\":\"" + id + "\",\"code\":\"G4\",\"name\":\"Шайба\"}"));
        assertEquals(id, tableService.doAction("Update", "goods", "{\"id\":\"" + id + "\",\"qty\":\"11\"}", null));
        // Copy takes a new id, names its source in copyid$ and overrides code. The unknown column
        // notacolumn does not stop it, and unlisted columns come from the source, so qty 11
        // reaches the copy.
        String copy = tableService.doAction("Copy", "goods", "{\"id\":\"" + tableService.doAction("gen_id", "goods", null, null)
                + "\",\"copyid$\":\"" + id + "\",\"code\":\"G5\",\"notacolumn\":\"x\"}", null);
        assertEquals("11", jdbc.queryForObject("select qty from goods where id = " + copy, String.class));

        // An id given as a bracketed list inside a string deletes both rows, bringing the table
        // back to the 3 seeded goods.
        tableService.doAction("Delete", "goods", "{\"id\":\"[" + id + "," + copy + "]\"}", null);
        assertEquals(3, service.getGridData(grid("goods")).getTotalLength());
        // An id given as a real JSON array is accepted too, even for a row that is already gone,
        // and the answer does not start with "Ошибка".
        assertFalse(tableService.doAction("Delete", "goods", "{\"id\":[" + id + "]}", null).startsWith("Ошибка"));
        // A non-numeric qty comes back as answer text starting with "Ошибка: " instead of an
        // exception.
        assertTrue(tableService.doAction("Insert", "goods", "{\"qty\":\"много\"}", null).startsWith("Ошибка: "));
    }

    @Test
    void draftsCommitOrGoWithTheirChildRowsAndChildGridFollowsParent() {
        // The order is inserted with a non-zero cid, which this test treats as a draft.
        String order = insert("orders", "{\"cid\":\"1000000001\"}");
        // lines added in the draft's dialog are sent without a cid; deleting one leaves the draft and the other
        insert("orderitems", "{\"ordersid\":\"" + order + "\",\"qty\":\"2\"}");
        // The second line is added and then deleted at once, leaving the draft and the qty 2 line.
        tableService.doAction("Delete", "orderitems", "{\"id\":\"" + insert("orderitems", "{\"ordersid\":\"" + order + "\",\"qty\":\"4\"}") + "\"}", null);
        // Setting cid to 0 commits the draft, and its one remaining line stays with it.
        tableService.doAction("Update", "orders", "{\"id\":\"" + order + "\",\"num\":\"A-1\",\"cid\":\"0\"}", null);

        GridRecordDto items = grid("orderitems");
        // The parent node ties the child grid to orders through ORDERSID. Its value picks which
        // order's lines are listed.
        AttributeNode parent = new AttributeNode();
        parent.code = "ORDERSID";
        parent.table = "orders";
        parent.value = order;
        items.addPid(parent);
        assertEquals(1, service.getGridData(items).getTotalLength());

        // CopySpec copies the order together with its lines under cid 123. A grid without that cid
        // sees none of the copied lines (0); with it, the copied line plus the new one make 2.
        String copy = tableService.doAction("CopySpec", "orders", "{\"cid\":\"123\",\"copyid$\":\"" + order + "\"}", null);
        parent.value = copy;
        assertEquals(0, service.getGridData(items).getTotalLength());
        items.setCid("123");
        insert("orderitems", "{\"ordersid\":\"" + copy + "\",\"qty\":\"3\"}");
        assertEquals(2, service.getGridData(items).getTotalLength());
        // deleting a copied line (it carries the copy's cid) leaves the copy and its other line
        tableService.doAction("Delete", "orderitems", "{\"id\":\"" + jdbc.queryForObject("select id from orderitems where cid = 123", String.class) + "\"}", null);
        assertEquals(1, service.getGridData(items).getTotalLength());

        // Deleting the uncommitted copy takes its remaining line with it, so only the original
        // order's single line is left in the table.
        tableService.doAction("Delete", "orders", "{\"id\":\"" + copy + "\"}", null);
        assertEquals(1, jdbc.queryForObject("select count(*) from orderitems", Integer.class));
    }

    @Test
    void selfHierarchyTree() {
        // A category whose hid points at another category row makes the table a tree of itself.
        String metal = insert("categories", "{\"name\":\"Металл\"}");
        insert("categories", "{\"name\":\"Крепеж\",\"hid\":\"" + metal + "\"}");
        GridRecordDto grid = grid("categories");
        // With a null parent the service returns a root node. Passing that root returns the top
        // level, which is only "Металл", because "Крепеж" hangs below it.
        TreeNodeDto root = service.getTreeNodeChildrens("categories", "categories", "name", grid, null).get(0);
        assertTrue(root.isHasChildren());
        List<TreeNodeDto> top = service.getTreeNodeChildrens("categories", "categories", "name", grid, root);
        assertEquals(1, top.size());
        assertTrue(top.get(0).isHasChildren());
        List<TreeNodeDto> children = service.getTreeNodeChildrens("categories", "categories", "name", grid, top.get(0));
        assertEquals("Крепеж", children.get(0).getName());
        assertFalse(children.get(0).isHasChildren());
    }
}
