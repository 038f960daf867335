/*
 * Extends the GXT date filter with a checkable "Пустые" item that matches rows whose date is null.
 * When the item is checked, an isNull comparison is added to the outgoing filter configs,
 * null-dated models pass local validation, and the filter stays activatable even with no dates
 * set. setValue reads the same comparison back and checks the item.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.loader.FilterConfig;
import com.sencha.gxt.widget.core.client.event.CheckChangeEvent;
import com.sencha.gxt.widget.core.client.grid.filters.DateFilter;
import com.sencha.gxt.widget.core.client.menu.CheckMenuItem;
import com.sencha.gxt.widget.core.client.menu.SeparatorMenuItem;

import java.util.Date;
import java.util.List;

public class ExtDateFilter <M> extends DateFilter<M>
{
    private CheckMenuItem nullItem;

    public ExtDateFilter(ValueProvider<? super M, Date> valueProvider)
    {
        super(valueProvider);
        menu.add(new SeparatorMenuItem());

        nullItem = new CheckMenuItem("Пустые");
        // Each check or uncheck goes through the base change handling and then fires an update, so
        // listeners re-apply the filter.
        nullItem.addCheckChangeHandler(new CheckChangeEvent.CheckChangeHandler<CheckMenuItem>()
        {
            @Override
            public void onCheckChange(CheckChangeEvent<CheckMenuItem> event)
            {
                handleCheckChange(event);
                fireUpdate();
            }
        });
        menu.add(nullItem);
    }

    @Override
    public List<FilterConfig> getFilterConfig()
    {
        List<FilterConfig> configs = super.getFilterConfig();
        if (nullItem != null && nullItem.isChecked())
        {
            // Example: with the item checked, the configs gain one entry with type date,
            // comparison isNull and value "true", alongside any date entries from super.
            FilterConfig c = createNewFilterConfig();
            c.setType("date");
            c.setComparison("isNull");
            c.setValue("true");
            configs.add(c);
        }

        return configs;
    }

    @Override
    protected boolean validateModel(M model)
    {
        Date d = getValueProvider().getValue(model);
        // A null date passes when the item is checked; any other model goes to the date
        // comparisons.
        if (nullItem.isChecked() && d == null)
        {
            return true;
        }

        return super.validateModel(model);
    }

    @Override
    public boolean isActivatable()
    {
        if (nullItem != null && nullItem.isChecked())
        {
            return true;
        }

        return super.isActivatable();
    }

    @Override
    public void setValue(List<FilterConfig> values)
    {
        super.setValue(values);

        for (FilterConfig config : values)
        {
            String c = config.getComparison();
            String v = config.getValue();

            // Only this exact comparison and value pair checks the item.
            if ("isNull".equals(c) && "true".equals(v))
            {
                nullItem.setChecked(true);
            }
        }
    }
}
