/*
 * Collects the settings for loading a grid's records: the table name, parent links in pid, the
 * folder attribute in hid, record and selection ids, a column list, flags and a GXT paging/filter
 * config. Record and folder ids build up as semicolon-joined strings. Parent and folder values are
 * written in place into the AttributeNode objects held here, so other holders of those nodes see
 * the change. Nested configs in spec let one object carry further grid configs.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GridRecordDto implements Serializable {

    private String tablename;
    /**
     * Parent link attributes, matched later by their table name.
     */
    private List<AttributeNode> pid;
    private List<GridRecordDto> spec;
    private AttributeNode hid;
    private String cid;
    private String copyid;
    private String unit;
    private String columns; //Допустимые столбцы (список Id и расширенных атрибутов через запятую)
    private String ret;
    private String recordId;
    private String selectId;
    /**
     * Selected nodes kept in a HashSet, so getSelectListId emits codes in set iteration order, not
     * insertion order.
     */
    private Set<Node> selectList;
    private String conditionId;
    private boolean conditions;
    private boolean folders;
    private boolean exists;
    private boolean cascade;
    private boolean readonly;
    private boolean gridquery;
    private FilterPagingLoadConfig loadconfig;

    /**
     * Defaults: folders on, the other flags off, ret "id", and columns starting as
     * "id,hid,cid,record_info", which addColumn only appends to.
     */
    public GridRecordDto() {
        pid = new ArrayList<>();
        spec = new ArrayList<>();
        selectList = new HashSet<>();
        folders = true;
        exists = false;
        cascade = false;
        readonly = false;
        gridquery = false;
        ret = "id";
        unit = null;
        columns = "id,hid,cid,record_info";
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String value) {
        // Stored in lower case, e.g. "Users" becomes "users"; null stays null.
        tablename = (value != null ? value.toLowerCase() : null);
    }

    /**
     * Returns the list itself, so a caller's changes alter this object.
     */
    public List<AttributeNode> getPid() {
        return pid;
    }

    /**
     * Skips a parent already present according to List.contains, so adding the same node twice
     * keeps one entry.
     */
    public void addPid(AttributeNode parent) {
        if (!pid.contains(parent)) {
            pid.add(parent);
        }
    }

    /**
     * Получить идентификатор связанного родительского объекта
     *
     * @param tablename Имя таблицы
     * @return null | идентификатор объекта
     */
    public String getParentId(String tablename) {
        String value = null;
        // The first parent whose table matches, ignoring case, wins. The result is null when
        // nothing matches or the list is empty. Every parent must have a non-null table, because
        // equalsIgnoreCase is called on it.
        for (AttributeNode parent : pid) {
            if (parent.table.equalsIgnoreCase(tablename)) {
                value = parent.value;
                break;
            }
        }
        return value;
    }

    /**
     * Изменить значения родительского параметра
     *
     * @param tablename Имя таблицы
     * @param value Новое значение параметра
     */
    public void setParentId(String tablename, String value) {
        // Updates only the first matching parent, in place. When no parent matches, nothing
        // changes.
        for (AttributeNode parent : pid) {
            if (parent.table.equalsIgnoreCase(tablename)) {
                parent.value = value;
                break;
            }
        }
    }

    public AttributeNode getHid() {
        return hid;
    }

    /**
     * The node is kept by reference, and setFolderId and addFolderId write into it.
     */
    public void setHid(AttributeNode folder) {
        hid = folder;
    }

    /**
     * Получить идентификатор папки
     *
     * @return null | идентификатор папки
     */
    public String getFolderId() {
        // Null when no folder attribute has been set.
        return hid != null ? hid.value : null;
    }

    /**
     * Изменить идентификатор папки
     *
     * @param folderId Идентификатор папки
     */
    public void setFolderId(String folderId) {
        // Ignored while hid is null, so setHid must be called first.
        if (hid != null) {
            hid.value = folderId;
        }
    }

    /**
     * Добавить идентификатор папки
     *
     * @param folderId Идентификатор папки
     */
    public void addFolderId(String folderId) {
        // Ignored when hid is missing or the id is null or empty. For example, a value of "5"
        // followed by addFolderId("7") gives "5;7".
        if (hid != null
                && folderId != null
                && !folderId.isEmpty()) {
            if (hid.value != null) {
                hid.value = hid.value + ";" + folderId;
            } else {
                hid.value = folderId;
            }
        }
    }

    public String getConditionId() {
        return conditionId;
    }

    public void setConditionId(String conditionId) {
        this.conditionId = conditionId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Добавить идентификатор записи
     *
     * @param recordId Идентификатор записи
     */
    public void addRecordId(String recordId) {
        // Builds a semicolon list: starting from null, adding "10" gives "10", and then adding
        // "12" gives "10;12". Null or empty input is ignored.
        if (recordId != null
                && !recordId.isEmpty()) {
            if (this.recordId != null) {
                this.recordId = this.recordId + ";" + recordId;
            } else {
                this.recordId = recordId;
            }
        }
    }
    public boolean isConditions() {

        return conditions;
    }

    public void setConditions(boolean conditions) {
        this.conditions = conditions;
    }

    public boolean isFolders() {
        return folders;
    }

    public void setFolders(boolean folders) {
        this.folders = folders;
    }

    public void addColumn(String name) {
        if (name != null
                && !name.trim().isEmpty()) {
            // Appends without trimming or a duplicate check, e.g. addColumn("name") gives
            // "id,hid,cid,record_info,name". Blank names are skipped.
            columns += ("," + name);
        }
    }

    public String getColumns() {
        return columns;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCopyId() {
        return copyid;
    }

    public void setCopyId(String copyid) {
        this.copyid = copyid;
    }

    public List<GridRecordDto> getSpec() {
        return spec;
    }

    public void addSpec(GridRecordDto config) {
        // Configs already present according to List.contains are not added again.
        if (!spec.contains(config)) {
            spec.add(config);
        }
    }

    /**
     * GXT paging and filter settings; null until set.
     */
    public FilterPagingLoadConfig getLoadconfig() {
        return loadconfig;
    }

    public void setLoadconfig(FilterPagingLoadConfig loadconfig) {
        this.loadconfig = loadconfig;
    }

    public Set<Node> getSelectList() {
        return selectList;
    }

    public String getSelectListId() {
        // Joins node codes into a bracketed list: codes a and b give "[a,b]", and an empty set
        // gives "[]".
        String result = "";
        for (Node item : selectList) {
            result += ("," + item.code);
        }
        // substring(1) drops the leading comma that the loop puts before every code.
        result = "[" + (result.isEmpty() ? "" : result.substring(1)) + "]";
        return result;
    }

    public void clearSelectList() {
        selectList.clear();
    }

    public void addSelectList(Node item) {
        // Set semantics: adding a node equal to one already held has no effect.
        selectList.add(item);
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isCascade() {
        return cascade;
    }

    public void setCascade(boolean cascade) {
        this.cascade = cascade;
    }

    public String getSelectId() {
        return selectId;
    }

    public void setSelectId(String selectId) {
        this.selectId = selectId;
    }

    public String getRet() {
        return ret;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isGridquery() {
        return gridquery;
    }

    public void setGridquery(boolean gridquery) {
        this.gridquery = gridquery;
    }
}
