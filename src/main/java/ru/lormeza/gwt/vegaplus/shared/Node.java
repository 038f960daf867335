package ru.lormeza.gwt.vegaplus.shared;

import java.io.Serializable;

import jsinterop.annotations.JsType;

/**
 * Every element starts with code, name and errortext empty, unit null and position 1.
 */
@JsType
public class Node implements Serializable {
    //Код
    public String code = "";
    //Имя
    public String name = "";
    //Имя раздела
    public String unit;
    //Текст ошибки
    public String errortext = "";
    //Позиция
    public int position = 1;
}
