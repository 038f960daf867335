/*
 * Wraps a GXT Grid over string maps whose rows come from a PagingLoader that calls the given RPC
 * proxy. Load results are bound into the ListStore the grid shows. GridFilters write their state
 * into the loader's FilterPagingLoadConfig, and PagingToolBarExt moves between pages. All three
 * share the one loader, so any sort, filter or page change becomes a new proxy call. A custom
 * GridView reapplies inline styles after rendering, and asWidget builds the layout once, on its
 * first call.
 */
package ru.lormeza.gwt.vegaplus.client;

import java.util.Map;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfigBean;
import com.sencha.gxt.data.shared.loader.LoadResultListStoreBinding;
import com.sencha.gxt.data.shared.loader.PagingLoadResult;
import com.sencha.gxt.data.shared.loader.PagingLoader;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer.VerticalLayoutData;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.filters.GridFilters;

import ru.lormeza.gwt.vegaplus.client.Images.PortalImages;

/**
 * Грид с удаленной загрузкой: строки по страницам через proxy, сортировка и фильтры на сервере,
 * панель страниц внизу. Ключ строки - ее поле "id".
 */
public class ExtGrid<M extends Map<String, String>, C extends ColumnModel<M>, P extends RpcProxy<FilterPagingLoadConfig, PagingLoadResult<M>>>
        implements IsWidget {

    private final Grid<M> grid;
    private final PagingLoader<FilterPagingLoadConfig, PagingLoadResult<M>> loader;
    private final PagingToolBarExt toolBar;
    /**
     * Replaceable through setFilters; each GridFilters set there is attached to the grid as a
     * plugin.
     */
    private GridFilters<M> filters;
    private VerticalLayoutContainer container;

    public ExtGrid(final GridView gridview, C columnModel, P proxy, int pageSize) {
        // The store identifies rows by their "id" value, so each row sent by the server is
        // expected to carry its own id.
        ListStore<M> store = new ListStore<M>(row -> row.get("id"));
        loader = new PagingLoader<FilterPagingLoadConfig, PagingLoadResult<M>>(proxy);
        // The loader fills this config with offset, limit, sort and filter info before each proxy
        // call.
        loader.useLoadConfig(new FilterPagingLoadConfigBean());
        // With remote sort, clicking a column header reloads through the proxy with the sort in
        // the config, instead of sorting the loaded page in the browser.
        loader.setRemoteSort(true);
        // The binding replaces the store contents with the rows of each load result.
        loader.addLoadHandler(new LoadResultListStoreBinding<FilterPagingLoadConfig, M, PagingLoadResult<M>>(store));

        grid = new Grid<M>(store, columnModel, new com.sencha.gxt.widget.core.client.grid.GridView<M>() {
            // The GridViewConfig (BaseGrid) gives CSS declarations, which GridView puts among the class names:
            // they are applied to the rendered cells here, the row's first, then the cell's own.
            @Override
            protected void processRows(int startRow, boolean skipStripe) {
                super.processRows(startRow, skipStripe);
                // processRows may start in the middle of the table, so only rows from startRow up
                // to the rendered row count are restyled.
                for (int row = startRow; row < getRows().getLength(); row++) {
                    applyStyles(row);
                }
            }

            @Override
            protected void refreshRow(int row) {
                super.refreshRow(row);
                // The row's markup is rendered anew, so the styles applied earlier would be lost
                // without this call.
                applyStyles(row);
            }

            private void applyStyles(int row) {
                // viewConfig is null when the grid has no GridViewConfig, and getRow is null for a
                // row that is not rendered; in both cases the cells are left as they are.
                if (viewConfig != null && getRow(row) != null) {
                    String rowStyle = viewConfig.getRowStyle(ds.get(row), row);
                    for (int col = 0; col < cm.getColumnCount(); col++) {
                        XElement cell = getCell(row, col).cast();
                        // Row declarations go on first and column declarations after them, so on a
                        // shared property the column wins: row "color:red" with column
                        // "color:blue" gives blue.
                        cell.applyStyles(rowStyle);
                        cell.applyStyles(viewConfig.getColStyle(ds.get(row), cm.getValueProvider(col), row, col));
                    }
                }
            }
        });
        grid.setLoader(loader);
        grid.setLoadMask(true);

        // Runs after grid is assigned, because setFilters attaches the plugin to that grid.
        setFilters(new GridFilters<M>(loader));

        toolBar = new PagingToolBarExt(pageSize);
        // Binding lets the toolbar issue page loads through the shared loader and update its page
        // numbers from each result.
        toolBar.bind(loader);
        TextButton remFilter = new TextButton("", PortalImages.INSTANCE.remFilter());
        remFilter.setToolTip("Снять фильтры");
        // Clearing is left to the GridView passed in, not done on filters here.
        remFilter.addSelectHandler(e -> gridview.remFilters());
        toolBar.add(remFilter);
    }

    public Grid<M> getGrid() {
        return grid;
    }

    public GridFilters<M> getFilters() {
        return filters;
    }

    public void setFilters(GridFilters<M> filters) {
        this.filters = filters;
        filters.initPlugin(grid);
    }

    public PagingToolBarExt getToolBar() {
        return toolBar;
    }

    public void refresh() {
        // Reloads through the proxy with the loader's current config, so the page, sort and
        // filters stay as they are.
        loader.load();
    }

    @Override
    public Widget asWidget() {
        // Built only once; later calls return the same container, so grid and toolbar are never
        // added twice.
        if (container == null) {
            container = new VerticalLayoutContainer();
            // The grid takes all the height left over, while the toolbar (-1) keeps its own
            // height.
            container.add(grid, new VerticalLayoutData(1, 1));
            container.add(toolBar, new VerticalLayoutData(1, -1));
        }
        return container;
    }
}
