/*
 * Builds a paged, filterable grid over rows held as string maps, from a table node tree and an
 * optional saved layout in cfg. The constructor first collects the attribute nodes and turns each
 * visible one into a column after a leading checkbox column. It then adds group headers and
 * applies the saved header names, positions, widths, sort order, filters and cell or row colour
 * rules before it creates the ExtGrid. Loads go through an RpcProxy that writes the paging config
 * into the GridView config and calls the service. A refresh handler reselects a record after each
 * load, and a selection handler pushes the chosen rows back into that config. The ready flag is
 * shared by the proxy, the refresh timer and the refresh handler, so that reloads do not overlap.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.client.loader.RpcProxy;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.SortInfoBean;
import com.sencha.gxt.data.shared.loader.FilterConfig;
import com.sencha.gxt.data.shared.loader.FilterConfigBean;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;
import com.sencha.gxt.data.shared.loader.PagingLoadResult;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.event.RefreshEvent;
import com.sencha.gxt.widget.core.client.event.ViewReadyEvent;
import com.sencha.gxt.widget.core.client.form.NumberPropertyEditor;
import com.sencha.gxt.widget.core.client.grid.CheckBoxSelectionModel;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;
import com.sencha.gxt.widget.core.client.grid.Grid;
import com.sencha.gxt.widget.core.client.grid.GridViewConfig;
import com.sencha.gxt.widget.core.client.grid.HeaderGroupConfig;
import com.sencha.gxt.widget.core.client.grid.filters.BooleanFilter;
import com.sencha.gxt.widget.core.client.grid.filters.DateFilter;
import com.sencha.gxt.widget.core.client.grid.filters.GridFilters;
import com.sencha.gxt.widget.core.client.grid.filters.ListFilter;
import com.sencha.gxt.widget.core.client.grid.filters.NumericFilter;
import com.sencha.gxt.widget.core.client.grid.filters.StringFilter;
import com.sencha.gxt.widget.core.client.menu.Menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import ru.lormeza.gwt.vegaplus.shared.AttributeGroupNode;
import ru.lormeza.gwt.vegaplus.shared.AttributeItemNode;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.GenericMapValueProvider;
import ru.lormeza.gwt.vegaplus.shared.Node;
import ru.lormeza.gwt.vegaplus.shared.RecordValueProvider;
import ru.lormeza.gwt.vegaplus.shared.TableNode;

public class BaseGrid  implements IsWidget {
	private final GridView gridview;
	private final List<AttributeNode> columns = new ArrayList<AttributeNode>();
	/**
	 * Record id to select after a load; when set it takes precedence over the select id held in
	 * the GridView config.
	 */
	private String selectId;
	/**
	 * Header-group row depth, used only while createGroupHeaders recurses; each call restores it
	 * on exit.
	 */
	private int group_lev = 0;
	/**
	 * Running count of visible columns seen by createGroupHeaders; it only grows, so it gives each
	 * group's start offset among the data columns.
	 */
	private int group_col = 0;
	/**
	 * Starts true, so the first timer tick can run extGrid.refresh() at once.
	 */
	private boolean ready = true;
	/**
	 * Column configs in display order; index 0 is the checkbox column, and its size limits how
	 * wide a group header may be.
	 */
	private List<ColumnConfig<Map<String,String>, ?>> lists = new ArrayList<ColumnConfig<Map<String,String>, ?>>();
    /**
     * Items that carry a readonly attribute, keyed by lower-cased column code; setStatusCheck
     * reads them.
     */
    private Map<String, ArrayList<AttributeItemNode>> cols_readonly_values = new HashMap<String, ArrayList<AttributeItemNode>>();
	private ColumnModel<Map<String,String>> columnModel;
    /**
     * Saved layout: "configtables" (its first map gives pagesize and autowidth) and
     * "configcolumns" (one map per column).
     */
    private Map<String, List<Map<String, String>>> cfg;
	/**
	 * Resolved on the first load from the owner of the GridView's form, then reused.
	 */
	private NodeView actionview = null;
	
	private final GWTServiceAsync service = GWT.create(GWTService.class);
	
	private final Timer timerRefresh = new Timer() {
		@Override
		public void run() {
			// When a load is still in flight, refresh() is called again and reschedules the timer,
			// so the reload is retried every 100 ms until the refresh handler sets ready.
			if(extGrid != null && extGrid.getGrid() != null && ready) {
				extGrid.refresh();
			} else {
				refresh();
			}
		}
  	};

	public BaseGrid (final GridView gridview, Map<String, List<Map<String, String>>> cfg) {
	    this.gridview = gridview;
	    this.cfg = cfg;
	    RpcProxy<FilterPagingLoadConfig, PagingLoadResult<Map<String,String>>> proxy = 
	    			new RpcProxy<FilterPagingLoadConfig, PagingLoadResult<Map<String,String>>>() {
		    @Override
		    public void load(FilterPagingLoadConfig loadConfig, final AsyncCallback<PagingLoadResult<Map<String, String>>> callback) {
		    	// Cleared here and set back to true by the refresh handler or a failed load, so the
		    	// timer will not start a second load on top of this one.
		    	ready = false;
		    	// Cached, so the form owner is looked up only once per grid.
		    	actionview = actionview!=null?actionview:gridview.findForm(gridview).owner;
		    	// Under a "Select" action the return field and record id are copied into the
		    	// config that goes to the server, so the load can position on that record.
		    	if(actionview instanceof ActionView && actionview.getNode().code != null && actionview.getNode().code.equals("Select")) {
		    		gridview.getConfig().setRet(actionview.getConfig().getRet());
		    		gridview.getConfig().setSelectId(actionview.getConfig().getRecordId());
		    	}
		    	// The config object is what the service receives, so the paging, sort and filter
		    	// state must be stored in it before the call.
		    	gridview.getConfig().setLoadconfig(loadConfig);
			    service.getGridData(gridview.getConfig(), new AsyncCallback<PagingLoadResult<Map<String, String>>>() {
			    	@Override
			    	public void onFailure(Throwable caught) {
			    		// no refresh event follows a failed load, so the grid is ready again here
			    		ready = true;
			    		callback.onFailure(caught);
			    	}

			    	@Override
			    	public void onSuccess(PagingLoadResult<Map<String, String>> result) {
			    		callback.onSuccess(result);
			    	}
			    });
			    // This runs right after the request is sent, without waiting for its result. A
			    // load flagged as cascade refreshes no other tables and only clears the flag, so
			    // the next load of this grid refreshes the form's tables again.
			    if(gridview.getConfig().isExists() && !gridview.getConfig().isCascade()) {
		    		gridview.refreshTablesOnForm(null);
		    	} else {
		    		gridview.getConfig().setCascade(false);
		    	}
		    }
	    };
	    
	    IdentityValueProvider<Map<String,String>> identity = new IdentityValueProvider<Map<String,String>>();
	    final CheckBoxSelectionModel<Map<String,String>> selectionModel = new CheckBoxSelectionModel<Map<String,String>>(identity);
	    selectionModel.setSelectionMode(Style.SelectionMode.MULTI);
	    // The checkbox column is added first and so sits at index 0, which moveColumn keeps fixed.
	    lists.add(selectionModel.getColumn());
	    
	    // Fills columns in tree order before the loop below reads it.
	    createColumns(gridview.getTableNode());
	    for(AttributeNode column: columns) {
	    	// Only attributes whose visible value is null, "true" or "grid", and whose type is not
	    	// hidetext, get a grid column and a server column name.
	    	if((column.visible == null || column.visible.equalsIgnoreCase("true") || column.visible.equalsIgnoreCase("grid")) &&
	    			   (!column.type.equalsIgnoreCase("hidetext"))) {
	    		boolean array = (column.array != null && column.array.equalsIgnoreCase("true"));
	    		ColumnConfig<Map<String,String>, String> item = null;
			    if (column.type.equalsIgnoreCase("date")) {
					item = new ColumnConfig<Map<String,String>, String>(new RecordValueProvider<String>(column.code.toLowerCase(), column.type, "dd.MM.yyyy", array), 50, wrapString(column.name));
			    } else if (column.type.equalsIgnoreCase("time")) {
					item = new ColumnConfig<Map<String,String>, String>(new RecordValueProvider<String>(column.code.toLowerCase(), column.type, "HH:mm", array), 50, wrapString(column.name));
			    } else if (column.type.equalsIgnoreCase("datetime")) {
					item = new ColumnConfig<Map<String,String>, String>(new RecordValueProvider<String>(column.code.toLowerCase(), column.type, "dd.MM.yyyy HH:mm", array), 50, wrapString(column.name));
			    } else if (column.type.equalsIgnoreCase("ref") || column.type.equalsIgnoreCase("list") || column.type.equalsIgnoreCase("colorlist")) {
					    	item = new ColumnConfig<Map<String,String>, String>(new GenericMapValueProvider(column.code.toLowerCase()+"_ret"), 50, wrapString(column.name));
					    	gridview.getConfig().addColumn(column.code.toLowerCase()+"_ret");
			    } else if (column.type.equalsIgnoreCase("number")) {
			    	item = new ColumnConfig<Map<String,String>, String>(new RecordValueProvider<String>(column.code.toLowerCase(), column.type, column.length, array), 50, wrapString(column.name));
			    } else if (column.type.equalsIgnoreCase("boolean")) {
			    	item = new ColumnConfig<Map<String,String>, String>(new RecordValueProvider<String>(column.code.toLowerCase(), column.type, null, array), 50, wrapString(column.name));
			    } else {
				    item = new ColumnConfig<Map<String,String>, String>(new GenericMapValueProvider(column.code.toLowerCase()), 50, wrapString(column.name));
			    }
			    item.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
			    lists.add(item);
			    gridview.getConfig().addColumn(column.code.toLowerCase());
	    	}
	    }
	    // Overrides moveColumn so that header groups follow the move.
	    columnModel = new ColumnModel<Map<String,String>>(lists) {

			@Override
			public void moveColumn(int oldIndex, int newIndex) {
				// column 0 is the checkbox column and stays in place
				oldIndex = oldIndex>0?oldIndex:1;
				newIndex = newIndex>0?newIndex:1;
				// Example: a group at column 3 with colspan 2 covers columns 3 and 4. Moving
				// column 1 to 5 moves the group to start at 2, and moving column 6 to 2 moves it
				// to 4. A move into or out of the group leaves its start and span unchanged.
				if(oldIndex != newIndex) {
					for(HeaderGroupConfig group : this.getHeaderGroups()) {
						int col = group.getColumn();
						int size = group.getColspan();
						if(oldIndex < col && newIndex >= col + size) {
							group.setColumn(col - 1);
						} else if(oldIndex >= col + size && newIndex <= col) {
							group.setColumn(col + 1);
						}
					}
					super.moveColumn(oldIndex, newIndex);
				}
			}
	    
	    };

	    // Needs columnModel, so it must run after the model is built.
	    createGroupHeaders(gridview.getTableNode());
	    // The default of 200 rows is replaced by the saved pagesize when a saved layout exists.
	    int pagesize = 200;
	    if(cfg.get("configtables") != null) {
	    	pagesize = Integer.parseInt(cfg.get("configtables").get(0).get("pagesize"));
	    	// Each move starts from the positions left by earlier moves and goes through the
	    	// override above, so the order of configcolumns matters and position 0 is taken as 1.
	    	for(Map<String, String> columninfo: cfg.get("configcolumns")) {
	    		// Saved columns are matched by lower-cased column id; entries with no matching
	    		// column are skipped.
	    		ColumnConfig<Map<String, String>, ?> col = columnModel.findColumnConfig(columninfo.get("columnid").toLowerCase());
		    	if(col != null) {
			    	col.setHeader(wrapString(columninfo.get("columnname")));
			    	int colIndex = columnModel.getColumns().indexOf(col);
			    	columnModel.moveColumn(colIndex, Integer.parseInt(columninfo.get("position")));
			    	if(columninfo.get("visible").equalsIgnoreCase("false")) {
			    		col.setHidden(true);
			    	}
			    	// Saved widths are applied only when autowidth is "false"; autoFill below is
			    	// set to the opposite.
			    	if(cfg.get("configtables").get(0).get("autowidth").equalsIgnoreCase("false")) {
			    		col.setWidth(Integer.parseInt(columninfo.get("width")));
			    	}
		    	}
		    }
	    }	    

	    extGrid = new ExtGrid<Map<String,String>, ColumnModel<Map<String,String>>, RpcProxy<FilterPagingLoadConfig, PagingLoadResult<Map<String,String>>>>(gridview, columnModel, proxy, pagesize);
	    extGrid.getGrid().setColumnResize(true);
	    extGrid.getGrid().setColumnReordering(true);
	    extGrid.getGrid().setSelectionModel(selectionModel);
	    extGrid.getGrid().setContextMenu(gridview.getGridmenu());
	    
	    if(cfg.get("configcolumns") != null) {
		    // Colour rules are stored per column as parallel lists: inrow holds quoted
		    // "true"/"false" entries split on commas, and fontcolor, bgcolor, valueeq, valuefrom
		    // and valueto are split on "," between quotes. Entry i of each list belongs to the
		    // i-th inrow entry; for example "red","" gives font colours red and empty.
		    extGrid.getGrid().getView().setViewConfig(new GridViewConfig<Map<String, String>>() {
		      @Override
		      public String getColStyle(Map<String, String> model, ValueProvider<? super Map<String, String>, ?> valueProvider,
		          int rowIndex, int colIndex) {
		      	// Cell rules (inrow "false") apply to the cell whose value path equals the column
		      	// id. Within one column entry the first matching rule wins; a later matching
		      	// column entry replaces the style.
		      	String style = "";
		      	if(model != null) {
		      		for(Map<String, String> col: cfg.get("configcolumns")) {
		      			if(col.get("columnid") != null && col.get("columnid").equalsIgnoreCase(valueProvider.getPath())) {
		      				if(col.get("inrow") != null) {
		      					int i = 0;
		      					for(String inrow: col.get("inrow").split(",")) {
		      						String fontcolor = col.get("fontcolor").split("\",\"")[i].replace("\"", "");
		      						String bgcolor = col.get("bgcolor").split("\",\"")[i].replace("\"", "");
		      						// A rule needs a font or background colour, and its value test
		      						// is done by checkValue on the cell's value as text.
		      						if(inrow.equalsIgnoreCase("\"false\"") && ((fontcolor != null && !fontcolor.isEmpty()) || (bgcolor != null && !bgcolor.isEmpty())) && checkValue(col.get("columntype"), String.valueOf(valueProvider.getValue(model)), col.get("valueeq").split("\",\"")[i].replace("\"", ""), col.get("valuefrom").split("\",\"")[i].replace("\"", ""), col.get("valueto").split("\",\"")[i].replace("\"", ""))) {
		      							style = "";
		      							if(!bgcolor.isEmpty()) {
		      								style += "background-color:"+bgcolor+";";
		      							}
		      							if(!fontcolor.isEmpty()) {
		      								style += "color:"+fontcolor+";";
		      							}
		      							break;
		      						}
		      						i++;
		      					}
		      				}
		      			}
		      		}
		      	}
		      	return style;
		      }
		      @Override
		      public String getRowStyle(Map<String, String> model, int rowIndex) {
		      	String style = "";
		      	if(model != null) {
		      		for(Map<String, String> col: cfg.get("configcolumns")) {
		      			if(col.get("columnid") != null && col.get("inrow") != null) {
		      				int i = 0;
		      				for(String inrow: col.get("inrow").split(",")) {
		      					String fontcolor = col.get("fontcolor").split("\",\"")[i].replace("\"", "");
	      						String bgcolor = col.get("bgcolor").split("\",\"")[i].replace("\"", "");
		      					if(inrow.equalsIgnoreCase("\"true\"") && ((fontcolor != null && !fontcolor.isEmpty()) || (bgcolor != null && !bgcolor.isEmpty())) && checkValue(col.get("columntype"), model.get(col.get("columnid").toLowerCase()), col.get("valueeq").split("\",\"")[i].replace("\"", ""), col.get("valuefrom").split("\",\"")[i].replace("\"", ""), col.get("valueto").split("\",\"")[i].replace("\"", ""))) {
		      						style = "";
	      							if(!bgcolor.isEmpty()) {
	  		      						style += "background-color:"+bgcolor+";";
	  		      					}
	  		      					if(!fontcolor.isEmpty()) {
	  		      						style += "color:"+fontcolor+";";
	  		      					}
		      						break;
		      					}
	      						i++;
		      				}
		      			}
		      		}
		      	}
		      	return style;
		      }
		    });
		    extGrid.getGrid().getView().setAutoFill(!cfg.get("configtables").get(0).get("autowidth").equalsIgnoreCase("false"));
	    }
	    
	    // Readonly items are collected for every column, hidden ones included, because this runs
	    // before the skip below.
	    for(AttributeNode column: columns) {
	    	boolean array = (column.array != null && column.array.equalsIgnoreCase("true"));
	    	for(AttributeItemNode value: column.items) {
    			if(value.readonly != null) {
	    			if(!cols_readonly_values.containsKey(column.code.toLowerCase())) {
	    				cols_readonly_values.put(column.code.toLowerCase(), new ArrayList<AttributeItemNode>());
	    			}
	    			cols_readonly_values.get(column.code.toLowerCase()).add(value);
    			}
    		}
	    	// Unlike the column loop above, only visible "false" and hidetext are skipped here, so
	    	// a column with any other visible value gets a filter even without a grid column.
	    	if(column.visible != null && column.visible.equalsIgnoreCase("false") || column.type.equalsIgnoreCase("hidetext")) continue;
	    	// Array columns are always filtered as text.
	    	if (array) {
		    	if (column.type.equalsIgnoreCase("ref") || column.type.equalsIgnoreCase("list") || column.type.equalsIgnoreCase("colorlist")) {
			    	    extGrid.getFilters().addFilter(new StringFilter<Map<String,String>>(
			    	      new RecordValueProvider<String>(column.code.toLowerCase() + "_ret", column.type, null, array)));
		    	} else {
				    extGrid.getFilters().addFilter(new StringFilter<Map<String,String>>(
			    	      new RecordValueProvider<String>(column.code.toLowerCase(), column.type, null, array)));
		    	}
	    	} else {
			    // Matches the type exactly, case included, unlike the equalsIgnoreCase checks
			    // above; colorlist has no case of its own and falls to default, so it filters on
			    // the plain code.
			    switch(column.type) {
			    case "int":
			    	extGrid.getFilters().addFilter(new NumericFilter<Map<String,String>, Integer>(
			    	      new RecordValueProvider<Integer>(column.code.toLowerCase(), column.type, null, false), new NumberPropertyEditor.IntegerPropertyEditor()));
			    	break;
			    case "number":
			    	extGrid.getFilters().addFilter(new NumericFilter<Map<String,String>, Double>(
			    	      new RecordValueProvider<Double>(column.code.toLowerCase(), column.type, null, false), new NumberPropertyEditor.DoublePropertyEditor()));
			    	break;
			    // Date columns use ExtDateFilter, while time and datetime use the library
			    // DateFilter.
			    case "date":
			    	extGrid.getFilters().addFilter(new ExtDateFilter<Map<String,String>>(
			    	      new RecordValueProvider<Date>(column.code.toLowerCase(), column.type, "dd.MM.yyyy", false)));
			    	break;
			    case "time":
			    	extGrid.getFilters().addFilter(new DateFilter<Map<String,String>>(
			    	      new RecordValueProvider<Date>(column.code.toLowerCase(), column.type, "HH:mm", false)));
			    	break;
			    case "datetime":
			    	extGrid.getFilters().addFilter(new DateFilter<Map<String,String>>(
			    	      new RecordValueProvider<Date>(column.code.toLowerCase(), column.type, "dd.MM.yyyy HH:mm", false)));
			    	break;
			    case "boolean":
			    	extGrid.getFilters().addFilter(new BooleanFilter<Map<String,String>>(
			    	      new RecordValueProvider<Boolean>(column.code.toLowerCase(), column.type, null, false)));
			    	break;
			    // A list with items gets a pick list of item names; each name is its own store
			    // key, and setUseStoreKeys makes the filter work with those keys.
			    case "list":
					if(column.items.size() > 0) {
				    	ListStore<String> typeStore = new ListStore<String>(new ModelKeyProvider<String>() {
						    @Override
						    public String getKey(String item) {
						      return item;
						    }
						  });
						for(AttributeItemNode value : column.items) {
							    	typeStore.add(value.name);
				    	}
				    	ListFilter<Map<String,String>, String> filter = new ListFilter<Map<String,String>, String>(
				    	      new RecordValueProvider<String>(column.code.toLowerCase() + "_ret", column.type, null, false), typeStore);
				    	filter.setUseStoreKeys(true);
					    extGrid.getFilters().addFilter(filter);
				    	break;
				    }
				    // a list without items is filtered as text, like a reference
			    case "ref":
			    	extGrid.getFilters().addFilter(new StringFilter<Map<String,String>>(
				   	      new RecordValueProvider<String>(column.code.toLowerCase() + "_ret", column.type, null, false)));
			    	break;
			    default:
			    	extGrid.getFilters().addFilter(new StringFilter<Map<String,String>>(
				    	      new RecordValueProvider<String>(column.code.toLowerCase(), column.type, null, false)));
			    }
			}
	    }
	    // Restores the saved filters and sort order; filters are gathered per column first and
	    // applied once all filters exist.
	    if(cfg.get("configtables") != null) {
	    	HashMap<String, List<FilterConfig>> fl = new HashMap<String, List<FilterConfig>>();
		    for(Map<String, String> columninfo: cfg.get("configcolumns")) {
		    	ColumnConfig<Map<String, String>, ?> col = columnModel.findColumnConfig(columninfo.get("columnid").toLowerCase());
		    	// Only entries with filter "true" and filterinfo present are parsed; each record
		    	// is split into pairs at "," between quotes, and each pair at the first ":"
		    	// between quotes.
		    	if(columninfo.get("filter").equalsIgnoreCase("true") && columninfo.get("filterinfo") != null) {
		    		fl.put(columninfo.get("columnid").toLowerCase(), new ArrayList<FilterConfig>()); 
		    		// filterinfo holds a list of {"key":"value",...} objects
		    		for(String filterinfo: columninfo.get("filterinfo").substring(1, columninfo.get("filterinfo").length()-1).split("},{")) {
		    			Map<String, String> rec = new HashMap<String, String>();
		    			for(String item: filterinfo.substring(1, filterinfo.length()-1).split("\",\"")) {
		    				int i = item.indexOf("\":\"");
		    				rec.put(item.substring(0, i), item.substring(i+3));
		    			}
		    			FilterConfig f = new FilterConfigBean();
		    			f.setField(rec.get("field"));
		    			f.setType(rec.get("type"));
		    			f.setComparison(rec.get("comparison"));
		    			f.setValue(rec.get("value"));
		    			fl.get(columninfo.get("columnid").toLowerCase()).add(f);
			    	}
		    	}
		    	// "ASC" sorts ascending, and any value other than "OFF" sorts descending.
		    	if(col != null && columninfo.get("sortinfo") != null && !columninfo.get("sortinfo").equals("OFF")) {
		    		extGrid.getGrid().getLoader().addSortInfo(new SortInfoBean(col.getValueProvider(), columninfo.get("sortinfo").equals("ASC")?SortDir.ASC:SortDir.DESC));
			    }
		    }
		    // Filters are looked up by the lower-cased column id used as key.
		    for(String k: fl.keySet()) {
		    	extGrid.getFilters().getFilter(k).setFilterConfig(fl.get(k));
		    }
	    }
	    getGrid().addViewReadyHandler(new ViewReadyEvent.ViewReadyHandler() {
			
			@Override
			public void onViewReady(ViewReadyEvent event) {
				// Redraws the column header once the view has been rendered.
				getGrid().getView().getHeader().refresh();
			}
		});
	    
	    extGrid.getGrid().addRefreshHandler(new RefreshEvent.RefreshHandler() {
			
			@Override
			public void onRefresh(RefreshEvent event) {
				if(extGrid.getGrid().getStore().size() > 0) {
					
					// Order: this grid's own select id, then the config's select id.
					String recordId = (getSelectId() != null)?getSelectId():((gridview.getConfig() != null)?gridview.getConfig().getSelectId():null);
					if(recordId != null && !recordId.trim().isEmpty()) {
						Map<String, String> model = extGrid.getGrid().getStore().findModelWithKey(recordId);
						if(model != null) {
							int i = extGrid.getGrid().getStore().indexOf(model);
							int size = extGrid.getGrid().getStore().size();
							extGrid.getGrid().getSelectionModel().select(i, false);
							// Scrolls to 10 rows past the selected one, or to the last row; for
							// example row 5 of 100 scrolls to row 15, and row 95 scrolls to row
							// 99.
							if(i + 10 < size) {
								i+=10;
							} else {
								i = size-1;
							}
							extGrid.getGrid().getView().getRow(i).scrollIntoView();
						} else {
							// With no match the first row is selected instead.
							extGrid.getGrid().getSelectionModel().select(0, false);						
						}
					} else {
						extGrid.getGrid().getSelectionModel().select(0, false);
					}
					// Clears the action's record id, so later loads copy a null select id into the
					// config and no longer jump to that record.
					if((actionview != null) && (gridview.getConfig() != null) && (gridview.getConfig().getSelectId() != null)) {
						actionview.getConfig().setRecordId(null);
					}
				} else {
					// An empty page clears the current record and the toolbar's record info.
					gridview.setRecordId(null);
					setRecordInfo("");
				}
				// Lets the refresh timer start the next load.
				ready = true;
			}
		});

	    extGrid.getGrid().getSelectionModel().addSelectionHandler(new SelectionHandler<Map<String, String>>() {
			@Override
			public void onSelection(SelectionEvent<Map<String,String>> event) {
				Map<String,String> select = event.getSelectedItem(); 
				// Readonly state is worked out before the record id is published.
				setStatusCheck(select);
					gridview.setRecordId(select.get("id"));
					setRecordInfo(select.get("record_info"));
					
					// The select list is rebuilt from all checked rows; each name comes from the
					// field named by the config's return field.
					gridview.getConfig().clearSelectList();
					for(Map<String,String> rec: extGrid.getGrid().getSelectionModel().getSelectedItems()) {
						Node item = new Node();
						item.code = rec.get("id");
						item.name = rec.get(gridview.getConfig().getRet()); 
						gridview.getConfig().addSelectList(item);
					}

			}
		});
	}

  /** The widget. */
  private SimpleContainer simpleContainer;

  /**
   * Created in the constructor; the timer still checks for null before using it.
   */
  private ExtGrid<Map<String,String>, ColumnModel<Map<String,String>>, 
    						RpcProxy<FilterPagingLoadConfig, PagingLoadResult<Map<String,String>>>> extGrid;

  @Override
  public Widget asWidget() {
  	
    // The container is built on the first call, and every later call returns that same instance.
    if (simpleContainer != null) {
      return simpleContainer;
    }

    simpleContainer = new SimpleContainer();
    simpleContainer.setBorders(true);
    simpleContainer.add(extGrid.asWidget());
    simpleContainer.forceLayout();
    
    return simpleContainer;
  }

  /**
   * Trims and HTML-escapes the text, then wraps it in a span that lets long headers wrap.
   */
  private SafeHtml wrapString(String untrustedString) {
    SafeHtmlBuilder sb = new SafeHtmlBuilder();
    sb.appendHtmlConstant("<span valign=middle style='white-space: normal;'>");
    sb.appendEscaped(untrustedString.trim());
    sb.appendHtmlConstant("</span>");
    return sb.toSafeHtml();
  }

