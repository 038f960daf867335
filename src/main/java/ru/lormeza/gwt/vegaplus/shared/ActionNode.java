/*
 * Tree node for one procedure entry, read from JSON by Jackson. The FORM and ACTION arrays fill
 * child lists, so actions can nest further actions to any depth.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 *
 * Элемент БД "Процедура"
 *
 */
@JsType
public class ActionNode extends Node {
    public String type;
    //Название процедуры в БД
    public String procedure;
    //Html представление процедуры
    public String href;
    //Видимость пункта меню
    public String visible;

    @JsonProperty("FORM")
    public List<FormNode> forms = new ArrayList<>();

    public HashMap<String, String> params = new HashMap<>();

    @JsonProperty("ACTION")
    public List<ActionNode> actions = new ArrayList<>();
}
