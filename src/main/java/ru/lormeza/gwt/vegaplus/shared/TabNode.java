/*
 * A FormNode subtype with no added members, exported to JavaScript through @JsType.
 */
package ru.lormeza.gwt.vegaplus.shared;

import jsinterop.annotations.JsType;

@JsType
public class TabNode extends FormNode {

}
