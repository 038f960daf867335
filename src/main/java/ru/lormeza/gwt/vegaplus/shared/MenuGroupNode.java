/*
 * Menu group read from JSON. MENU fills nested groups and MI fills menu items, so menus form a
 * tree of any depth.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Элемент БД "Группа меню"
 *
 */

@JsType
public class MenuGroupNode extends Node {

    @JsonProperty("MENU")
    public List<MenuGroupNode> menugroups = new ArrayList<>();

    @JsonProperty("MI")
    public List<MenuItemNode> items = new ArrayList<>();
}
