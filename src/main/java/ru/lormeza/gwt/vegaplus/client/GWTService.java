/*
 * Declares the server calls the client makes over GWT RPC. Clients call the async counterpart
 * GWTServiceAsync, obtained through GWT.create, and the annotation maps requests to the gwt.rpc
 * path under the module base URL. Every parameter and return type must be GWT-serializable, which
 * includes the shared DTOs and maps passed here.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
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

@RemoteServiceRelativePath("gwt.rpc")
public interface GWTService extends RemoteService
{
    TableRoot fetchTable(String mode, String treename);
    MenuGroupNode fetchMenuGroup(String mode, String treename);
    FormRoot fetchForm(String tablename, String column);
    ActionRoot fetchAction(String mode, String tablename);
    ReportRoot fetchReport(String mode, String column);
    ModuleRoot fetchAllModules();
    /**
     * BaseTree passes lowercased table names, its GridView's config and the node being loaded; the
     * returned list becomes that node's children.
     */
    List<TreeNodeDto> getTreeNodeChildrens(String tablename, String tabletree, String attrtree, GridRecordDto parent, TreeNodeDto node);
    PagingLoadResult<Map<String,String>> getGridData(GridRecordDto parent);
    List<Node> getAttributeData(final AttributeNode attibutenode, final HashMap<String, String> params);
    /**
     * Takes the same arguments as doActionMap but returns a single string instead of a list of row
     * maps.
     */
    String doAction(String mode, String tablename, HashMap<String, String> params, String type);
    List<HashMap<String,String>> doActionMap(String mode, String tablename, HashMap<String, String> params, String type);
    String saveConfigTablesBuff(GridRecordDto parent, Map<String,List<Map<String,String>>> tables);
    Map<String,List<Map<String,String>>> loadConfigTables(String gridname);
    String getUsername();
}
