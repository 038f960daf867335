/*
 * Group of record attributes read from JSON. The A array fills attributes and GA fills nested
 * groups, so groups may nest. Both lists stay empty when their key is missing.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Элемент БД "Группа атрибутов записи"
 *
 */
@JsType
public class AttributeGroupNode extends Node {
    //Заголовок
    public String caption;
    //Ширина блока группы
    public Integer width;
    public String array;

    @JsonProperty("A")
    public List<AttributeNode> attributes = new ArrayList<>();

    @JsonProperty("GA")
    public List<AttributeGroupNode> groups = new ArrayList<>();
}
