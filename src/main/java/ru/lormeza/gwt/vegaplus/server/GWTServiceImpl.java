/*
 * Server side of a GWT RPC service that turns client requests for metadata, grid pages, tree
 * levels and lookup lists into calls on TableService, which answers with JSON text that is parsed
 * here with org.json and Jackson. Metadata classes are read through a stored procedure and kept in
 * metaCache under a key made of class, code, unit and current user id. doAction and doActionMap
 * empty that whole cache whenever they touch one of a fixed set of user, role, privilege or class
 * objects. getGridData takes its where, order and filter strings from the inner GridConfig, which
 * may recurse into child grids and itself call doActionMap and TableService. The current user
 * comes from Spring Security; with no authentication getUserId falls back to 1, so such calls
 * share that id's cache entries and saved configuration rows.
 */
package ru.lormeza.gwt.vegaplus.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfo;
import com.sencha.gxt.data.shared.loader.FilterConfig;
import com.sencha.gxt.data.shared.loader.FilterConfigBean;
import com.sencha.gxt.data.shared.loader.PagingLoadResult;
import com.sencha.gxt.data.shared.loader.PagingLoadResultBean;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.context.SecurityContextHolder;

import ru.lormeza.app.FileUploader;
import ru.lormeza.gwt.vegaplus.client.GWTService;
import ru.lormeza.gwt.vegaplus.shared.ActionRoot;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.FormRoot;
import ru.lormeza.gwt.vegaplus.shared.GridRecordDto;
import ru.lormeza.gwt.vegaplus.shared.MenuGroupNode;
import ru.lormeza.gwt.vegaplus.shared.ModuleRoot;
import ru.lormeza.gwt.vegaplus.shared.Node;
import ru.lormeza.gwt.vegaplus.shared.ReportRoot;
import ru.lormeza.gwt.vegaplus.shared.TableRoot;
import ru.lormeza.gwt.vegaplus.shared.TreeNodeDto;
import ru.lormeza.model.User;
import ru.lormeza.repositories.UserRepository;
import ru.lormeza.services.TableService;

