/*
 * One row of an ArrayGroupView. It wraps a single AttributeGroupView of the group with a narrow
 * button beside it. The first row created in a group gets a + button that appends a row through
 * the owner, and each later row gets a - button that removes itself. The handlers cast owner to
 * ArrayGroupView, so rows must be created by one.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.lormeza.gwt.vegaplus.shared.AttributeGroupNode;

public class ArrayItemView extends NodeView {

	private HBoxLayoutContainer container;
	
	private String caption;

	public ArrayItemView(NodeView owner, AttributeGroupNode group) {
		super(owner, group);
		
		// Decided once from the owner's row count at construction, so the caption never changes
		// even if earlier rows are removed.
		caption = owner.widgets.size() == 0 ? "+" : "-";
		
		widgets.add(new AttributeGroupView(this, group));
		
	}

	@Override
	public Widget asWidget() {
		
		if(container != null)
			return container;
		
		container = new HBoxLayoutContainer();
		container.setHBoxLayoutAlign(HBoxLayoutContainer.HBoxLayoutAlign.TOP);
		
		BoxLayoutContainer.BoxLayoutData flex = new BoxLayoutContainer.BoxLayoutData(new Margins(0));
		flex.setFlex(1);
		
		// Fixed to the inner group's computed height. Flex 1 lets the group take the spare width
		// while flex 0 keeps the button at its 20 px.
		container.setHeight(widgets.get(0).getHeight());
		container.add(widgets.get(0), flex);
		
		BoxLayoutContainer.BoxLayoutData flex2 = new BoxLayoutContainer.BoxLayoutData(new Margins(0));
		flex2.setFlex(0);
		
		TextButton btn = new TextButton(caption);
		// Keeps the button out of the tab order so keyboard focus moves between fields only.
		btn.setTabIndex(-1);
		btn.setWidth(20);
		if(caption.equals("+")) {
			
			btn.addSelectHandler(new SelectEvent.SelectHandler() {

				@Override
				public void onSelect(SelectEvent event) {
					((ArrayGroupView)owner).addElement();
					
				}
				
			});
			
		} else {
			
			btn.addSelectHandler(new SelectEvent.SelectHandler() {

				@Override
				public void onSelect(SelectEvent event) {
					((ArrayGroupView)owner).delElement(ArrayItemView.this);
					
				}
				
			});
			
		}
		container.add(btn, flex2);
		
		return container;
	}

}
