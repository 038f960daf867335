package ru.lormeza.gwt.vegaplus.shared;

import java.util.Map;

import com.sencha.gxt.core.client.ValueProvider;

/**
 * Значение столбца грида: поле key строки. Путь (getPath) равен key, по нему сохраняются
 * настройки столбцов, сортировка и фильтры.
 */
public class GenericMapValueProvider implements ValueProvider<Map<String, String>, String> {

    private final String key;

    public GenericMapValueProvider(String key) {
        this.key = key;
    }

    @Override
    public String getValue(Map<String, String> object) {
        return object.get(key);
    }

    @Override
    public void setValue(Map<String, String> object, String value) {
        object.put(key, value);
    }

    @Override
    public String getPath() {
        return key;
    }
}
