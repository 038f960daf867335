/*
 * A FormView subclass that adds no behaviour; TabsView uses it as the type of each tab page.
 */
package ru.lormeza.gwt.vegaplus.client;

import ru.lormeza.gwt.vegaplus.shared.FormNode;

public class TabView extends FormView {
	public TabView(NodeView owner, FormNode formnode) {
		super(owner, formnode);
	}
}
