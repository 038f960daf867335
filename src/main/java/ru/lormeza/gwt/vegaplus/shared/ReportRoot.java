/*
 * Root wrapper that binds the JSON REPORT array to a list of ReportNode entries, which stays empty
 * if the property is absent.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

@JsType
public class ReportRoot implements Serializable {
    @JsonProperty("REPORT")
    public List<ReportNode> reports = new ArrayList<>();
}
