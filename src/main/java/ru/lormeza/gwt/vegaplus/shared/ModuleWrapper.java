/*
 * Node grouping modules: Jackson fills modules from the JSON MODULE array, which stays empty when
 * the key is absent.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Элемент БД обвертки модулей
 */
@JsType
public class ModuleWrapper extends Node {

    @JsonProperty("MODULE")
    public List<ModuleNode> modules = new ArrayList<>();
}
