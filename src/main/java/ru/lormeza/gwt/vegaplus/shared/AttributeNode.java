package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import jsinterop.annotations.JsType;

/**
 * Элемент БД атрибута записи "Атрибут"
 *
 */

@JsType
public class AttributeNode extends Node {
    //Заголовок
    public String caption;
    //Тип
    public String type;
    //Длина (для текстовых полей)
    @JsonProperty("len")
    public String length;
    public String form;
    //Имя связанной таблицы
    public String table;
    public String pid;
    public String ret;
    public String limit;
    public String parentkey;
    public String array;
    /**
     * Read from the JSON key nulls. Like the other flags, it is kept as a string.
     */
    @JsonProperty("nulls")
    public String nullable;
    /**
     * GridRecordDto rewrites value in place as the current parent or folder id, so it changes
     * after loading.
     */
    public String value;
    public String virtual;
    public String query;
    public String formula;
    //Признак только для чтения
    public String readonly;
    //Видимость
    public String visible;
    //Признак внешнего атрибута
    public String ext;
    //Признак локального атрибута
    public String local;
    //Ширина метки в колонках фиксированной длины
    public Integer labelwidth;
    //Ширина элемента ввода в колонках фиксированной длины
    public Integer width;

    /**
     * Fixed list items come from the AI key. The list stays empty when the key is absent.
     */
    @JsonProperty("AI")
    public List<AttributeItemNode> items = new ArrayList<>();
}