/**
 * Adds attribute nodes to columns depth-first. At each level, attributes and groups are merged and
 * sorted together by position. For a table node, only the sub-tabs of its first tab are walked, in
 * position order; any other node is treated as an attribute group.
 */
private void createColumns(Node node) {
	if(node instanceof TableNode && ((TableNode)node).tabs.size()>0) {
		((TableNode)node).tabs.get(0).tabs.stream().sorted(Comparator.comparing(p -> p.position)).forEach(x -> Stream.concat(x.attributes.stream(), x.groups.stream()).sorted(Comparator.comparing(p->p.position)).forEach(x1 -> {
	    	if (x1 instanceof AttributeNode) {
	    		columns.add((AttributeNode)x1);
	    	} else {
	    		createColumns(x1);
	    	}
	    }));
	} else {
		Stream.concat(((AttributeGroupNode)node).attributes.stream(), ((AttributeGroupNode)node).groups.stream()).sorted(Comparator.comparing(p -> p.position)).forEach(x -> {
	    	if (x instanceof AttributeNode) {
	    		columns.add((AttributeNode)x);
	    	} else {
	    		createColumns(x);
	    	}
	    });
	}
	
}

/**
 * Walks the tree in the same order as createColumns and counts only columns that the constructor
 * shows, so group_col matches data-column indices. A named node spanning n columns (1 < n <
 * lists.size()-1) gets a header at row group_lev0 that starts after its first group_col0 columns;
 * +1 skips the checkbox. For example, with 6 data columns, a group covering counts 2 to 4 starts
 * at column 3 with span 3, while a group covering all 6 gets no header.
 */
