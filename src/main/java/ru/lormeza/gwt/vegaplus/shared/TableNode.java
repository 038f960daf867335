/*
 * Table description extending AttributeGroupNode with its actions (JSON ACTION) and tab groups
 * (JSON TABS), both starting as empty lists, plus string fields hid, virtual, query and tablename.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

@JsType
public class TableNode extends AttributeGroupNode {
    public String hid;
    @JsonProperty("ACTION")
    public List<ActionNode> actions = new ArrayList<>();
    @JsonProperty("TABS")
    public List<TabsNode> tabs = new ArrayList<>();
    public String virtual;
    public String query;
    public String tablename;
}
