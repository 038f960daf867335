/*
 * Extends the paging toolbar with a record-info label placed just before its last two items. It
 * also rewrites the page and total labels when more than 10000 records are reported. setRecordInfo
 * changes the label text and then schedules a relayout.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Command;
import com.sencha.gxt.core.client.resources.CommonStyles;
import com.sencha.gxt.data.shared.loader.LoadEvent;
import com.sencha.gxt.data.shared.loader.PagingLoadConfig;
import com.sencha.gxt.data.shared.loader.PagingLoadResult;
import com.sencha.gxt.widget.core.client.toolbar.LabelToolItem;
import com.sencha.gxt.widget.core.client.toolbar.PagingToolBar;

public class PagingToolBarExt extends PagingToolBar {
	
	final LabelToolItem recordInfo = new LabelToolItem();
	
	public PagingToolBarExt(int pageSize) {
		super(pageSize);
		recordInfo.addStyleName(CommonStyles.get().nowrap());
		// Inserted two positions before the end of the toolbar's built-in items.
		insert(recordInfo, getWidgetCount()-2);
	}

	@Override
	protected void onLoad(LoadEvent<PagingLoadConfig, PagingLoadResult<?>> event) {
		super.onLoad(event);
		// large totals are shown as "N+" instead of an exact count
		if (totalLength>10000) {
			// The "+" check keeps an already rewritten label from being rewritten again.
			if (!displayText.getLabel().contains("+"))
				displayText.setLabel( displayText.getLabel().replace("из "+totalLength, "из "+ String.valueOf(totalLength-1)+"+") );
			if (!afterText.getLabel().contains("+"))
				afterText.setLabel( afterText.getLabel().replace("из "+pages, "из "+ String.valueOf(pages-1)+"+") );
		}
	}
	
	public void setRecordInfo(String recinfo) {
		recordInfo.setLabel(recinfo);
		// The layout is deferred so it measures the label after its new text is in place.
		Scheduler.get().scheduleDeferred(new Command() {
			@Override
			public void execute() {
				forceLayout();
			}
		  });
	}
	
}
