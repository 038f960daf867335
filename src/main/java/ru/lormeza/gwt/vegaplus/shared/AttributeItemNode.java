package ru.lormeza.gwt.vegaplus.shared;

import jsinterop.annotations.JsType;

/**
 * Элемент БД пункта списка с фиксированным значением "Пункт"
 * атрибута записи вида список
 *
 */
@JsType
public class AttributeItemNode extends Node {
    //Признак только для чтения
    public String readonly;
}
