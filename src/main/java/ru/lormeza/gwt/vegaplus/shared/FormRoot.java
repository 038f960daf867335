/*
 * Top of the forms tree: Jackson fills forms from the JSON FORM array, and the list stays empty if
 * the key is absent.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Корневой элемент БД "Формы"
 *
 */
@JsType
public class FormRoot implements Serializable {

    @JsonProperty("FORM")
    public List<FormNode> forms = new ArrayList<>();
}
