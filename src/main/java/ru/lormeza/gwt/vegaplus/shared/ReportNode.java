/*
 * An ActionNode that adds a template string and a nullable string bound to the JSON property
 * nulls.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import jsinterop.annotations.JsType;

@JsType
public class ReportNode extends ActionNode {
	public String template;
	@JsonProperty("nulls")
	public String nullable;
}
