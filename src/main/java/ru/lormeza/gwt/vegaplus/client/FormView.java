/*
 * Turns a FormNode into a stack of child views. Its tabs, grids, records, attributes and groups
 * are merged and ordered by position, and each run of consecutive attributes and groups is
 * gathered into one AttributeGroupNode shown by a RecordView. Tabs become TabsView, and grids with
 * content become GridView. A record slot reuses the record view of an enclosing GridView. asWidget
 * then nests BorderLayoutContainers so that every view but the last sits on top of the rest with a
 * split bar.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;

import java.util.Comparator;
import java.util.stream.Stream;

import ru.lormeza.gwt.vegaplus.shared.AttributeGroupNode;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.FormNode;
import ru.lormeza.gwt.vegaplus.shared.GridNode;
import ru.lormeza.gwt.vegaplus.shared.Node;
import ru.lormeza.gwt.vegaplus.shared.RecordNode;
import ru.lormeza.gwt.vegaplus.shared.TabsNode;

public class FormView extends NodeView
{
    private SimpleContainer container;
    /**
     * Collects attributes and groups until a non-attribute node, or the end, flushes them into a
     * RecordView. It is a field because the lambda cannot assign locals.
     */
    private AttributeGroupNode groupNode = null;
    private NodeView widget;

    public FormView(final NodeView owner, final FormNode formnode)
    {
        super(owner, formnode);
        // The sort is stable, so nodes with equal position keep the concat order: tabs, grids,
        // records, attributes, groups. Example: attr(1), attr(2), grid(3), attr(4) yields a
        // RecordView of the first two, then a GridView, then a RecordView of the last.
        Stream.concat(formnode.tabs.stream(),
            Stream.concat(formnode.grids.stream(),
            Stream.concat(formnode.records.stream(),
            Stream.concat(formnode.attributes.stream(), formnode.groups.stream()))))
            .sorted(Comparator.comparing(p -> p.position))
            .forEach((Node node) ->
        {
            // Это AttributeGroupNode/ AttributeNode
            if (node instanceof AttributeNode)
            {
                if (groupNode == null) groupNode = new AttributeGroupNode();
                groupNode.attributes.add((AttributeNode) node);
            }
            else if (node instanceof AttributeGroupNode)
            {
                if (groupNode == null) groupNode = new AttributeGroupNode();
                groupNode.groups.add((AttributeGroupNode) node);
            }
            else
            {
                // Это RecordView
                if (groupNode != null)
                {
                    widget = new RecordView(this, groupNode);
                    widgets.add(widget);
                    groupNode = null;
                }

                // Это TabsView
                if (node instanceof TabsNode)
                {
                    widget = new TabsView(this, (TabsNode) node);
                    widgets.add(widget);
                }
                // Это RecordNode
                else if (node instanceof RecordNode)
                {
                    // Only when the owner three levels up is a GridView does this slot get that
                    // grid's record view; otherwise nothing is added.
                    if (owner.owner.owner instanceof GridView)
                        widgets.add(((GridView) owner.owner.owner).getRecordview());
                }
                // Это GridView с непустой первой таблицей
                else if (node instanceof GridNode && ((GridNode) node).tables.size()>0 && (((GridNode) node).tables.get(0).attributes.size()>0 ||
                    ((GridNode) node).tables.get(0).groups.size()>0 || ((GridNode) node).tables.get(0).tabs.size()>0) )
                {
                    // A grid with no tables, or whose first table has no attributes, groups or
                    // tabs, adds no view.
                    widget = new GridView(this, (GridNode) node);
                    widgets.add(widget);
                }
                else widget = null;
            }
        });

        // Это AttributeGroupNode/ AttributeNode
        if (groupNode != null)
        {
            // Flushes a trailing run of attributes and groups that no later node ended.
            widget = new RecordView(this, groupNode);
            widgets.add(widget);
        }

        // Если в форме есть GridView и владелец не TabsView, расчитываем высоту
        if (getGridCount()>0 && !(owner instanceof TabsView))
        {
            // Splits 90% of the window's client height, less getHeight(), evenly across the grids
            // with integer division. Example: a 1000 px window, getHeight 300 and two grids give
            // (900-300)/2 = 350 each.
            setGridHeight((Window.getClientHeight() * 90 / 100 - getHeight()) / getGridCount());
        }
    }

    @Override
    public Widget asWidget()
    {
        // Built once; later calls return the same container.
        if (container!=null) return container;
        container = new SimpleContainer();
        
        BorderLayoutContainer bcp = null;
        // Each container's center holds the next container. For three views this gives: the outer
        // container has view0 north, and its center holds one with view1 north, whose center holds
        // view2.
        for (int i=0; i<widgets.size(); i++)
        {
            final BorderLayoutContainer bc = new BorderLayoutContainer();
            bc.setContextMenu(null);
            bc.setBorders(false);
                int height = widgets.get(i).getHeight();
            
            if (i<widgets.size()-1)
            { 
                // Every view but the last sits north at its own height with a split bar, so it can
                // be resized; the last view fills the innermost center.
                BorderLayoutContainer.BorderLayoutData northData = new BorderLayoutContainer.BorderLayoutData(height);
                northData.setMargins(new Margins(0));
                northData.setCollapsible(false);
                northData.setCollapseMini(false);
                northData.setSplit(true);
                bc.setNorthWidget(widgets.get(i).asWidget(), northData);
            }
            else
            {
                // With a zero or negative height, the innermost container's size is left to the
                // layout.
                if (height>0) bc.setHeight(height);
                bc.setCenterWidget(widgets.get(i).asWidget());
            }
            
            if (bcp==null) container.add(bc);
            else bcp.setCenterWidget(bc);
            bcp = bc;
        }
        return container;
    }

    public FormNode getFormNode()
    {
        return (FormNode) getNode();
    }
}
