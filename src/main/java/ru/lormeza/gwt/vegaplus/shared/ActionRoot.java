/*
 * Top of the procedures tree: Jackson fills actions from the JSON ACTION array, and the list stays
 * empty when that key is absent.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Корневой элемент БД "Процедуры"
 *
 */
@JsType
public class ActionRoot implements Serializable {

    @JsonProperty("ACTION")
    public List<ActionNode> actions = new ArrayList<>();
}
