/*
 * Builds the view for an attribute group. Child attributes and subgroups, merged and sorted by
 * position, become AttributeView, AttributeGroupView or ArrayGroupView children; array-marked
 * nodes become repeating groups unless already inside an array row. Visible children are packed
 * into horizontal rows whose widths are percentages of a 100 total, and the rows are stacked
 * vertically, inside a captioned FieldSet when a caption is set. The pixel height is summed from
 * the rows, and getHeight adds fixed allowances for the outer margin and the caption.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.FieldSet;

import java.util.Comparator;
import java.util.stream.Stream;

import ru.lormeza.gwt.vegaplus.shared.AttributeGroupNode;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;

public class AttributeGroupView extends NodeView {
	
	private final SimpleContainer container = new SimpleContainer(); 
	
	/**
	 * Sum of row heights in pixels, later adjusted through addHeight when nested arrays grow or
	 * shrink.
	 */
	private int height = 0;

	public AttributeGroupView(NodeView owner, AttributeGroupNode group) {
		super(owner, group);
		
		Stream.concat(group.attributes.stream(), group.groups.stream())
		.sorted(Comparator.comparing(p -> (p.position)))
		.forEach(node -> {
			
			NodeView view = owner;
			boolean parentArray = false;
			
			// The FormView and RecordView checks test the direct owner, so either stops the search
			// at once with parentArray false. Otherwise the chain is walked upward looking for an
			// ArrayItemView ancestor.
			while(view != null) {
				
				if(owner instanceof FormView) {
					break;
				}
				
				if(owner instanceof RecordView) {
					break;
				}
				
				if(view instanceof ArrayItemView) {
					parentArray = true;
					break;
				}
				
				view = view.owner;
			}
			
			view = null;
			
			if(node instanceof AttributeNode) {
				
				// An array attribute outside any row is wrapped in a new one-attribute group so it
				// repeats as an ArrayGroupView; inside a row it stays a plain attribute, so arrays
				// never nest.
				if(((AttributeNode)node).array != null && ((AttributeNode)node).array.equalsIgnoreCase("true") && !parentArray) {
					AttributeGroupNode groupNode = new AttributeGroupNode();
					groupNode.attributes.add((AttributeNode)node);
					view = new ArrayGroupView(this, groupNode);
					
				} else {
					view = new AttributeView(this, (AttributeNode)node);
				}
				
				widgets.add(view);
				
			} else if(node instanceof AttributeGroupNode) {
				
				if(((AttributeGroupNode)node).array != null && ((AttributeGroupNode)node).array.equalsIgnoreCase("true") && !parentArray)
					view = new ArrayGroupView(this, (AttributeGroupNode)node);
				else 
					view = new AttributeGroupView(this, (AttributeGroupNode)node);
				
				widgets.add(view);
				
			}
			
		});
		
		VerticalLayoutContainer vlc = new VerticalLayoutContainer();
		vlc.setBorders(false);
		
		if(group.caption != null && !group.caption.trim().isEmpty()) {
			
			FieldSet fieldSet = new FieldSet();
			fieldSet.setHeadingText(group.caption);
			fieldSet.setCollapsible(false);
			fieldSet.add(vlc);
			
			container.add(fieldSet, new MarginData(0, 0, 8, 0));
		
		} else {
			
			// Nested groups and group rows get no margin; a top-level group gets 8 px on each
			// side.
			if((owner instanceof AttributeGroupView) || (owner instanceof ArrayItemView))
				container.add(vlc, new MarginData(0));
			else
				container.add(vlc, new MarginData(8));
			
		}
		
		// groupWidth is the percentage still free in the current row, and hboxHeight is the
		// tallest child placed in it.
		HBoxLayoutContainer hbox = null;
		Integer groupWidth = 0;
		Integer hboxHeight = 0;
		
		for(NodeView nodeView : widgets) {
			
			String visible = nodeView instanceof AttributeView ? ((AttributeView)nodeView).getAttributeNode().visible : "true";
			
			// visible groups and attributes are laid out in rows, everything else takes a full line
			if(((nodeView instanceof AttributeGroupView) || (nodeView instanceof ArrayGroupView) || (nodeView instanceof AttributeView))
					&& (visible == null || visible.equalsIgnoreCase("true") || visible.equalsIgnoreCase("form"))) {
					
				Integer innerWidth = nodeView instanceof AttributeView ? ((AttributeView)nodeView).getAttributeNode().width : ((AttributeGroupNode)nodeView.getNode()).width;
				// A missing or non-positive width counts as 100, a full row.
				innerWidth = innerWidth != null && innerWidth > 0 ? innerWidth : 100;
			
				BoxLayoutContainer.BoxLayoutData flex;
				
				// An 8 px right gap is added unless the child fills exactly what remains or takes
				// a full row.
				if(innerWidth == groupWidth || innerWidth == 100)
					flex = new BoxLayoutContainer.BoxLayoutData(new Margins(0));
				else
					flex = new BoxLayoutContainer.BoxLayoutData(new Margins(0, 8, 0, 0));
				
				flex.setFlex(innerWidth);
				
				// A child that does not fit opens a new row: widths 50, 30, 40 give 50 (100 left →
				// 50), 30 (→ 20), then 40 > 20 starts a new row with 60 left.
				if(groupWidth < innerWidth) {
					
					if(hbox != null) {
						vlc.add(hbox, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
						height += hboxHeight;
						hboxHeight = 0;
					}
					
					hbox = new HBoxLayoutContainer();
					hbox.setHBoxLayoutAlign(HBoxLayoutContainer.HBoxLayoutAlign.MIDDLE);
					groupWidth = 100;
				}
				
				hbox.add(nodeView, flex);
				
				groupWidth -= innerWidth;
				
				if(hboxHeight < nodeView.getHeight())
					hboxHeight = nodeView.getHeight();
				
			} else {
				
				// Hidden attributes flush the open row and take a full line of their own;
				// groupWidth 0 forces the next visible child onto a new row.
				if(hbox != null) {
					vlc.add(hbox, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
					height += hboxHeight;
					hboxHeight = 0;
				}
				
				vlc.add(nodeView, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
				
				groupWidth = 0;
				height += nodeView.getHeight();
				
			}
		}
		
		// Flushes the last open row so its height is counted.
		if(hbox != null) {
			vlc.add(hbox, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
			height += hboxHeight;
			hboxHeight = 0;
		}
	}
	
	@Override
	public int getHeight() {
		
		int result = height;
		
		// Top-level groups add 16 px for their 8 px top and bottom margin; a caption adds a fixed
		// 37 px for the FieldSet heading.
		if(!(owner instanceof AttributeGroupView) && !(owner instanceof ArrayItemView)) {
			result += 16;
		}
		
		if(getAttributeGroupNode().caption != null && !getAttributeGroupNode().caption.trim().isEmpty()) {
			result += 37;
		}
		
		return result;
		
	}
	
	@Override
	public void addHeight(int h) {
		// Keeps this group's own total in step before passing the change on through NodeView.
		height += h;
		super.addHeight(h);
	}

	@Override
	public Widget asWidget() {
		return container;
	}

	public AttributeGroupNode getAttributeGroupNode() {
		return (AttributeGroupNode) getNode();
	}

}
