/*
 * Top of the modules tree: Jackson fills wrapper from the JSON MODULES array, and each wrapper
 * holds its own MODULE entries.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Корневой элемент БД "Модуль"
 */
@JsType
public class ModuleRoot implements Serializable {

    @JsonProperty("MODULES")
    public List<ModuleWrapper> wrapper = new ArrayList<>();
}
