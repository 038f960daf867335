/*
 * Grid description read from JSON. The TABLE, MENU, FORM, ACTION and REPORT arrays fill the
 * matching lists, linking a grid to its tables, menu groups, forms, actions and reports. Each list
 * stays empty when its key is absent.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Элемент БД таблицы "Таблица"
 *
 */

@JsType
public class GridNode extends Node {

    @JsonProperty("TABLE")
    public List<TableNode> tables = new ArrayList<>();

    @JsonProperty("MENU")
    public List<MenuGroupNode> menus = new ArrayList<>();

    @JsonProperty("FORM")
    public List<FormNode> forms = new ArrayList<>();

    @JsonProperty("ACTION")
    public List<ActionNode> actions = new ArrayList<>();

    @JsonProperty("REPORT")
    public List<ReportNode> reports = new ArrayList<>();

    public String readonly;
}