private void createGroupHeaders(Node node) {
	int group_lev0 = group_lev;
	int group_col0 = group_col;
	// Only named nodes add a header row.
	if (node != null && node.name != null && !node.name.isEmpty()) {
		group_lev++;
	}
	if(node instanceof TableNode && ((TableNode)node).tabs.size() > 0) {
		((TableNode)node).tabs.get(0).tabs.stream().sorted(Comparator.comparing(p -> p.position)).forEach(x -> Stream.concat(x.attributes.stream(), x.groups.stream()).sorted(Comparator.comparing(p->p.position)).forEach(x1 -> {
	    	if (x1 instanceof AttributeNode) {
	    		if((((AttributeNode)x1).visible == null || ((AttributeNode)x1).visible.equalsIgnoreCase("true") || ((AttributeNode)x1).visible.equalsIgnoreCase("grid")) &&
	    	    	   (!((AttributeNode)x1).type.equalsIgnoreCase("hidetext"))) {
	    			group_col++;
	    		}
	    	} else {
	    		createGroupHeaders(x1);
	    	}
	    }));
	} else {
		Stream.concat(((AttributeGroupNode)node).attributes.stream(), ((AttributeGroupNode)node).groups.stream()).sorted(Comparator.comparing(p -> p.position)).forEach(x -> {
	    	if (x instanceof AttributeNode) {
	    		if((((AttributeNode)x).visible == null || ((AttributeNode)x).visible.equalsIgnoreCase("true") || ((AttributeNode)x).visible.equalsIgnoreCase("grid")) &&
	    	    	   (!((AttributeNode)x).type.equalsIgnoreCase("hidetext"))) {
	    			group_col++;
	    		}
	    	} else {
	    		createGroupHeaders(x);
	    	}
	    });
	}
	if (node != null && node.name != null && !node.name.isEmpty()) {
		if( (group_col - group_col0) > 1 && (group_col - group_col0) < (lists.size()-1) ) {
			columnModel.addHeaderGroup(group_lev0, group_col0 + 1, new HeaderGroupConfig(node.name, 1, group_col - group_col0));
		} else {
			// When no header is added, deeper groups at or to the right of this start move up one
			// row to fill the unused row.
			for(HeaderGroupConfig group : columnModel.getHeaderGroups()) {
				if(group.getRow() > group_lev0 && group.getColumn() >= group_col0) {
					group.setRow(group.getRow()-1);
				}
			}
		}
	}
	// The level is restored but the column count is not, so sibling groups continue counting from
	// here.
	group_lev = group_lev0;
}

