/*
 * Client-side asynchronous counterpart of the GWTService RPC interface, following GWT's
 * convention: each method returns nothing and hands its result to the trailing AsyncCallback. The
 * calls fetch metadata nodes (tables, menu groups, forms, actions, reports, modules) by code and
 * unit, load grid pages and tree children, run actions, and read and save table configuration
 * buffers. Instances come from GWT.create(GWTService.class), as MainEntryPoint and MenuView obtain
 * them.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.data.shared.loader.PagingLoadResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public interface GWTServiceAsync {

    void fetchTable(String name, String unit, AsyncCallback<TableRoot> async);

    void fetchMenuGroup(String name, String unit, AsyncCallback<MenuGroupNode> async);

    void fetchForm(String code, String unit, AsyncCallback<FormRoot> async);

    void fetchAction(String code, String unit, AsyncCallback<ActionRoot> async);

    void fetchReport(String code, String unit, AsyncCallback<ReportRoot> async);

    void fetchAllModules(AsyncCallback<ModuleRoot> async);

    void getTreeNodeChildrens(String parentCode, String code, String unit, GridRecordDto dto,
            TreeNodeDto treeNodeDto, AsyncCallback<List<TreeNodeDto>> async);

    /**
     * The reply is one page of rows, each row a map from column name to string value.
     */
    void getGridData(GridRecordDto dto, AsyncCallback<PagingLoadResult<Map<String, String>>> async);

    void getAttributeData(AttributeNode attrNode, HashMap<String, String> patternParams, AsyncCallback<List<Node>> async);

    void doAction(String unit, String actionCode, HashMap<String, String> patternParams,
            String gridPatternValue, AsyncCallback<String> async);

    /**
     * Takes the same inputs as doAction, but the reply is a list of string maps rather than a
     * single string.
     */
    void doActionMap(String unit, String actionCode, HashMap<String, String> patternParams, String gridPatternValue,
            AsyncCallback<List<HashMap<String, String>>> async);

    void saveConfigTablesBuff(GridRecordDto dto, Map<String, List<Map<String, String>>> buff, AsyncCallback<String> async);

    /**
     * The reply has the same shape that saveConfigTablesBuff sends: a map whose values are lists
     * of row maps.
     */
    void loadConfigTables(String unit, AsyncCallback<Map<String, List<Map<String, String>>>> async);

    void getUsername(AsyncCallback<String> async);
}
