package ru.lormeza.gwt.vegaplus.shared;

import jsinterop.annotations.JsType;

/**
 * Заполнение элемента БД "Модуль"
 */
@JsType
public class ModuleNode extends Node {

    /**
     * Редактируемое меню
     */
    public String menu;
}
