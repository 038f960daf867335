/*
 * Checks how record forms write and read values. Each editor type round-trips through doAction
 * with a map and back through p_system_get_data_table. Reference lists narrow by their pid value,
 * and query lists and formulas take parameters. The attribute helper fetches the GOODS form on
 * every call to get an attribute's reference, query or formula definition. clean empties goods,
 * categories and models after each test.
 */
package ru.lormeza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.lormeza.gwt.vegaplus.server.GWTServiceImpl;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.FormNode;
import ru.lormeza.gwt.vegaplus.shared.Node;

/** J14 to J17: values of each editor type, references, query lists, formulas and arrays, as the record forms send and read them. */
class RecordEditingTest extends DatabaseTest {

    private GWTServiceImpl service;

    @BeforeEach
    void setUp() throws Exception {
        service = adminService();
    }

    @AfterEach
    void clean() {
        for (String table : Arrays.asList("goods", "categories", "models")) {
            jdbc.update("delete from " + table);
        }
    }

    private HashMap<String, String> record(String table, String id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("stablename", table);
        // Selects one row by id through the scond_like JSON, and get(0) assumes that row exists.
        params.put("scond_like", "{\"id\":[\"" + id + "\"]}");
        return service.doActionMap("procedure", "p_system_get_data_table", params, null).get(0);
    }

    private AttributeNode attribute(String code) {
        FormNode form = service.fetchForm("GOODS", null).forms.get(0);
        // findFirst().get() throws if the GOODS form has no attribute with that code.
        return form.grids.get(0).tables.get(0).attributes.stream().filter(a -> a.code.equals(code)).findFirst().get();
    }

    @Test
    void eachTypeIsStoredAndReadBackInItsForm() {
        HashMap<String, String> data = new HashMap<>();
        data.put("code", "G1");
        data.put("qty", "4");
        data.put("price", "12.5");
        data.put("received", "2024-03-01");
        data.put("checktime", "2024-03-01T10:15:00");
        data.put("updated", "2024-03-02T00:00:00");
        data.put("active", "false");
        data.put("kind", "2");
        data.put("color", "red");
        // Array columns are sent as array literals with embedded quotes and nulls. They read back
        // as comma-separated quoted items, with each null turned into "".
        data.put("size", "{\"XL \\\"big\\\"\",null}");
        data.put("weight", "{1.5,null}");
        String id = service.doAction("Insert", "goods", data, null);

        Map<String, String> row = record("goods", id);
        assertEquals("4", row.get("qty"));
        assertEquals("12.5", row.get("price"));
        assertEquals("2024-03-01", row.get("received"));
        assertEquals("2024-03-01T10:15:00", row.get("checktime"));
        assertEquals("2024-03-02T00:00:00", row.get("updated"));
        assertEquals("false", row.get("active"));
        // Lookup columns also return their label in a _ret key, for example kind 2 gives "Товар"
        // and color red gives "Красный".
        assertEquals("Товар", row.get("kind_ret"));
        assertEquals("Красный", row.get("color_ret"));
        assertEquals("\"XL \"big\"\",\"\"", row.get("size"));
        assertEquals("\"1.5\",\"\"", row.get("weight"));
    }

    @Test
    void referenceListIsNarrowedByItsPid() {
        String metal = tableService.doAction("Insert", "categories", "{\"name\":\"Металл\"}", null);
        String plastic = tableService.doAction("Insert", "categories", "{\"name\":\"Пластик\"}", null);
        tableService.doAction("Insert", "models", "{\"name\":\"М8\",\"category\":\"" + metal + "\"}", null);
        tableService.doAction("Insert", "models", "{\"name\":\"Пробка\",\"category\":\"" + plastic + "\"}", null);

        HashMap<String, String> values = new HashMap<>();
        // With no values set, the category reference lists both categories.
        List<String> categories = service.getAttributeData(attribute("CATEGORY"), values).stream().map(n -> n.name).collect(Collectors.toList());
        assertEquals(Arrays.asList("Металл", "Пластик"), categories);

        // Once category holds Пластик's id, the model list narrows to the one model in that
        // category.
        values.put("category", plastic);
        List<Node> models = service.getAttributeData(attribute("MODEL"), values);
        assertEquals(1, models.size());
        assertEquals("Пробка", models.get(0).name);
    }

    @Test
    void queryListAndFormulaFollowTheValuesTheyName() {
        HashMap<String, String> query = new HashMap<>();
        // The @QTY placeholder is cast to int so the parameter binds as a number. With qty 3 the
        // list has ids 1 to 3, and the third is coded "3 шт.".
        query.put("squery", attribute("PACKQTY").query.replace("@QTY", "@QTY::int"));
        query.put("sparams", "{\"qty\":\"3\"}");
        List<HashMap<String, String>> items = service.doActionMap("procedure", "p_system_get_data_query", query, null);
        assertEquals(Arrays.asList("1", "2", "3"), items.stream().map(r -> r.get("id")).collect(Collectors.toList()));
        assertEquals("3 шт.", items.get(2).get("code"));

        HashMap<String, String> formula = new HashMap<>();
        // The formula is wrapped in a select with typed placeholders. The expected 10.0 equals qty
        // 4 times price 2.5, even with the extra qtyx key present.
        formula.put("squery", "select (" + attribute("TOTAL").formula.replace("@QTY", "@QTY::int").replace("@PRICE", "@PRICE::numeric") + ") as value");
        formula.put("sparams", "{\"qty\":\"4\",\"price\":\"2.5\",\"qtyx\":\"100\"}");
        assertEquals(10.0, Double.parseDouble(service.doActionMap("procedure", "p_system_get_data_query", formula, null).get(0).get("value")));
    }
}