public void refresh() {
	// Calls made within 100 ms of each other collapse into one reload.
	timerRefresh.cancel();
	timerRefresh.schedule(100);
}

public void setContextMenu(Menu menu) {
	extGrid.getGrid().setContextMenu(menu);
}

public Grid<Map<String, String>> getGrid() {
	return extGrid.getGrid();
}

public GridFilters<Map<String, String>> getFilters() {
	return extGrid.getFilters();
}

public void setFilters(GridFilters<Map<String, String>> filters) {
	extGrid.setFilters(filters);
}

public String getSelectId() {
	return selectId;
}

public void setSelectId(String selectId) {
	this.selectId = selectId;
}

public int getPageSize() {
	return extGrid.getToolBar().getPageSize();
}

public void setPageSize(int pagesize) {
	extGrid.getToolBar().setPageSize(pagesize);
}

public List<AttributeNode> getColumns() {
	return columns;
}

/**
 * True when any column, shown or not, has an item with a readonly value.
 */
public boolean hasStatus() {
	return cols_readonly_values.size() > 0;
}

/**
 * Tests one colour rule. When valueeq, valuefrom and valueto are all empty, the rule matches only
 * an empty, null or "null" value; otherwise such a value never matches. For int and number, a
 * comma is read as the decimal point and valueeq is a semicolon list of exact numbers; without it,
 * the range is inclusive with open ends, so "3,5" lies in 1..5.
 */
