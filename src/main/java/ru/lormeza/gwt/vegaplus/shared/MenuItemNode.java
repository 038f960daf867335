/*
 * Menu item read from JSON. Its FORM, ACTION and REPORT arrays fill the lists of forms, procedures
 * and reports it refers to, and each list stays empty when its key is absent.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Элементы БД "Пункт меню"
 *
 */

@JsType
public class MenuItemNode extends Node {

    @JsonProperty("FORM")
    public List<FormNode> forms = new ArrayList<>();

    @JsonProperty("ACTION")
    public List<ActionNode> actions = new ArrayList<>();

    @JsonProperty("REPORT")
    public List<ReportNode> reports = new ArrayList<>();
}
