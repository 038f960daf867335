/*
 * Converts one entry of a record held as a String-to-String map between its stored text and
 * display text, acting as a GXT ValueProvider for a single key. The type name, an optional format
 * and an array flag pick the conversion. getValue turns stored yyyy-MM-dd and
 * yyyy-MM-dd'T'HH:mm:ss dates into display patterns, boolean text into Да/Нет, and numbers into a
 * fixed-fraction mask. setValue reverses the date and boolean conversions before writing the entry
 * back. getPath exposes the key.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.sencha.gxt.core.client.ValueProvider;

import java.util.Date;
import java.util.Map;

public class RecordValueProvider<T> implements ValueProvider<Map<String, String>, T> {
    /**
     * key names the map entry that is read and written; type is compared case-insensitively;
     * format is consulted only when array is false.
     */
    private final String key, type, format;
    /**
     * When true, the stored value is a comma-separated list of double-quoted elements, where a
     * bare pair of quotes is an empty element.
     */
    private final boolean array;

    public RecordValueProvider(String key, String type, String format, boolean array) {
        this.key = key;
        this.type = type;
        this.format = format;
        this.array = array;
    }

    @Override
    public T getValue(Map<String, String> object) {
        // A missing entry or a null value returns null before any type is checked, so no parsing
        // runs on absent data.
        if (object.get(key) == null){
            return null;
        }
        if (array){
            if (type.equalsIgnoreCase("date") || type.equalsIgnoreCase("datetime")){
                String result = "";
                // Each element keeps its quotes, so substring(1, 11) takes the 10 characters of
                // yyyy-MM-dd and substring(1, 20) the 19 characters of the date-time.
                for (String value: object.get(key).split(",")){
                    if (value.equals("\"\"")){
                        result += ",\"\"";
                    }
                    else if (type.equalsIgnoreCase("date")){
						result += ",\"" + DateTimeFormat.getFormat("dd.MM.yyyy").format(DateTimeFormat.getFormat("yyyy-MM-dd").parse(value.substring(1, 11))) + "\"";
                    }
                    else{
						result += ",\"" + DateTimeFormat.getFormat("dd.MM.yyyy'T'HH:mm:ss").format(DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value.substring(1, 20))) + "\"";
                    }
                }
                // Every element was appended with a leading comma; dropping the first character
                // removes the extra one.
                return (T) result.substring(1);
            }
            else if (type.equalsIgnoreCase("boolean")){
                // Plain substring replacement, so every true and false in the list becomes its
                // display label.
                return (T) object.get(key).replace("true","Да").replace("false", "Нет");
            }
            return (T) (object.get(key));
        }
        else if (format != null){
            if (type.equalsIgnoreCase("date")){
	            // Only the first 10 characters are parsed, so any time part after the date is
	            // ignored.
	            return (T) DateTimeFormat.getFormat(format).format(DateTimeFormat.getFormat("yyyy-MM-dd").parse(object.get(key).substring(0, 10)));
	        }
            else if (type.equalsIgnoreCase("datetime") || type.equalsIgnoreCase("time")){
	            // The time type is also parsed from a full 19-character date-time.
	            return (T) DateTimeFormat.getFormat(format).format(DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").parse(object.get(key).substring(0,19)));
			}
            else if (type.equalsIgnoreCase("number")){
                // format is "<length>.<fraction digits>" or "<length>-<fraction digits>"
                String[] parts = format.replace(".", "-").split("-", 2);
                // Example: format "10.2" becomes "10-2", splits into "10" and "2", and builds mask
                // "#0.00", so "3.14159" displays as "3.14". The length part is never used, and
                // format "10" gives mask "#0".
                String mask = "#0";
                if (parts.length > 1 && parts[1] != null && !parts[1].trim().isEmpty()){
                    mask += ".";
                    for (int i = 0; i < Integer.parseInt(parts[1]); i++){
                        mask += "0";
                    }
                }
                return (T) NumberFormat.getFormat(mask).format(Double.parseDouble(object.get(key)));
            }
        }
        else if (type.equalsIgnoreCase("boolean")){
	        if (object.get(key).equalsIgnoreCase("true")) return (T) "Да";
	        else return (T) "Нет";
		}
        // Also reached for boolean when a format is set, because the format branch is tested
        // first.
        return (T) (object.get(key));
    }

    @Override
    public void setValue(Map<String, String> object, T value) {
        // A null value stores a null entry rather than removing the key.
        if (value == null){
            object.put(key, null);
        }
        else if (array){
            if (type.equalsIgnoreCase("date") || type.equalsIgnoreCase("datetime")){
                String result = "";
                // The incoming text is expected in display form; the dd.MM.yyyy and date-time
                // patterns have the same lengths as the stored ones, so the same substring bounds
                // apply.
                for (String val : String.valueOf(value).split(",")){
                    if (val.equals("\"\"")){
                        result += ",\"\"";
                    }
                    else if (type.equalsIgnoreCase("date")){
                        result += ",\"" + DateTimeFormat.getFormat("yyyy-MM-dd").format(DateTimeFormat.getFormat("dd.MM.yyyy").parse(val.substring(1, 11))) + "\"";
                    }
                    else{
                        result += ",\"" + DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").format(DateTimeFormat.getFormat("dd.MM.yyyy'T'HH:mm:ss").parse(val.substring(1, 20))) + "\"";
                    }
                }
                object.put(key, result.substring(1));
            }
            else{
                object.put(key, String.valueOf(value));
            }
        }
        else if (type.equalsIgnoreCase("boolean")){
            // Boolean is tested before format here, unlike getValue, so the labels are mapped back
            // whatever the format.
            object.put(key, String.valueOf(value).replace("Да", "true").replace("Нет", "false"));
        }
        else if (format != null){
            if (type.equalsIgnoreCase("date")){
                // Here the value must be a Date, and it is written in the stored yyyy-MM-dd form,
                // not in the display format.
                object.put(key, DateTimeFormat.getFormat("yyyy-MM-dd").format((Date) value));
            }
            else if (type.equalsIgnoreCase("datetime") || type.equalsIgnoreCase("time")){
                object.put(key, DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) value));
			}
            else{
                object.put(key, String.valueOf(value));
            }
		}
        else{
            object.put(key, String.valueOf(value));
        }
    }

    @Override
    public String getPath() {
        // The key doubles as the property path that the store and grid use to identify this
        // column.
        return key;
    }

}