private boolean checkValue(String columntype, String value, String valueeq, String valuefrom, String valueto) {
	String svalue = value, svaluefrom = valuefrom, svalueto = valueto;
	if(valueeq.isEmpty() && svaluefrom.isEmpty() && svalueto.isEmpty()) {
		return (value == null || value.isEmpty() || value.equalsIgnoreCase("null"));
	}
	if(value == null || value.isEmpty() || value.equalsIgnoreCase("null")){
		return false;
	}
	if(columntype.equals("int") || columntype.equals("number")) {
		if(!valueeq.isEmpty()) {
			for(String val: valueeq.split(";")) {
				if(Double.parseDouble(value.replace(",", ".")) == Double.parseDouble(val.replace(",", ".")))
					return true;
			}
		} else {
			return ((svaluefrom.isEmpty() || Double.parseDouble(svalue.replace(",", ".")) >= Double.parseDouble(svaluefrom.replace(",", "."))) && (svalueto.isEmpty() || Double.parseDouble(svalue.replace(",", ".")) <= Double.parseDouble(svalueto.replace(",", "."))));
		}
		return false;
	} else {
		// Date and datetime values are rewritten year first so that string comparison follows date
		// order; a bound is converted only when it has the full length, and time bounds are
		// compared as given.
		if(columntype.equals("date")) {
			svalue = DateTimeFormat.getFormat("yyyy-MM-dddd").format(DateTimeFormat.getFormat("dd.MM.yyyy").parse(value.substring(0, 10)));
			if(svaluefrom.length()==10) {
				svaluefrom = DateTimeFormat.getFormat("yyyy-MM-dddd").format(DateTimeFormat.getFormat("dd.MM.yyyy").parse(svaluefrom.substring(0, 10)));
			}
			if(svalueto.length()==10) {
				svalueto = DateTimeFormat.getFormat("yyyy-MM-dddd").format(DateTimeFormat.getFormat("dd.MM.yyyy").parse(svalueto.substring(0, 10)));
			}
		} else if(columntype.equals("time")) {
			svalue = value.substring(12, 20);
		} else if(columntype.equals("datetime")) {
			svalue = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").format(DateTimeFormat.getFormat("dd.MM.yyyy'T'HH:mm:ss").parse(value.substring(0, 20)));
			if(svaluefrom.length()==20) {
				svaluefrom = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").format(DateTimeFormat.getFormat("dd.MM.yyyy'T'HH:mm:ss").parse(svaluefrom.substring(0, 20)));
			}
			if(svalueto.length()==20) {
				svalueto = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").format(DateTimeFormat.getFormat("dd.MM.yyyy'T'HH:mm:ss").parse(svalueto.substring(0, 20)));
			}
		}
		// For other types, valueeq is a semicolon list of regex fragments matched anywhere in the
		// raw value; for example "ab;cd" matches "xcdx". The range bounds are then compared
		// without regard to case.
		boolean bLike = true;
		if(!valueeq.isEmpty()) {
			bLike = false;
			for(String mask: valueeq.split(";")) {
				if(value.matches(".*"+mask+".*")) {
					bLike = true;
					break;
				}
			}
		}
		return bLike && (svaluefrom.isEmpty() || svalue.compareToIgnoreCase(svaluefrom)>=0) && (svalueto.isEmpty() || svalue.compareToIgnoreCase(svalueto)<=0);
	}
}

public void setRecordInfo(String recinfo) {
	if(extGrid != null) {
		// Null is shown as empty text.
		if(recinfo != null) {
			extGrid.getToolBar().setRecordInfo(recinfo);
		} else {
			extGrid.getToolBar().setRecordInfo("");
		}
	}
}

public void setStatusCheck(Map<String, String> select) {
	// The readonly flag is first reset, then set when any readonly item marked "record" or "true"
	// matches the row: code "*" matches any non-empty value, otherwise the code must equal the
	// row's value. When no column has readonly items, the flag is left as it was.
	if(hasStatus()) {
		gridview.getConfig().setReadonly(false);
		for(String column: cols_readonly_values.keySet()) {
			for(AttributeItemNode value: cols_readonly_values.get(column)) {
				if((value.readonly.contains("record") || value.readonly.contains("true")) && value.code != null && ((value.code.equals("*") && (select.get(column) != null && !select.get(column).isEmpty())) || (value.code.equals(select.get(column))))) {
					gridview.getConfig().setReadonly(true);
					break;
				}
			}
		}
	}
}


}
