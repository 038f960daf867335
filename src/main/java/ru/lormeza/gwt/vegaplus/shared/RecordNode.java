package ru.lormeza.gwt.vegaplus.shared;

import jsinterop.annotations.JsType;

/**
 * Элемент БД "Запись"
 *
 */

@JsType
public class RecordNode extends Node {
}
