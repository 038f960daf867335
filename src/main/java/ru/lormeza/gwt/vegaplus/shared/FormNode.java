/*
 * Form description read from JSON. The TABS, GRID, RECORD, A and GA arrays fill the matching child
 * lists. Grids can hold further forms, so the structure is recursive.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Элемент БД формы "Запись"
 *
 */

@JsType
public class FormNode extends Node {
    public String before;
    public String change;
    public String after;

    @JsonProperty("TABS")
    public List<TabsNode> tabs = new ArrayList<>();

    @JsonProperty("GRID")
    public List<GridNode> grids = new ArrayList<>();

    @JsonProperty("RECORD")
    public List<RecordNode> records = new ArrayList<>();

    @JsonProperty("A")
    public List<AttributeNode> attributes = new ArrayList<>();

    @JsonProperty("GA")
    public List<AttributeGroupNode> groups = new ArrayList<>();
}
