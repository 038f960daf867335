/*
 * A Node whose JSON TAB array holds its TabNode children; the list starts empty.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

@JsType
public class TabsNode extends Node {
	@JsonProperty("TAB")
	public List<TabNode> tabs = new ArrayList<>();
}