@SuppressWarnings("serial")
public class GWTServiceImpl extends AutowiringRemoteServiceServlet
        implements GWTService {

    /**
     * Every data read and action here goes through this service; its read methods return JSON
     * array text, and callers here treat a null reply as "no rows".
     */
    @Autowired
    private TableService tableService;

    /**
     * Used only to remove a stored file when a filelinks row is deleted through doAction.
     */
    @Autowired
    private FileUploader fileUploader;

    /**
     * Resolves the authenticated login name to a User record for getUsername and getUserId.
     */
    @Autowired
    private UserRepository userRepo;

    /**
     * Synchronized because one servlet instance serves concurrent requests; entries stay until
     * doAction or doActionMap clears the entire map, and MODULES results are never stored.
     */
    private final Map<String, Object> metaCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Fetches one metadata class by class node and code and maps the JSON to valueType, answering
     * from metaCache when the same class, code, unit and user were loaded before.
     */
    private <T> T mapperNode(String classnode, String code, String unit, Class<T> valueType) {
        // Example: fetchForm("F1", "2") for user 7 gives the key "FORM;F1;2;7"; a null unit
        // becomes the text "null", so null and blank units are cached under different keys even
        // though both leave nunit out of the request.
        String key = classnode + ";" + code + ";" + unit + ";" + getUserId();
        if (metaCache.containsKey(key)) {
            return (T) metaCache.get(key);
        }

        try {
            // Builds the procedure argument by concatenation; nunit is added only for a non-blank
            // unit, e.g. {"sclassnode":"FORM","scode":"F1"} without a unit and
            // {"sclassnode":"FORM","scode":"F1","nunit":"2"} with unit 2.
            String sData = tableService.doAction("procedure", "p_system_get_class_by_code", "{\"sclassnode\":\"" + classnode + "\",\"scode\":\"" + code + ((unit != null && !unit.trim().isEmpty()) ? "\",\"nunit\":\"" + unit : "") + "\"}", null);
            // An empty reply is turned into a JSON object {classnode:[{code, errortext}]} so it
            // still deserializes into the requested root type; double quotes in the message become
            // single quotes to keep the JSON valid.
            if (sData == null || sData.trim().isEmpty()) {
                sData = "Ошибка: Класс '" + classnode + "' с id='" + code + "' не определен.";
                sData = "{\"" + classnode + "\":[{\"code\":" + "\"" + code
                        + "\",\"errortext\":\"" + sData.replace("\"", "'") + "\"}]}";
            } else {
                // A reply that starts with the six-character marker "Ошибка" is plain text rather
                // than JSON, so it is wrapped the same way as the empty case above.
                if (sData.substring(0, 6).equals("Ошибка")) {
                    sData = "{\"" + classnode + "\":[{\"code\":\"" + code
                            + "\",\"errortext\":\"" + sData.replace("\"", "'") + "\"}]}";
                }
            }

            ObjectMapper mapper = new ObjectMapper();
            // Lets JSON keys match the root type's properties regardless of letter case.
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            T obj = mapper.readValue(sData, valueType);
            // The module list is left out of the cache, so fetchAllModules always calls the
            // procedure again.
            if (!classnode.equals("MODULES")) {
                metaCache.put(key, obj);
            }
            return obj;
        } catch (IOException ex) {
            // Parse failures reach the RPC caller as an unchecked exception, and nothing is cached
            // for that key.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public ModuleRoot fetchAllModules() {
        // Empty code and unit, so the request carries no nunit and the result is rebuilt on every
        // call.
        return mapperNode("MODULES", "", "", ModuleRoot.class);
    }

    @Override
    public MenuGroupNode fetchMenuGroup(String code, String unit) {
        return mapperNode("MENU", code, unit, MenuGroupNode.class);
    }

    @Override
    public FormRoot fetchForm(String code, String unit) {
        return mapperNode("FORM", code, unit, FormRoot.class);
    }

    @Override
    public ActionRoot fetchAction(String code, String unit) {
        return mapperNode("ACTION", code, unit, ActionRoot.class);
    }

    @Override
    public ReportRoot fetchReport(String code, String unit) {
        return mapperNode("REPORT", code, unit, ReportRoot.class);
    }

    @Override
    public TableRoot fetchTable(String code, String unit) {
        // The code is upper-cased before both the lookup and the cache key, so "orders" and
        // "ORDERS" resolve to one entry.
        return mapperNode("TABLE", code.toUpperCase(), unit, TableRoot.class);
    }

    /**
     * With node null, returns a single root node whose flag tells whether the tree has any row;
     * otherwise returns the child rows of node, each flagged by a correlated subquery that checks
     * for grandchildren. "folders" and "conditions" trees are keyed by a tablename column, while
     * any other tree is narrowed by the grid's parent attribute values.
     */
    @Override
    public List<TreeNodeDto> getTreeNodeChildrens(String tablename, String tabletree, String attrtree, GridRecordDto grid, TreeNodeDto node) {
        List<TreeNodeDto> result = new ArrayList<>();
        String sData = null;
        String sOrder = attrtree;
        String sFilter = null;
        String sParent = "";
        // The conditions tree is always read without a unit.
        String sUnit = (tabletree.equals("conditions")) ? null : grid.getUnit();
        boolean bHIER = false;
        boolean bParentNull = false;

        if (tabletree.equals("folders") || tabletree.equals("conditions")) {
            // Example: tablename "orders" gives {"tablename":["orders"]}.
            sFilter = "{\"tablename\":[" + JSONObject.quote(tablename) + "]}";
        } else {
            // Each parent value is prepended to the filter, so parents A=1 then B=2 yield
            // {"b":["2"],"a":["1"]}, and sParent collects matching join terms for the
            // child-existence subquery.
            for (AttributeNode parent : grid.getPid()) {
                // A blank parent value stops the loop; the root probe is then skipped and the root
                // is reported as having no rows.
                if (parent.value == null || parent.value.trim().isEmpty()) {
                    bParentNull = true;
                    break;
                }
                if (sFilter != null) {
                    sFilter = "{" + JSONObject.quote(parent.code.toLowerCase()) + ":[" + JSONObject.quote(parent.value) + "]," + sFilter.substring(1);
                } else {
                    sFilter = "{" + JSONObject.quote(parent.code.toLowerCase()) + ":[" + JSONObject.quote(parent.value) + "]}";
                }
                // Correlates the subquery rows (t2$) with the outer row (t$) on every parent
                // column, so children are only counted inside the same parent.
                sParent += " and t$." + quoteIdent(parent.code) + "=t2$." + quoteIdent(parent.code);
            }
            bHIER = true;
            // Hierarchical trees sort by a position column when the grid shows one, otherwise by
            // the label attribute.
            sOrder = (grid.getColumns().indexOf("position") >= 0) ? "position" : sOrder;
        }

        try {
            if (node == null) {
                if (!bParentNull) {
                    // Asks for page 1 with one row only to learn whether any top-level row exists;
                    // a non-null reply sets the root's flag.
                    sData = tableService.getDataTable(tabletree, 1, 1, "id,hid," + quoteIdent(attrtree), "cid = 0",
                            sOrder, sFilter, null, null, null, sUnit);
                }
                if (tabletree.equals("folders")) {
                    result.add(new TreeNodeDto(null, null, "Каталоги", tablename, sData != null));
                } else if (tabletree.equals("conditions")) {
                    // This root has id "0" while the other roots have null ids, so expanding it
                    // takes the hid filter branch with "0" instead of the "hid is null" query.
                    result.add(new TreeNodeDto("0", null, "Все значения", tablename, sData != null));
                } else {
                    result.add(new TreeNodeDto(null, null, "Иерархия", tablename, sData != null));
                }

            } else {
                // Example for a folders tree: select '1' as n from "folders" t2$ where
                // t2$.hid=t$.id and t2$.cid=0 and t$.tablename=t2$.tablename limit 1; it yields
                // '1' when the row has children.
                String sHasChildren = "select '1' as n from " + quoteIdent(tabletree) + " t2$ where t2$.hid=t$.id and t2$.cid=0" + ((bHIER) ? sParent + " limit 1" : " and t$.tablename=t2$.tablename" + " limit 1");
                if (node.getId() == null) {
                    // Top-level rows of an expanded root are those with no hid; tablename is
                    // selected only for non-hierarchical trees because each row's own value then
                    // labels its node.
                    sData = tableService.getDataTable(tabletree, 0, 0, "id,hid," + ((bHIER) ? "" : "tablename,") + "(" + sHasChildren + ") as haschilds, " + quoteIdent(attrtree), "hid is null and cid = 0",
                            sOrder, sFilter, null, null, null, sUnit);
                } else {
                    if (sFilter == null) {
                        // Children of an existing node are filtered by hid, prepended ahead of any
                        // parent filter built above.
                        sFilter = "{\"hid\":[" + JSONObject.quote(node.getId()) + "]}";
                    } else {
                        sFilter = "{\"hid\":[" + JSONObject.quote(node.getId()) + "]," + sFilter.substring(1);
                    }
                    sData = tableService.getDataTable(tabletree, 0, 0, "id,hid," + ((bHIER) ? "" : "tablename,") + "(" + sHasChildren + ") as haschilds, " + quoteIdent(attrtree), "cid = 0",
                            sOrder, sFilter, null, null, null, sUnit);
                }

                // A null reply becomes an empty array, so an empty level returns an empty list.
                JSONArray arr = new JSONArray(sData != null ? sData : "[]");
                for (int i = 0; i < arr.length(); i++) {
                    // getString throws JSONException when a key is missing or not a string; the
                    // catch below then returns only the nodes added before that row.
                    result.add(new TreeNodeDto(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i).getString("hid"), arr.getJSONObject(i).getString(attrtree), (bHIER) ? tablename : arr.getJSONObject(i).getString("tablename"), arr.getJSONObject(i).getString("haschilds").equals("1")));
                }
            }
        } catch (JSONException ex) {
            // Errors are only logged, and the caller receives whatever list was built so far.
            Logger.getLogger(GWTServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * Returns one page of rows as string maps plus a total count, with the where, order and
     * filters supplied by GridConfig.
     */
    @Override
    public PagingLoadResult<Map<String, String>> getGridData(GridRecordDto grid) {
        int limit = 50;
        int page = 1;
        int offset = 0;
        int cnt = 0;
        int cnt_all = 0;

        if (grid.getLoadconfig() != null) {
            // Derives a 1-based page from the offset, e.g. offset 100 with limit 50 gives page 3;
            // a zero limit or non-positive offset gives page 1 and avoids dividing by zero.
            page = (grid.getLoadconfig().getLimit() == 0 || grid.getLoadconfig().getOffset() <= 0) ? 1 : 1 + grid.getLoadconfig().getOffset() / grid.getLoadconfig().getLimit();
            limit = grid.getLoadconfig().getLimit();
            offset = grid.getLoadconfig().getOffset();
        }
        // Building the config may already query the database, both for saved conditions and for
        // child grid subqueries.
        GridConfig cfg = new GridConfig(grid, 0);
        String sData = null;
        String sWhere = cfg.getWhere();
        String sOrder = cfg.getOrder();
        String sFilter = cfg.getFilter();
        String sFilterMin = cfg.getFilterMin();
        String sFilterMax = cfg.getFilterMax();
        List<HashMap<String, String>> data = new ArrayList<>();
        // When a required parent value is blank, nothing is read unless this is a query-text
        // request, and an empty result with total 0 is returned.
        if (!cfg.isParentNull() || grid.isGridquery()) {
            try {
                String sValue = grid.getSelectId();
                if (sValue != null && !sValue.trim().isEmpty()) {
                    // A semicolon list of ids becomes a JSON entry, e.g. "5;9" gives
                    // "id":["5","9"].
                    sValue = "\"id\":[\"" + sValue.replace(";", "\",\"") + "\"]";
                    if (sValue.indexOf(",") != -1) {
                        // Several ids restrict the grid to exactly those rows.
                        sFilter = (sFilter != null) ? "{" + sValue + "," + sFilter.substring(1) : "{" + sValue + "}";
                    } else {
                        // A single id is merged into the upper-bound filter and the matching count
                        // is used to find the page holding that row.
                        cnt_all = (new JSONArray(tableService.getDataTable(grid.getTablename(), 0, 0, "count(*) cnt", sWhere, null,
                                sFilter, sFilterMin, (sFilterMax != null) ? "{" + sValue + "," + sFilterMax.substring(1) : "{" + sValue + "}",
                                null, grid.getUnit()))).getJSONObject(0).getInt("cnt");
                        // Example: 120 matching rows with limit 50 give page 3 and offset 100; a
                        // count of 0 gives 1 + (-1)/50 = 1, since integer division truncates
                        // toward zero.
                        page = (limit == 0) ? 1 : 1 + (cnt_all - 1) / limit;
                        offset = (page - 1) * limit;
                    }
                }
                // An exact count is requested (page 1, size 10001) only while page*limit stays
                // below 10000 and this is not a query-text request.
                if (page * limit < 10000 && !grid.isGridquery()) {
                    cnt_all = (new JSONArray(tableService.getDataTable(grid.getTablename(), 1, 10001, "count(*) cnt", sWhere, null,
                            sFilter, sFilterMin, sFilterMax, null, grid.getUnit()))).getJSONObject(0).getInt("cnt");
                } else {
                    // Otherwise the total is set one past the end of the current page, e.g. page
                    // 250 with limit 50 gives 12501.
                    cnt_all = page * limit + 1;
                }
                if (cnt_all > 0) {
                    // Mode "gridquery" asks for the generated query text, which
                    // saveConfigTablesBuff reads from the first row's "gridquery" field.
                    sData = tableService.getDataTable(grid.getTablename(), page, limit, null, sWhere, sOrder,
                            sFilter, sFilterMin, sFilterMax, (grid.isGridquery()) ? "gridquery" : "grid", grid.getUnit());
                    // If a later page comes back empty, the first page is read instead; this retry
                    // always uses mode "grid".
                    if (page > 1 && sData == null) {
                        page = 1;
                        sData = tableService.getDataTable(grid.getTablename(), page, limit, null, sWhere, sOrder,
                                sFilter, sFilterMin, sFilterMax, "grid", grid.getUnit());
                    }
                    ObjectMapper objectMapper = new ObjectMapper();
                    JSONArray arr = new JSONArray(sData);
                    for (int i = 0; i < arr.length(); i++) {
                        // Each row is re-read by Jackson into a String-to-String map.
                        data.add(objectMapper.readValue(arr.getJSONObject(i).toString(), new TypeReference<HashMap<String, String>>() {
                        }));
                    }
                    // Counts only the rows on this page; the reported total is cnt_all.
                    cnt = arr.length();
                }
            } catch (JSONException | IOException ex) {
                Logger.getLogger(GWTServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Math.max keeps the size at least 1, which PageRequest.of requires.
        Pageable pageable = PageRequest.of(page, Math.max(limit, 1));
        Page<HashMap<String, String>> resultPage = new PageImpl(data, pageable, cnt);
        ArrayList<HashMap<String, String>> res = new ArrayList<>(resultPage.getContent());
        // The result carries the full total and the offset used, which for a single selected id is
        // the recomputed one.
        return new PagingLoadResultBean(res, cnt_all, offset);
    }

    /**
     * Builds a lookup list of code/name pairs from the attribute's reference table, limited to
     * attribute.limit rows (200 by default), and puts the record's current value first when the
     * list does not already contain it.
     */
    @Override
    public List<Node> getAttributeData(AttributeNode attribute, HashMap<String, String> data) {
        List<Node> result = new ArrayList<>();
        String sData;
        String sFilter = "{\"cid\":[\"0\"]}";
        String id = data.get("id");
        // A non-numeric limit makes parseInt throw NumberFormatException.
        int limit = (attribute.limit != null && !attribute.limit.isEmpty()) ? Integer.parseInt(attribute.limit) : 200;
        if (attribute.pid != null) {
            // Example: pid "OWNERID" with ownerid=4 in the record gives
            // {"ownerid":["4"],"cid":["0"]}; a missing record value becomes the text "null".
            sFilter = "{" + JSONObject.quote(attribute.pid.toLowerCase()) + ":[" + JSONObject.quote(String.valueOf(data.get(attribute.pid.toLowerCase()))) + "]," + sFilter.substring(1);
        }
        // Aliases the columns to code and name so Jackson fills Node directly; rows are ordered by
        // the displayed column.
        sData = tableService.getDataTable(attribute.table.toLowerCase(), 1, limit, "id as code," + quoteIdent(attribute.ret) + " as name", null, quoteIdent(attribute.ret),
                sFilter, null, null, null, attribute.unit);
        if (sData != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                JSONArray arr = new JSONArray(sData);
                for (int i = 0; i < arr.length(); i++) {
                    Node node = mapper.readValue(arr.getJSONObject(i).toString(), Node.class);
                    result.add(node);
                    if (id != null && id.equals(node.code)) {
                        // Clearing id marks the record's current value as already present, so no
                        // extra lookup follows.
                        id = null;
                    }
                }
                if (id != null && !id.isEmpty()) {
                    // Reads that single row under the same cid and pid filter, e.g.
                    // {"id":["77"],"ownerid":["4"],"cid":["0"]}, and inserts it at index 0; this
                    // read passes no unit.
                    sData = tableService.getDataTable(attribute.table.toLowerCase(), 1, 1, "id as code," + quoteIdent(attribute.ret) + " as name", null, null,
                            "{\"id\":[" + JSONObject.quote(id) + "]" + ((sFilter != null) ? "," + sFilter.substring(1) : "}"), null, null, null, null);
                    if (sData != null) {
                        result.add(0, mapper.readValue(new JSONArray(sData).getJSONObject(0).toString(), Node.class));
                    }
                }
            } catch (JSONException | IOException ex) {
                Logger.getLogger(GWTServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    /**
     * Passes the action to TableService with the data map serialized as a JSON object, or null
     * when the map is null or empty.
     */
    @Override
    public String doAction(String action, String objectname, HashMap<String, String> data, String unit) {
        String jsondata = null;
        if (data != null && data.size() > 0) {
            jsondata = new JSONObject(data).toString();
        }
        // A filelinks delete removes the stored file before the table action runs, whatever that
        // action then returns.
        if (objectname.equalsIgnoreCase("filelinks") && action.equalsIgnoreCase("delete")
                && data != null && data.get("id") != null && !data.get("id").trim().isEmpty()) {
            fileUploader.deleteFile(data.get("id"));
        }
        if (objectname.equalsIgnoreCase("levaccess") || objectname.equalsIgnoreCase("users")
                || objectname.equalsIgnoreCase("userroles") || objectname.equalsIgnoreCase("metaclass") || objectname.equalsIgnoreCase("metaclassprops")
                || objectname.equalsIgnoreCase("p_system_load_config") || objectname.equalsIgnoreCase("roles") || objectname.equalsIgnoreCase("roleprivs")
                || objectname.equalsIgnoreCase("p_system_roleprivs_access_1") || objectname.equalsIgnoreCase("p_system_roleprivs_access_0")) {
            // Objects that touch users, roles, privileges or class definitions empty the cache for
            // all users, here before the action runs, so every later metadata fetch reloads from
            // the procedure.
            metaCache.clear();
        }
        return tableService.doAction(action, objectname, jsondata, unit);
    }

    /**
     * Same call as doAction but parses the reply as a JSON array into String maps; a reply that is
     * not such an array yields one map whose "value" holds the raw text.
     */
    @Override
    public List<HashMap<String, String>> doActionMap(String action, String objectname, HashMap<String, String> data, String unit) {
        String jsondata = null;
        if (data != null && data.size() > 0) {
            jsondata = new JSONObject(data).toString();
        }
        String sData = tableService.doAction(action, objectname, jsondata, unit);
        List<HashMap<String, String>> result = new ArrayList<>();
        if (sData != null && !sData.trim().isEmpty()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JSONArray arr = new JSONArray(sData);
                for (int i = 0; i < arr.length(); i++) {
                    result.add(mapper.readValue(arr.getJSONObject(i).toString(), new TypeReference<HashMap<String, String>>() {
                    }));
                }

            } catch (Exception e) {
                e.printStackTrace();
                HashMap<String, String> err = new HashMap<>();
                err.put("value", sData);
                // Maps parsed before the failure stay in the list ahead of this error entry.
                result.add(err);
            }

        }

        if (objectname.equalsIgnoreCase("levaccess") || objectname.equalsIgnoreCase("users")
                || objectname.equalsIgnoreCase("userroles") || objectname.equalsIgnoreCase("metaclass") || objectname.equalsIgnoreCase("metaclassprops")
                || objectname.equalsIgnoreCase("p_system_load_config") || objectname.equalsIgnoreCase("roles") || objectname.equalsIgnoreCase("roleprivs")
                || objectname.equalsIgnoreCase("p_system_roleprivs_access_1") || objectname.equalsIgnoreCase("p_system_roleprivs_access_0")) {
            // Here the cache is cleared after the action runs, using the same object list as
            // doAction.
            metaCache.clear();
        }
        return result;
    }

    /**
     * Turns a grid request into an SQL where clause, an order list and three JSON filters (values,
     * lower bounds, upper bounds), and sets parentNull when a required parent value is blank;
     * level numbers the table aliases of nested exists subqueries.
     */
    class GridConfig {

        private String where;
        private String order;
        private String filter;
        private String filterMin;
        private String filterMax;
        private boolean parentNull;

        public GridConfig() {
        }

        public GridConfig(GridRecordDto grid, int level) {
            parentNull = false;
            where = null;
            order = "";
            filter = null;
            filterMin = null;
            filterMax = null;
            String sValue = null;
            String sValueMin = null;
            String sValueMax = null;
            HashMap<String, String> mFilter = new HashMap<>();
            HashMap<String, String> mFilterMin = new HashMap<>();
            HashMap<String, String> mFilterMax = new HashMap<>();
            // parseLong makes sure only a number is placed in the SQL, e.g. cid "12" gives "(cid =
            // 0 or cid=12)".
            if (grid.getCid() != null) {
                where = "(cid = 0 or cid=" + Long.parseLong(grid.getCid()) + ")";
            } else {
                where = "cid = 0";
            }
            if (grid.isFolders()) {  //отбор текущего каталога
                if (grid.getFolderId() == null) {
                    where += " and " + quoteIdent(grid.getHid().code) + " is null";
                } else {
                    // Example: folder id "3;8" with hid column HID gives {"hid":["3","8"]}, since
                    // the semicolon is replaced inside the quoted string.
                    filter = "{" + JSONObject.quote(grid.getHid().code.toLowerCase()) + ":[" + JSONObject.quote(grid.getFolderId()).replace(";", "\",\"") + "]}";
                }
            }
            // Parent values apply only to grids not marked as exists children; a blank value sets
            // parentNull and skips all remaining filtering and ordering.
            if (!grid.isExists()) {  //отбор по накладным полям
                for (AttributeNode parent : grid.getPid()) {
                    if (parent.value != null && !parent.value.trim().isEmpty()) {
                        if (filter != null) {
                            filter = "{" + JSONObject.quote(parent.code.toLowerCase()) + ":[" + JSONObject.quote(parent.value) + "]," + filter.substring(1);
                        } else {
                            filter = "{" + JSONObject.quote(parent.code.toLowerCase()) + ":[" + JSONObject.quote(parent.value) + "]}";
                        }
                    } else {
                        parentNull = true;
                        break;
                    }
                }
            }
            if (!parentNull) {
                List<? extends SortInfo> sortList = (grid.getLoadconfig() != null) ? grid.getLoadconfig().getSortInfo() : new ArrayList<SortInfo>();
                for (SortInfo item : sortList) {
                    // Example: sorting name descending yields "\"name\" desc,id"; id is always
                    // appended last.
                    order += quoteIdent(item.getSortField()) + ((item.getSortDir() == SortDir.DESC) ? " desc," : ",");
                }
                order += "id";

                String idlist = grid.getConditionId();
                List<FilterConfig> condList;
                // A comma in the condition id list loads saved filter definitions through a
                // procedure; otherwise the client's own load-config filters are used.
                if (idlist != null && idlist.indexOf(",") != -1) {
                    HashMap<String, String> data = new HashMap();
                    data.put("idlist", "[" + idlist + "]");
                    List<HashMap<String, String>> filters = doActionMap("procedure", "p_system_get_filters", data, null);
                    condList = new ArrayList<>();
                    for (HashMap<String, String> rec : filters) {
                        FilterConfig f = new FilterConfigBean();
                        f.setField(rec.get("field"));
                        f.setType(rec.get("type"));
                        f.setComparison(rec.get("comparison"));
                        f.setValue(rec.get("value"));
                        condList.add(f);
                    }
                } else {
                    condList = (grid.getLoadconfig() != null) ? grid.getLoadconfig().getFilters() : new ArrayList<FilterConfig>();
                }
                for (FilterConfig item : condList) {
                    String sOper = item.getComparison();
                    sOper = (sOper != null) ? sOper : "";
                    sValue = item.getValue();
                    if (sOper.equals("contains")) {
                        // Contains wraps the value in % and splits it on "::" or ";", e.g. "ab;cd"
                        // becomes "%ab%","%cd%".
                        sValue = JSONObject.quote("%" + sValue + "%").replace("::", "%\",\"%").replace(";", "%\",\"%");
                    } else if (sOper.equals("after") || sOper.equals("before") || sOper.equals("on")) {
                        // Date values arrive as epoch milliseconds and are formatted in the
                        // server's default time zone as that day's first and last second.
                        sValueMin = "\"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(sValue))) + " 00:00:00\"";
                        sValueMax = "\"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(sValue))) + " 23:59:59\"";
                    } else {
                        // Other values are JSON-quoted and split on "::" or ";" into list items,
                        // which also serve as the bound values.
                        sValue = JSONObject.quote(sValue).replace("::", "\",\"").replace(";", "\",\"");
                        sValueMin = sValue;
                        sValueMax = sValue;
                    }
                    // gt, after and on feed the lower-bound map; repeated fields are joined with
                    // commas into one array.
                    if (sOper.equals("gt") || sOper.equals("after") || sOper.equals("on")) {
                        if (mFilterMin.containsKey(item.getField())) {
                            mFilterMin.put(item.getField(), mFilterMin.get(item.getField()) + ","
                                    + sValueMin);
                        } else {
                            mFilterMin.put(item.getField(), sValueMin);
                        }
                    }
                    // lt, before and on feed the upper-bound map, so "on" is bounded on both sides
                    // to cover the whole day.
                    if (sOper.equals("lt") || sOper.equals("before") || sOper.equals("on")) {
                        if (mFilterMax.containsKey(item.getField())) {
                            mFilterMax.put(item.getField(), mFilterMax.get(item.getField()) + ","
                                    + sValueMax);
                        } else {
                            mFilterMax.put(item.getField(), sValueMax);
                        }
                    }
                    // isNull only adds SQL and stays out of every filter map.
                    if (sOper.equals("isNull")) {
                        where += " and " + quoteIdent(item.getField()) + " is null";
                    }

                    // Every remaining comparison, including contains and empty ones, goes into the
                    // value filter.
                    if (!sOper.equals("gt") && !sOper.equals("after")
                            && !sOper.equals("on") && !sOper.equals("lt")
                            && !sOper.equals("before") && !sOper.equals("isNull")) {
                        if (mFilter.containsKey(item.getField())) {
                            mFilter.put(item.getField(), mFilter.get(item.getField()) + "," + sValue);
                        } else {
                            mFilter.put(item.getField(), sValue);
                        }
                    }
                }
                for (Map.Entry<String, String> entry : mFilter.entrySet()) {
                    // Each map entry is prepended as "field":[values], with the field name used
                    // exactly as given.
                    sValue = JSONObject.quote(entry.getKey()) + ":[" + entry.getValue() + "]";
                    filter = (filter != null) ? "{" + sValue + "," + filter.substring(1) : "{" + sValue + "}";
                }
                for (Map.Entry<String, String> entry : mFilterMin.entrySet()) {
                    sValue = JSONObject.quote(entry.getKey()) + ":[" + entry.getValue() + "]";
                    filterMin = (filterMin != null) ? "{" + sValue + "," + filterMin.substring(1) : "{" + sValue + "}";
                }
                for (Map.Entry<String, String> entry : mFilterMax.entrySet()) {
                    sValue = JSONObject.quote(entry.getKey()) + ":[" + entry.getValue() + "]";
                    filterMax = (filterMax != null) ? "{" + sValue + "," + filterMax.substring(1) : "{" + sValue + "}";
                }
                // Each child grid marked as exists whose parent attribute points at this grid's
                // table adds an exists condition, aliased by level, e.g. t$1 at level 0 compared
                // with t$.id.
                for (GridRecordDto spec : grid.getSpec()) {
                    if (spec.isExists()) {
                        for (AttributeNode parent : spec.getPid()) {
                            if (parent.table.equalsIgnoreCase(grid.getTablename())) {
                                // Builds the child's own config one level deeper to decide whether
                                // it needs filtering.
                                GridConfig specConfig = new GridConfig(spec, level + 1);
                                if (specConfig.getFilter() == null && specConfig.getFilterMin() == null && specConfig.getFilterMax() == null
                                        && !(specConfig.getWhere() != null && specConfig.getWhere().contains("exists"))) {
                                    where += " and exists(select id from " + quoteIdent(spec.getTablename()) + " t$" + String.valueOf(level + 1) + " where t$" + String.valueOf(level + 1) + "." + quoteIdent(parent.code) + "=t$.id)";
                                } else {
                                    // A filtered child is asked for its generated query text (mode
                                    // "gridquery"), which is then embedded as a derived table in
                                    // the exists condition.
                                    sValue = tableService.getDataTable(spec.getTablename(), 1, 0, quoteIdent(parent.code), specConfig.getWhere(), null,
                                            specConfig.getFilter(), specConfig.getFilterMin(), specConfig.getFilterMax(), "gridquery", spec.getUnit());

                                    List<HashMap<String, String>> result = new ArrayList<>();
                                    if (sValue != null && !sValue.trim().isEmpty()) {
                                        try {
                                            ObjectMapper mapper = new ObjectMapper();
                                            JSONArray arr = new JSONArray(sValue);
                                            result.add(mapper.readValue(arr.getJSONObject(0).toString(), new TypeReference<HashMap<String, String>>() {
                                            }));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            HashMap<String, String> err = new HashMap<>();
                                            err.put("value", sValue);
                                            result.add(err);
                                        }
                                    }
                                    where += " and exists(select id from (" + result.get(0).get("gridquery") + ") t$" + String.valueOf(level + 1) + " where t$" + String.valueOf(level + 1) + "." + quoteIdent(parent.code) + "=t$.id)";

                                }
                            }
                        }
                    }
                }
            }
        }

        public String getWhere() {
            return where;
        }

        public String getOrder() {
            return order;
        }

        public String getFilter() {
            return filter;
        }

        public String getFilterMin() {
            return filterMin;
        }

        public String getFilterMax() {
            return filterMax;
        }

        public boolean isParentNull() {
            return parentNull;
        }

        public void setWhere(String where) {
            this.where = where;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public void setFilterMin(String filterMin) {
            this.filterMin = filterMin;
        }

        public void setFilterMax(String filterMax) {
            this.filterMax = filterMax;
        }

        public void setParentNull(boolean parentNull) {
            this.parentNull = parentNull;
        }

    }

    /** A column or table name as a quoted SQL identifier, folded to lower case as PostgreSQL folds unquoted names. */
    private static String quoteIdent(String name) {
        // Embedded double quotes are doubled so the name stays one identifier, e.g. My"Col becomes
        // "my""col".
        return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
    }

    /**
     * Replaces the current user's buffered grid configuration: deletes that user's existing buffer
     * rows, inserts the table settings together with the grid's generated query text, then inserts
     * each column row linked to the new id; always returns an empty string.
     */
    @Override
    public String saveConfigTablesBuff(GridRecordDto grid, Map<String, List<Map<String, String>>> data) {
        String idlist = tableService.getDataTable("configtablesbuff", 0, 0, "id", null, null, "{\"userid\":[\"" + getUserId() + "\"]}", null, null, null, null);
        if (idlist != null) {
            try {
                JSONArray arr = new JSONArray(idlist);
                for (int i = 0; i < arr.length(); i++) {
                    // Each old row is deleted separately by its id.
                    tableService.doAction("Delete", "configtablesbuff", "{\"id\":[" + arr.getJSONObject(i).getString("id") + "]}", null);
                }
            } catch (JSONException ex) {
                Logger.getLogger(GWTServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Writes the user id into the caller's first configtables map, so the argument is changed.
        data.get("configtables").get(0).put("userid", String.valueOf(getUserId()));
        String jsondata = new JSONObject(data.get("configtables").get(0)).toString();
        // Sets the grid into query-text mode, so getGridData returns the generated SQL; the flag
        // stays set on the grid afterwards.
        grid.setGridquery(true);
        PagingLoadResult<Map<String, String>> paging = getGridData(grid);
        // Backslashes are escaped before quotes so the added escape characters are not doubled,
        // e.g. a"b becomes a\"b; the field then replaces the opening brace of jsondata.
        jsondata = "{\"gridquery\":\""
                + paging.getData().get(0).get("gridquery").replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", " + jsondata.substring(1);
        // The insert reply is taken as the new buffer row id and stored in every column row.
        String id = tableService.doAction("Insert", "configtablesbuff", jsondata, null);
        for (Map<String, String> columns : data.get("configcolumns")) {
            columns.put("configtablesbuffid", id);
            jsondata = new JSONObject(columns).toString();
            tableService.doAction("Insert", "configcolumnsbuff", jsondata, null);
        }
        return "";
    }

    /**
     * Reads the current user's saved configuration for tableid into "configtables" and, when a
     * table row has an id, its columns ordered by position into "configcolumns"; an empty map
     * means nothing was found.
     */
    @Override
    public Map<String, List<Map<String, String>>> loadConfigTables(String tableid) {
        Map<String, List<Map<String, String>>> cfg = new HashMap<>();
        String sData = tableService.getDataTable("configtables", 0, 0, null, null, null, "{\"tableid\":[\"" + tableid + "\"],\"userid\":[\"" + getUserId() + "\"]}", null, null, null, null);
        if (sData != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                List<Map<String, String>> tables = new ArrayList<>();
                tables.addAll(mapper.readValue(sData, new TypeReference<List<HashMap<String, String>>>() {
                }));
                cfg.put("configtables", tables);
                // Only the first table row is used; an empty array makes get(0) throw, and the
                // catch below leaves the map with configtables only.
                String id = tables.get(0).get("id");
                if (id != null) {
                    sData = tableService.getDataTable("configcolumns", 0, 0, null, null, "position", "{\"configtablesid\":[\"" + id + "\"]}", null, null, null, null);
                    if (sData != null) {
                        List<Map<String, String>> columns = new ArrayList<>();
                        columns.addAll(mapper.readValue(sData, new TypeReference<List<HashMap<String, String>>>() {
                        }));
                        cfg.put("configcolumns", columns);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cfg;
    }

    /**
     * Returns an empty string without authentication; otherwise the user's display name, falling
     * back to the login name.
     */
    @Override
    public String getUsername() {
        if (SecurityContextHolder.getContext().getAuthentication() == null) {
            return "";
        }
        User user = userRepo.findByUsername(SecurityContextHolder.getContext().getAuthentication().getName()).get();
        return (user.getName() != null) ? user.getName() : user.getUsername();
    }

    /**
     * Falls back to 1 both without authentication and when the user record has no id.
     */
    public Long getUserId() {
        if (SecurityContextHolder.getContext().getAuthentication() == null) {
            return 1L;
        }
        User user = userRepo.findByUsername(SecurityContextHolder.getContext().getAuthentication().getName()).get();
        return (user.getId() != null) ? user.getId().longValue() : 1L;
    }
}
