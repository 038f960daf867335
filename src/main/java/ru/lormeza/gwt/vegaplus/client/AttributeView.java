/*
 * Builds one GXT input for a single attribute and converts its value between the widget and plain
 * string codes. The constructor normalizes the AttributeNode's settings, picks a widget from the
 * type string, wires key, focus, double-click and change handlers, and registers with the owner
 * view. setValue, getValue, getData and setData move values in and out as Node codes or a
 * field-name map. For ref and list attributes, refresh loads options from the server; formulaCalc
 * evaluates a formula the same way and then calls refresh. The flags ready, calc and init order
 * these calls, and setReady(true) ends each load and schedules focusing.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.cell.core.client.SimpleSafeHtmlCell;
import com.sencha.gxt.core.client.IdentityValueProvider;
import com.sencha.gxt.core.client.resources.CommonStyles;
import com.sencha.gxt.core.client.resources.ThemeStyles;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.LabelProvider;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.theme.base.client.field.FileUploadDefaultAppearance;
import com.sencha.gxt.theme.base.client.listview.ListViewCustomAppearance;
import com.sencha.gxt.widget.core.client.Component;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.FocusEvent;
import com.sencha.gxt.widget.core.client.event.ParseErrorEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent;
import com.sencha.gxt.widget.core.client.form.CheckBox;
import com.sencha.gxt.cell.core.client.form.ComboBoxCell.TriggerAction;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.DateField;
import com.sencha.gxt.widget.core.client.form.DateTimePropertyEditor;
import com.sencha.gxt.widget.core.client.form.DoubleField;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.FileUploadField;
import com.sencha.gxt.widget.core.client.form.FormPanel;
import com.sencha.gxt.widget.core.client.form.IntegerField;
import com.sencha.gxt.widget.core.client.form.PasswordField;
import com.sencha.gxt.widget.core.client.form.TextArea;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.form.TimeField;
import com.sencha.gxt.widget.core.client.form.validator.MaxLengthValidator;
import com.sencha.gxt.widget.core.client.form.validator.MaxNumberValidator;
import com.sencha.gxt.widget.core.client.info.Info;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.lormeza.gwt.vegaplus.shared.ActionNode;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.FormNode;
import ru.lormeza.gwt.vegaplus.shared.FormRoot;
import ru.lormeza.gwt.vegaplus.shared.GridNode;
import ru.lormeza.gwt.vegaplus.shared.GridRecordDto;
import ru.lormeza.gwt.vegaplus.shared.Node;
import ru.lormeza.gwt.vegaplus.shared.TableRoot;

/**
 * A view over one AttributeNode. It holds the widget pair (control plus its surrounding container)
 * and the load state. Other views reach it through owner.addAttribute and findAttribute, and read
 * it through getValue and getData.
 */
public class AttributeView extends NodeView {

    /**
     * The outermost widget, returned by asWidget. It is a FieldLabel for most types, a
     * SimpleContainer holding a horizontal box for datetime and ref, and a FormPanel for file.
     */
    private SimpleContainer container;
    /**
     * The main input component, typed by attribute type. For "time" it is the same object as time;
     * for "datetime" it is the DateField, and time holds the clock part.
     */
    private Component control;
    /**
     * Time-of-day input, created only for "time" and "datetime". The other types leave it null, so
     * code that touches it must first check the type.
     */
    private TimeField time;
    /**
     * Colour swatch shown beside the colorlist combo box. Selection and value-change handlers
     * redraw it.
     */
    private HTML colorbox;
    /**
     * Asynchronous RPC proxy. It serves the selection form and table definitions, option lists and
     * query execution.
     */
    private GWTServiceAsync srv = GWT.create(GWTService.class);
    /**
     * CSS class names from AppResources. They are set only in the colorlist branch and used by its
     * list view renderer.
     */
    private AppResources.Styles style;
    /**
     * Selection action built on the first press of the "..." button. Later presses reuse it and
     * skip the server fetch.
     */
    private ActionNode action = null;
    /**
     * The "..." selection button. It exists only for editable ref attributes, so disabled() and
     * enabled() check it for null.
     */
    private TextButton btn = null;
    /**
     * Cleared by setData and by the query result handler while they push values in, and restored
     * afterwards; exposed through isCalc. In refresh's ref branch, a true value together with a
     * formula keeps the current value even if the reloaded list lacks it.
     */
    private boolean calc = true;
    /**
     * Once true, refresh and formulaCalc return without loading. init() clears it, and each load
     * path sets it back through setReady.
     */
    private boolean ready = false;
    /**
     * Set by init() and cleared after the first automatic pick. It lets refresh select the only
     * option of an editable ref list exactly once.
     */
    private boolean init = false;

    /**
     * The constructor first rewrites the node's settings (label width, read-only, nullable,
     * table-name placeholders, caption, ret, parent links). It then builds the widgets for the
     * type and finally sets visibility, tab order and an optional first refresh. The settings must
     * be rewritten first because every branch below reads readonly, nullable and caption.
     */
    public AttributeView(NodeView owner, AttributeNode attribute) {
        super(owner, attribute);
        // Default label width: 0 for boolean, whose caption is drawn as the checkbox's box label,
        // and 100 otherwise. An explicit labelwidth on the node is kept.
        getAttributeNode().labelwidth = getAttributeNode().labelwidth != null ? getAttributeNode().labelwidth : (getAttributeNode().type.equals("boolean") ? 0 : 100);
        // A virtual attribute with no explicit read-only setting becomes read-only. Any non-empty
        // readonly string, even "false", is left unchanged.
        if (getAttributeNode().virtual != null && !getAttributeNode().virtual.isEmpty() && (getAttributeNode().readonly == null || getAttributeNode().readonly.isEmpty())) {
            getAttributeNode().readonly = "true";
        }
        // Attributes hidden on the form ("false" or "grid") are made nullable. The allowBlank
        // checks below then accept an empty field the user cannot see or fill.
        if (getAttributeNode().visible != null && (getAttributeNode().visible.equalsIgnoreCase("false") || getAttributeNode().visible.equalsIgnoreCase("grid"))) {
            getAttributeNode().nullable = "true";
        }
        // Replaces @TABLENAME with the lower-cased table name of the current config. For example,
        // a table named "Orders" turns "... from @TABLENAME" into "... from orders". When no
        // config or table name exists, the placeholder stays and is handled in refresh and
        // formulaCalc.
        if (getAttributeNode().formula != null && getConfig() != null && getConfig().getTablename() != null)
            getAttributeNode().formula = getAttributeNode().formula.replace("@TABLENAME", getConfig().getTablename().toLowerCase());
        if (getAttributeNode().query != null && getConfig() != null && getConfig().getTablename() != null)
            getAttributeNode().query = getAttributeNode().query.replace("@TABLENAME", getConfig().getTablename().toLowerCase());
        // Caption is forced non-null because every branch below calls trim() or equals on it.
        getAttributeNode().caption = getAttributeNode().caption != null ? getAttributeNode().caption : "";
        if (getAttributeNode().type.equalsIgnoreCase("ref")) {
            // For references, ret becomes lower case and defaults to "code" when blank.
            getAttributeNode().ret = getAttributeNode().ret != null && !getAttributeNode().ret.trim().isEmpty() ? getAttributeNode().ret.toLowerCase() : "code";
            // A ref carrying parentkey whose target table already has a config is treated as the
            // link to a parent record. It is added to this config's pid list, the parent's record
            // id is copied in as the parent id, this config is registered as a spec of the parent,
            // the parent's cid is copied to this table, and the field is hidden.
            if (getAttributeNode().parentkey != null && getConfigList().containsKey(getAttributeNode().table.toLowerCase())) {
                getConfig().addPid(getAttributeNode());
                getConfig().setParentId(getAttributeNode().table.toLowerCase(), getConfig(getAttributeNode().table.toLowerCase()).getRecordId());
                getConfig(getAttributeNode().table.toLowerCase()).addSpec(getConfig());
                getConfig(getConfig().getTablename()).setCid(getConfig(getAttributeNode().table.toLowerCase()).getCid());
                getAttributeNode().visible = "false";
            }
        }
        // Only list attributes keep their query. This means the query branch of refresh and the
        // @ID/@HID check in setData can only act on lists.
        if (!getAttributeNode().type.equals("list")) {
            getAttributeNode().query = null;
        }
        // Each case creates control, applies nullable and read-only, attaches handlers and builds
        // container. Types without a case build nothing here.
        switch (getAttributeNode().type) {
            case "string":
                // Plain single-line text. The field name is the attribute code, so form submission
                // uses that code.
                control = new TextField();
                ((TextField) control).setName(getAttributeNode().code);
                ((TextField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                // Read-only fields get the theme's disabled style. Only editable ones get the
                // double-click-to-clear handler.
                if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    ((TextField) control).setReadOnly(true);
                    ((TextField) control).addStyleName(ThemeStyles.get().style().disabled());
                } else {
                    ((TextField) control).addDomHandler(new DoubleClickHandler() {
                        @Override
                        public void onDoubleClick(DoubleClickEvent event) {
                            ((TextField) control).setValue(null);
                            // Clearing may remove the whole array group (see clearElements) before
                            // the form is refreshed.
                            clearElements();
                            refreshAttributesOnForm();
                        }
                    }, DoubleClickEvent.getType());
                }
                ((TextField) control).setWidth(10);
                ((TextField) control).setSelectOnFocus(true);
                // length must be an integer string. For example, "50" adds a validator rejecting
                // more than 50 characters.
                if (getAttributeNode().length != null && !getAttributeNode().length.trim().isEmpty()) {
                    ((TextField) control).addValidator(new MaxLengthValidator(Integer.parseInt(getAttributeNode().length)));
                }
                ((TextField) control).addValueChangeHandler(new ValueChangeHandler<String>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<String> event) {
                        // Any committed change is passed to the inherited refreshAttributesOnForm.
                        refreshAttributesOnForm();
                    }
                });
                // Registers with the owner. The owner's focus navigation and findAttribute lookups
                // depend on this.
                owner.addAttribute(this);
                ((TextField) control).addKeyDownHandler(new KeyDownHandler() {
                    @Override
                    public void onKeyDown(KeyDownEvent event) {
                        // Enter without Shift, or Tab in either form, is taken over. The browser
                        // default is cancelled and the owner moves focus backward when Shift is
                        // held, forward otherwise. Shift+Enter is left to the browser.
                        if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isShiftKeyDown()) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                            event.preventDefault();
                            if (event.isShiftKeyDown()) {
                                owner.prevFocus();
                            } else {
                                owner.nextFocus();
                            }
                        }
                    }
                });
                ((TextField) control).addFocusHandler(new FocusEvent.FocusHandler() {
                    @Override
                    public void onFocus(FocusEvent event) {
                        // Focusing marks this view as the owner's active attribute. setFocus and
                        // disabled() both test that through isActive.
                        owner.setActive(getAttribute());
                    }
                });
                // Label word-wrap is turned off only for this single-line type.
                container = new FieldLabel(control, getAttributeNode().caption);
                ((FieldLabel) container).setLabelWordWrap(false);
                // An empty or blank caption collapses the label: no separator and width 0, so the
                // input takes the full row.
                if (getAttributeNode().caption.trim().isEmpty()) {
                    ((FieldLabel) container).setLabelSeparator("");
                    ((FieldLabel) container).setLabelWidth(0);
                } else {
                    ((FieldLabel) container).setLabelWidth(getAttributeNode().labelwidth);
                }
                break;
            // Multi-line text: a 53-pixel-high TextArea with the same validation and handlers as
            // string.
            case "text":
                control = new TextArea();
                ((TextArea) control).setName(getAttributeNode().code);
                ((TextArea) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    ((TextArea) control).setReadOnly(true);
                    ((TextArea) control).addStyleName(ThemeStyles.get().style().disabled());
                }
                ((TextArea) control).setWidth(10);
                ((TextArea) control).setHeight(53);
                ((TextArea) control).setSelectOnFocus(true);
                // Same length rule as string: an integer string capping the character count.
                if (getAttributeNode().length != null && !getAttributeNode().length.trim().isEmpty()) {
                    ((TextArea) control).addValidator(new MaxLengthValidator(Integer.parseInt(getAttributeNode().length)));
                }
                ((TextArea) control).addValueChangeHandler(new ValueChangeHandler<String>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<String> event) {
                        refreshAttributesOnForm();
                    }
                });
                ((TextArea) control).addDomHandler(new DoubleClickHandler() {
                    // The double-click clear here is registered whatever the read-only setting.
                    @Override
                    public void onDoubleClick(DoubleClickEvent event) {
                        ((TextArea) control).setValue(null);
                        clearElements();
                        refreshAttributesOnForm();
                    }
                }, DoubleClickEvent.getType());
                owner.addAttribute(this);
                ((TextArea) control).addKeyDownHandler(new KeyDownHandler() {
                    @Override
                    public void onKeyDown(KeyDownEvent event) {
                        // Because Enter moves focus, a new line can only be typed with
                        // Shift+Enter, which this condition lets through to the browser.
                        if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isShiftKeyDown()) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                            event.preventDefault();
                            if (event.isShiftKeyDown()) {
                                owner.prevFocus();
                            } else {
                                owner.nextFocus();
                            }
                        }
                    }
                });
                ((TextArea) control).addFocusHandler(new FocusEvent.FocusHandler() {
                    @Override
                    public void onFocus(FocusEvent event) {
                        owner.setActive(getAttribute());
                    }
                });
                // Labelled like the other single-field types.
                container = new FieldLabel(control, getAttributeNode().caption);
                if (getAttributeNode().caption.trim().isEmpty()) {
                    ((FieldLabel) container).setLabelSeparator("");
                    ((FieldLabel) container).setLabelWidth(0);
                } else {
                    ((FieldLabel) container).setLabelWidth(getAttributeNode().labelwidth);
                }
                break;
            // Whole numbers, using an IntegerField.
            case "int":
                control = new com.sencha.gxt.widget.core.client.form.IntegerField();
                ((IntegerField) control).setName(getAttributeNode().code);
                ((IntegerField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    ((IntegerField) control).setReadOnly(true);
                    ((IntegerField) control).addStyleName(ThemeStyles.get().style().disabled());
                } else {
                    ((IntegerField) control).addDomHandler(new DoubleClickHandler() {
                        @Override
                        public void onDoubleClick(DoubleClickEvent event) {
                            ((IntegerField) control).setValue(null);
                            clearElements();
                            refreshAttributesOnForm();
                        }
                    }, DoubleClickEvent.getType());
                }
                ((IntegerField) control).setWidth(10);
                ((IntegerField) control).setSelectOnFocus(true);
                if (getAttributeNode().length != null && !getAttributeNode().length.trim().isEmpty()) {
                    // length is a digit count. For example, "4" gives a maximum of 10^4 - 1 =
                    // 9999, while "0" or a negative count adds no validator. The lower bound is
                    // not checked.
                    if (Integer.parseInt(getAttributeNode().length) > 0) {
                        ((IntegerField) control).addValidator(new MaxNumberValidator(Math.pow(10, Integer.parseInt(getAttributeNode().length)) - 1));
                    }
                }
                ((IntegerField) control).addParseErrorHandler(new ParseErrorEvent.ParseErrorHandler() {
                    @Override
                    public void onParseError(ParseErrorEvent event) {
                        // Text that does not parse as an integer shows a notice carrying the
                        // rejected input.
                        Info.display("Ошибка", event.getErrorValue() + " неверное число");
                    }
                });
                ((IntegerField) control).addValueChangeHandler(new ValueChangeHandler<Integer>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<Integer> event) {
                        // Passes the committed change on to refreshAttributesOnForm.
                        refreshAttributesOnForm();
                    }
                });
                // Registers this view with the owner, as the other editable types do.
                owner.addAttribute(this);
                ((IntegerField) control).addKeyDownHandler(new KeyDownHandler() {
                    @Override
                    public void onKeyDown(KeyDownEvent event) {
                        // Same Enter/Tab navigation as string.
                        if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isShiftKeyDown()) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                            event.preventDefault();
                            if (event.isShiftKeyDown()) {
                                owner.prevFocus();
                            } else {
                                owner.nextFocus();
                            }
                        }
                    }
                });
                ((IntegerField) control).addFocusHandler(new FocusEvent.FocusHandler() {
                    @Override
                    public void onFocus(FocusEvent event) {
                        owner.setActive(getAttribute());
                    }
                });
                // Labelled like the other single-field types.
                container = new FieldLabel(control, getAttributeNode().caption);
                if (getAttributeNode().caption.trim().isEmpty()) {
                    ((FieldLabel) container).setLabelSeparator("");
                    ((FieldLabel) container).setLabelWidth(0);
                } else {
                    ((FieldLabel) container).setLabelWidth(getAttributeNode().labelwidth);
                }
                break;
            // Decimal numbers, using a DoubleField whose display format and maximum come from
            // length.
            case "number":
                control = new DoubleField();
                ((DoubleField) control).setName(getAttributeNode().code);
                ((DoubleField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    ((DoubleField) control).setReadOnly(true);
                    ((DoubleField) control).addStyleName(ThemeStyles.get().style().disabled());
                } else {
                    ((DoubleField) control).addDomHandler(new DoubleClickHandler() {
                        @Override
                        public void onDoubleClick(DoubleClickEvent event) {
                            ((DoubleField) control).setValue(null);
                            clearElements();
                            refreshAttributesOnForm();
                        }
                    }, DoubleClickEvent.getType());
                }
                ((DoubleField) control).setWidth(10);
                ((DoubleField) control).setSelectOnFocus(true);
                if (getAttributeNode().length != null && !getAttributeNode().length.trim().isEmpty()) {
                    // length is given as "precision.scale" or "precision-scale"
                    String[] l = getAttributeNode().length.replace(".", "-").split("-", 2);
                    // The display format starts as "#0" (at least one integer digit) and gains a
                    // decimal point plus one "0" per scale digit. Each scale digit also takes one
                    // digit from the precision.
                    String f = "#0";
                    // Worked example: "10.2" becomes "10-2" and splits into ["10", "2"]. The
                    // format is "#0.00" and maxlen ends at 10 - 2 = 8.
                    int maxlen = Integer.parseInt(l[0]);
                    if (l.length > 1 && !l[1].trim().isEmpty()) {
                        f += ".";
                        for (int i = 0; i < Integer.parseInt(l[1]); i++) {
                            f += "0";
                            maxlen--;
                        }
                    }
                    ((DoubleField) control).getPropertyEditor().setFormat(NumberFormat.getFormat(f));
                    // The maximum is maxlen nines. Continuing the example, "99999999", so values
                    // up to 99,999,999 pass. A bare "5" gives format "#0" and maximum 99999.
                    String m = "";
                    for (int i = 0; i < maxlen; i++) {
                        m += "9";
                    }
                    ((DoubleField) control).addValidator(new MaxNumberValidator(Double.parseDouble(m)));
                }
                ((DoubleField) control).addParseErrorHandler(new ParseErrorEvent.ParseErrorHandler() {
                    @Override
                    public void onParseError(ParseErrorEvent event) {
                        // Unparsable input shows a notice with the rejected text, as for int.
                        Info.display("Ошибка", event.getErrorValue() + " неверное число");
                    }
                });
                ((DoubleField) control).addValueChangeHandler(new ValueChangeHandler<Double>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<Double> event) {
                        // Passes the committed change on to refreshAttributesOnForm.
                        refreshAttributesOnForm();
                    }
                });
                // Registers this view with the owner.
                owner.addAttribute(this);
                ((DoubleField) control).addKeyDownHandler(new KeyDownHandler() {
                    @Override
                    public void onKeyDown(KeyDownEvent event) {
                        // Same Enter/Tab navigation as string.
                        if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isShiftKeyDown()) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                            event.preventDefault();
                            if (event.isShiftKeyDown()) {
                                owner.prevFocus();
                            } else {
                                owner.nextFocus();
                            }
                        }
                    }
                });
                ((DoubleField) control).addFocusHandler(new FocusEvent.FocusHandler() {
                    @Override
                    public void onFocus(FocusEvent event) {
                        owner.setActive(getAttribute());
                    }
                });
                // Labelled like the other single-field types.
                container = new FieldLabel(control, getAttributeNode().caption);
                if (getAttributeNode().caption.trim().isEmpty()) {
                    ((FieldLabel) container).setLabelSeparator("");
                    ((FieldLabel) container).setLabelWidth(0);
                } else {
                    ((FieldLabel) container).setLabelWidth(getAttributeNode().labelwidth);
                }
                break;
            // These three types share a branch. date uses only a DateField, time only a TimeField,
            // and datetime puts both side by side.
            case "date":
            case "time":
            case "datetime":
                // The calendar part is shown and parsed as dd.MM.yyyy, 50 pixels wide.
                if (getAttributeNode().type.equals("date") || getAttributeNode().type.equals("datetime")) {
                    control = new DateField();
                    ((DateField) control).setName(getAttributeNode().code);
                    ((DateField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                    if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                        ((DateField) control).setReadOnly(true);
                        ((DateField) control).addStyleName(ThemeStyles.get().style().disabled());
                    } else {
                        ((DateField) control).addDomHandler(new DoubleClickHandler() {
                            @Override
                            public void onDoubleClick(DoubleClickEvent event) {
                                ((DateField) control).setValue(null);
                                clearElements();
                                refreshAttributesOnForm();
                            }
                        }, DoubleClickEvent.getType());
                    }
                    ((DateField) control).setPropertyEditor(new DateTimePropertyEditor("dd.MM.yyyy"));
                    ((DateField) control).setWidth(50);
                    ((DateField) control).setSelectOnFocus(true);
                    ((DateField) control).addParseErrorHandler(new ParseErrorEvent.ParseErrorHandler() {
                        @Override
                        public void onParseError(ParseErrorEvent event) {
                            // A date that cannot be parsed shows a notice with the rejected text.
                            Info.display("Ошибка", event.getErrorValue() + " некорректная дата");
                        }
                    });
                    ((DateField) control).setAutoValidate(false);
                    ((DateField) control).addValueChangeHandler(new ValueChangeHandler<Date>() {
                        // Auto-validation is off for the date part, so validation runs once per
                        // committed change, just before the form refresh.
                        @Override
                        public void onValueChange(ValueChangeEvent<Date> event) {
                            ((DateField) control).validate();
                            refreshAttributesOnForm();
                        }
                    });
                    ((DateField) control).addKeyDownHandler(new KeyDownHandler() {
                        @Override
                        public void onKeyDown(KeyDownEvent event) {
                            // Enter/Tab navigation on the date part. For datetime this is the only
                            // key handler, since the time part gets none.
                            if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isShiftKeyDown()) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                                event.preventDefault();
                                if (event.isShiftKeyDown()) {
                                    owner.prevFocus();
                                } else {
                                    owner.nextFocus();
                                }
                            }
                        }
                    });
                    ((DateField) control).addFocusHandler(new FocusEvent.FocusHandler() {
                        @Override
                        public void onFocus(FocusEvent event) {
                            // Focusing the date part marks this view active.
                            owner.setActive(getAttribute());
                        }
                    });
                }
                // The clock part uses the HH:mm format, 60 pixels wide, and validates only on
                // committed changes.
                if (getAttributeNode().type.equals("time") || getAttributeNode().type.equals("datetime")) {
                    time = new TimeField();
                    time.setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                    if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                        time.setReadOnly(true);
                        time.addStyleName(ThemeStyles.get().style().disabled());
                    }
                    time.setPropertyEditor(new DateTimePropertyEditor("HH:mm"));
                    time.setWidth(60);
                    time.setAutoValidate(false);
                    time.addValueChangeHandler(new ValueChangeHandler<Date>() {
                        @Override
                        public void onValueChange(ValueChangeEvent<Date> event) {
                            time.validate();
                            refreshAttributesOnForm();
                        }
                    });
                    // Double-click clears only the time part, then runs the same clean-up and
                    // refresh as the date part.
                    time.addDomHandler(new DoubleClickHandler() {
                        @Override
                        public void onDoubleClick(DoubleClickEvent event) {
                            time.setValue(null);
                            clearElements();
                            refreshAttributesOnForm();
                        }
                    }, DoubleClickEvent.getType());
                    // For a pure time attribute the TimeField becomes control, and so receives tab
                    // index, navigation and focus handling. In datetime the time part has no focus
                    // or key handlers of its own.
                    if (getAttributeNode().type.equals("time")) {
                        control = time;
                        ((TimeField) control).addKeyDownHandler(new KeyDownHandler() {
                            @Override
                            public void onKeyDown(KeyDownEvent event) {
                                if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isShiftKeyDown()) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                                    event.preventDefault();
                                    if (event.isShiftKeyDown()) {
                                        owner.prevFocus();
                                    } else {
                                        owner.nextFocus();
                                    }
                                }
                            }
                        });
                        ((TimeField) control).addFocusHandler(new FocusEvent.FocusHandler() {
                            @Override
                            public void onFocus(FocusEvent event) {
                                owner.setActive(getAttribute());
                            }
                        });
                    }
                }
                // datetime layout is a 26-pixel-high row. The labelled date takes all spare width
                // (flex 1) and the time field keeps its fixed width (flex 0).
                if (getAttributeNode().type.equals("datetime")) {
                    container = new SimpleContainer();
                    HBoxLayoutContainer hlc = new HBoxLayoutContainer();
                    hlc.setHBoxLayoutAlign(HBoxLayoutContainer.HBoxLayoutAlign.TOP);
                    BoxLayoutContainer.BoxLayoutData flex = new BoxLayoutContainer.BoxLayoutData(new Margins(0));
                    flex.setFlex(1);
                    BoxLayoutContainer.BoxLayoutData flex2 = new BoxLayoutContainer.BoxLayoutData(new Margins(0));
                    flex2.setFlex(0);
                    hlc.setHeight(26);
                    FieldLabel fl = new FieldLabel(control, getAttributeNode().caption);
                    if (getAttributeNode().caption.trim().isEmpty()) {
                        fl.setLabelSeparator("");
                        fl.setLabelWidth(0);
                    } else {
                        fl.setLabelWidth(getAttributeNode().labelwidth);
                    }
                    hlc.add(fl, flex);
                    hlc.add(time, flex2);
                    container.add(hlc);
                } else {
                    // date and time use a plain FieldLabel around control.
                    container = new FieldLabel(control, getAttributeNode().caption);
                    if (getAttributeNode().caption.trim().isEmpty()) {
                        ((FieldLabel) container).setLabelSeparator("");
                        ((FieldLabel) container).setLabelWidth(0);
                    } else {
                        ((FieldLabel) container).setLabelWidth(getAttributeNode().labelwidth);
                    }
                }
                // Registered after the layout is built, for all three types.
                owner.addAttribute(this);
                break;
            // The checkbox shows the caption as its box label beside the box, with an empty outer
            // label. Read-only disables it rather than making it read-only. This branch neither
            // calls owner.addAttribute nor adds key or focus handlers.
            case "boolean":
                control = new CheckBox();
                ((CheckBox) control).setName(getAttributeNode().code);
                ((CheckBox) control).setEnabled((getAttributeNode().readonly == null || !getAttributeNode().readonly.equalsIgnoreCase("true")));
                ((CheckBox) control).setBoxLabel(getAttributeNode().caption);
                ((CheckBox) control).setWidth(10);
                ((CheckBox) control).addValueChangeHandler(new ValueChangeHandler<Boolean>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<Boolean> event) {
                        refreshAttributesOnForm();
                    }
                });
                // The outer label's width comes from labelwidth, which defaults to 0 for boolean.
                container = new FieldLabel(control, "");
                ((FieldLabel) container).setLabelSeparator("");
                ((FieldLabel) container).setLabelWidth(getAttributeNode().labelwidth);
                break;
            // Reference to another table's record. Options are Nodes keyed by code and shown by
            // name, loaded later by refresh.
            case "ref":
                // The store key is Node.code. setValue looks items up with findModelWithKey on
                // that key.
                ListStore<Node> store = new ListStore<>((ModelKeyProvider<Node>) (Node node) -> node.code);
                control = new ComboBox<Node>(store, (Node node) -> node.name);
                ((ComboBox) control).setName(getAttributeNode().code);
                ((ComboBox) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    ((ComboBox) control).setReadOnly(true);
                    ((ComboBox) control).addStyleName(ThemeStyles.get().style().disabled());
                } else {
                    ((ComboBox) control).addDomHandler(new DoubleClickHandler() {
                        @Override
                        public void onDoubleClick(DoubleClickEvent event) {
                            ((ComboBox) control).setValue(null);
                            clearElements();
                            refreshAttributesOnForm();
                        }
                    }, DoubleClickEvent.getType());
                }
                ((ComboBox) control).setWidth(50);
                ((ComboBox) control).setSelectOnFocus(true);
                ((ComboBox) control).setTriggerAction(TriggerAction.ALL);
                ((ComboBox) control).setUseQueryCache(false);
                ((ComboBox) control).addValueChangeHandler(new ValueChangeHandler<Node>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<Node> event) {
                        refreshAttributesOnForm();
                    }
                });
                // Registers this view with the owner.
                owner.addAttribute(this);
                ((ComboBox) control).addKeyDownHandler(new KeyDownHandler() {
                    @Override
                    public void onKeyDown(KeyDownEvent event) {
                        // Unlike the other types, Enter counts here even with Shift, so
                        // Shift+Enter moves focus backward like Shift+Tab.
                        if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                            event.preventDefault();
                            if (event.isShiftKeyDown()) {
                                owner.prevFocus();
                            } else {
                                owner.nextFocus();
                            }
                        }
                    }
                });
                ((ComboBox) control).addFocusHandler(new FocusEvent.FocusHandler() {
                    @Override
                    public void onFocus(FocusEvent event) {
                        // Focusing the combo marks this view active.
                        owner.setActive(getAttribute());
                    }
                });
                // The caption test uses equals(""), not trim(), so a caption of only spaces still
                // gets the configured label width.
                FieldLabel fl = new FieldLabel(control, getAttributeNode().caption);
                if (getAttributeNode().caption.equals("")) {
                    fl.setLabelSeparator("");
                    fl.setLabelWidth(0);
                } else {
                    fl.setLabelWidth(getAttributeNode().labelwidth);
                }
                // Row layout: the labelled combo fills the width (flex 1) and the optional "..."
                // button follows at its natural size.
                HBoxLayoutContainer hlc = new HBoxLayoutContainer();
                hlc.setHBoxLayoutAlign(HBoxLayoutContainer.HBoxLayoutAlign.TOP);
                BoxLayoutContainer.BoxLayoutData flex = new BoxLayoutContainer.BoxLayoutData(new Margins(0));
                flex.setFlex(1);
                hlc.setHeight(27);
                hlc.add(fl, flex);
                setConfig(new GridRecordDto());
                // The "..." button is added only when the attribute is editable.
                if (getAttributeNode().readonly == null || !getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    BoxLayoutContainer.BoxLayoutData flex2 = new BoxLayoutContainer.BoxLayoutData(new Margins(0));
                    flex2.setFlex(0);
                    btn = new TextButton("...");
                    // Tab index -1 keeps the button out of keyboard tab order; it is reached by
                    // mouse.
                    btn.setTabIndex(-1);
                    btn.addSelectHandler(new SelectEvent.SelectHandler() {
                        @Override
                        public void onSelect(SelectEvent event) {
                            // sparams starts as "0" so an attribute without pid always passes the
                            // check below. With pid it becomes the value of the matching field on
                            // the enclosing form or record. When that field is absent, null or
                            // blank, pressing the button does nothing.
                            String sparams = "0";
                            if (getAttributeNode().pid != null && !getAttributeNode().pid.isEmpty()) {

                                // walk up to the enclosing form or record view
                                NodeView widget = owner;
                                // Walks up the owner chain to the nearest FormView or RecordView,
                                // whose getData holds all field values.
                                while (!(widget instanceof FormView || widget instanceof RecordView)) {
                                    widget = widget.owner;
                                }

                                sparams = null;
                                for (Map.Entry<String, String> entry : widget.getData().entrySet()) {
                                    if (getAttributeNode().pid.equalsIgnoreCase(entry.getKey())) {
                                        sparams = entry.getValue();
                                        break;
                                    }
                                }
                            }
                            if (sparams != null && !sparams.trim().isEmpty()) {
                                // After the first successful fetch the cached action is executed
                                // directly.
                                if (action != null) {
                                    ActionView actionview = new ActionView(getAttribute(), action);
                                    actionview.execute();
                                } else {
                                    // With a form code configured, the form definition is fetched
                                    // for that code and the module's unit. Otherwise the
                                    // referenced table's definition is fetched.
                                    if (attribute.form != null && !attribute.form.isEmpty()) {
                                        srv.fetchForm(attribute.form, getModule().getModuleNode().unit, new AsyncCallback<FormRoot>() {
                                            @Override
                                            public void onFailure(Throwable caught) {
                                                throw new RuntimeException(caught);
                                            }

                                            @Override
                                            public void onSuccess(FormRoot result) {
                                                if (result.forms.size() > 0) {
                                                    // A "java" action with code "Select" is built around
                                                    // the first returned form. Its title is the form
                                                    // name followed by a fixed suffix. The form's unit
                                                    // is also stored on the config.
                                                    action = new ActionNode();
                                                    action.type = "java";
                                                    action.code = "Select";
                                                    action.forms.add(result.forms.get(0));

                                                    getConfig().setUnit(result.forms.get(0).unit);
                                                    action.name = result.forms.get(0).name + ": Выбор значений";
                                                    // A form with no grids and no tabs would have
                                                    // nothing to pick from, so the button is disabled
                                                    // instead of opening it.
                                                    if (result.forms.get(0).grids.size() <= 0 && result.forms.get(0).tabs.size() <= 0) {
                                                        btn.disable();
                                                    } else {
                                                        ActionView actionview = new ActionView(getAttribute(), action);
                                                        actionview.execute();
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        srv.fetchTable(attribute.table, null, new AsyncCallback<TableRoot>() {
                                            @Override
                                            public void onFailure(Throwable caught) {
                                                throw new RuntimeException(caught);
                                            }

                                            @Override
                                            public void onSuccess(TableRoot result) {
                                                if (result.tables.size() > 0) {
                                                    action = new ActionNode();
                                                    action.type = "java";
                                                    action.code = "Select";
                                                    // Without a form, a form is assembled on the fly:
                                                    // one FormNode holding one GridNode that lists every
                                                    // returned table. The form and grid are named after
                                                    // the first table, or after the attribute when that
                                                    // table's name is blank.
                                                    FormNode form = new FormNode();
                                                    form.name = (result.tables.get(0).name == null || result.tables.get(0).name.trim().isEmpty()) ? attribute.name : result.tables.get(0).name;
                                                    GridNode grid = new GridNode();
                                                    grid.name = form.name;
                                                    grid.tables.addAll(result.tables);
                                                    getConfig().setUnit(result.tables.get(0).unit);
                                                    form.grids.add(grid);
                                                    action.forms.add(form);
                                                    action.name = form.name + ": Выбор значений";
                                                    // The first table must define attributes, groups or
                                                    // tabs to be shown. Otherwise the button is
                                                    // disabled.
                                                    if (result.tables.get(0).attributes.size() <= 0 && result.tables.get(0).groups.size() <= 0 && result.tables.get(0).tabs.size() <= 0) {
                                                        btn.disable();
                                                    } else {
                                                        ActionView actionview = new ActionView(getAttribute(), action);
                                                        actionview.execute();
                                                    }
                                                } else {
                                                    // No table definition came back, so selection is
                                                    // impossible and the button is disabled.
                                                    btn.disable();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                    hlc.add(btn, flex2);
                }
                // Wraps the row so asWidget returns a single container.
                container = new SimpleContainer();
                container.add(hlc);
                break;
            // Fixed option list taken from the node's items, with options keyed by code and shown
            // by name.
            case "list":
                store = new ListStore<>((ModelKeyProvider<Node>) (Node node) -> node.code);
                // Options are sorted by item position, so the order in the node does not matter.
                store.addAll(getAttributeNode().items.stream().sorted(Comparator.comparing(item -> item.position)).collect(Collectors.toList()));
                control = new ComboBox<Node>(store, (Node node) -> node.name);
                ((ComboBox) control).setName(getAttributeNode().code);
                ((ComboBox) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    ((ComboBox) control).setReadOnly(true);
                    ((ComboBox) control).addStyleName(ThemeStyles.get().style().disabled());
                } else {
                    ((ComboBox) control).addDomHandler(new DoubleClickHandler() {
                        @Override
                        public void onDoubleClick(DoubleClickEvent event) {
                            ((ComboBox) control).setValue(null);
                            clearElements();
                            refreshAttributesOnForm();
                        }
                    }, DoubleClickEvent.getType());
                }
                ((ComboBox) control).setWidth(50);
                ((ComboBox) control).setSelectOnFocus(true);
                ((ComboBox) control).setTriggerAction(TriggerAction.ALL);
                ((ComboBox) control).setUseQueryCache(false);
                ((ComboBox) control).addValueChangeHandler(new ValueChangeHandler<Node>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<Node> event) {
                        refreshAttributesOnForm();
                    }
                });
                // Registers this view with the owner.
                owner.addAttribute(this);
                ((ComboBox) control).addKeyDownHandler(new KeyDownHandler() {
                    @Override
                    public void onKeyDown(KeyDownEvent event) {
                        // Same Enter/Tab navigation as string. Unlike ref, Shift+Enter is passed
                        // through.
                        if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isShiftKeyDown()) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                            event.preventDefault();
                            if (event.isShiftKeyDown()) {
                                owner.prevFocus();
                            } else {
                                owner.nextFocus();
                            }
                        }
                    }
                });
                ((ComboBox) control).addFocusHandler(new FocusEvent.FocusHandler() {
                    @Override
                    public void onFocus(FocusEvent event) {
                        owner.setActive(getAttribute());
                    }
                });
                // Labelled like the other single-field types.
                container = new FieldLabel(control, getAttributeNode().caption);
                if (getAttributeNode().caption.trim().isEmpty()) {
                    ((FieldLabel) container).setLabelSeparator("");
                    ((FieldLabel) container).setLabelWidth(0);
                } else {
                    ((FieldLabel) container).setLabelWidth(getAttributeNode().labelwidth);
                }
                break;
            // Colour picker. Items keep the node's order, and each item's code is used as a CSS
            // colour value.
            case "colorlist":
                store = new ListStore<>((ModelKeyProvider<Node>) (Node node) -> node.code);
                store.addAll(getAttributeNode().items.stream().collect(Collectors.toList()));
                // Injects the stylesheet before the list view is built, since the view's
                // appearance uses its class names.
                AppResources resources = GWT.create(AppResources.class);
                resources.styles().ensureInjected();
                style = resources.styles();
                // Text shown in the combo's input. A null name shows as empty.
                LabelProvider<Node> labelProvider = new LabelProvider<Node>() {

                    @Override
                    public String getLabel(Node item) {
                        return item.name == null ? "" : item.name;
                    }
                };
                // The drop-down is a ListView. Each item is wrapped in a thumbWrap div with a
                // white border, and the closing clear div ends the wrapping flow of items.
                ListView<Node, Node> listView = new ListView<Node, Node>(store, new IdentityValueProvider<Node>(),
                        new ListViewCustomAppearance<Node>("." + style.thumbWrap(), style
                        .over(), style.select()) {
                    @Override
                    public void renderEnd(SafeHtmlBuilder builder) {
                        String markup = new StringBuilder("<div class=\"").append(CommonStyles.get().clear()).append("\"></div>").toString();
                        builder.appendHtmlConstant(markup);
                    }

                    @Override
                    public void renderItem(SafeHtmlBuilder builder, SafeHtml content) {
                        builder.appendHtmlConstant("<div class='" + style.thumbWrap() + "' style='border: 1px solid white'>");
                        builder.append(content);
                        builder.appendHtmlConstant("</div>");
                    }
                });
                // Each option renders as a swatch coloured by its code, so the list shows colours,
                // not names.
                listView.setCell(new SimpleSafeHtmlCell<>(new AbstractSafeHtmlRenderer<Node>() {

                    @Override
                    public SafeHtml render(Node object) {
                        String color = object.code;
                        String html = getColorTemplate(color);
                        return SafeHtmlUtils.fromSafeConstant(html);
                    }

                }));
                listView.setBorders(false);
                // Starts with a swatch for an empty colour until a value is set.
                colorbox = new HTML(getColorTemplate(""));
                // Combo built from store, label provider and the custom list view.
                control = new ComboBox<Node>(store, labelProvider, listView);
                ((ComboBox) control).setName(getAttributeNode().code);
                ((ComboBox) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    ((ComboBox) control).setReadOnly(true);
                    ((ComboBox) control).addStyleName(ThemeStyles.get().style().disabled());
                } else {
                    ((ComboBox) control).addDomHandler(new DoubleClickHandler() {
                        @Override
                        public void onDoubleClick(DoubleClickEvent event) {
                            ((ComboBox) control).setValue(null);
                            // Double-click also blanks the swatch, since clearing the combo alone
                            // would not redraw it.
                            colorbox.setHTML(getColorTemplate(""));
                            clearElements();
                            refreshAttributesOnForm();
                        }
                    }, DoubleClickEvent.getType());
                }
                ((ComboBox) control).setWidth(50);
                ((ComboBox) control).setSelectOnFocus(true);
                ((ComboBox) control).setTriggerAction(TriggerAction.ALL);
                ((ComboBox) control).setUseQueryCache(false);
                ((ComboBox) control).addSelectionHandler(new SelectionHandler() {

                    // The swatch follows a pick at once, without waiting for the value-change
                    // event.
                    @Override
                    public void onSelection(SelectionEvent event) {
                        colorbox.setHTML(getColorTemplate(((Node) event.getSelectedItem()).code));
                    }
                });
                ((ComboBox) control).addValueChangeHandler(new ValueChangeHandler<Node>() {

                    @Override
                    public void onValueChange(ValueChangeEvent<Node> event) {
                        // On committed change the swatch is redrawn from the new code before the
                        // form refresh.
                        colorbox.setHTML(getColorTemplate(event.getValue() != null ? event.getValue().code : null));
                        refreshAttributesOnForm();
                    }
                });
                // Registers this view with the owner.
                owner.addAttribute(this);
                ((ComboBox) control).addKeyDownHandler(new KeyDownHandler() {

                    @Override
                    public void onKeyDown(KeyDownEvent event) {
                        // Same Enter/Tab navigation as string.
                        if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isShiftKeyDown()) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                            event.preventDefault();
                            if (event.isShiftKeyDown()) {
                                owner.prevFocus();
                            } else {
                                owner.nextFocus();
                            }
                        }
                    }
                });
                ((ComboBox) control).addFocusHandler(new FocusEvent.FocusHandler() {

                    @Override
                    public void onFocus(FocusEvent event) {
                        // Focusing the combo marks this view active.
                        owner.setActive(getAttribute());
                    }
                });
                // The swatch sits at fixed size (flex 0) left of the combo (flex 1). The whole row
                // is then labelled.
                hlc = new HBoxLayoutContainer();
                hlc.setHBoxLayoutAlign(HBoxLayoutContainer.HBoxLayoutAlign.TOP);
                hlc.setHeight(26);
                BoxLayoutContainer.BoxLayoutData flex1 = new BoxLayoutContainer.BoxLayoutData(new Margins(0));
                flex1.setFlex(0);
                hlc.add(colorbox, flex1);
                BoxLayoutContainer.BoxLayoutData flex2 = new BoxLayoutContainer.BoxLayoutData(new Margins(0));
                flex2.setFlex(1);
                hlc.add(control, flex2);
                container = new FieldLabel(hlc, getAttributeNode().caption);
                if (getAttributeNode().caption.trim().isEmpty()) {
                    ((FieldLabel) container).setLabelSeparator("");
                    ((FieldLabel) container).setLabelWidth(0);
                } else {
                    ((FieldLabel) container).setLabelWidth(getAttributeNode().labelwidth);
                }
                break;
            // File upload. The container is a FormPanel that posts multipart data to "uploadFile".
            // This branch neither registers with the owner nor adds key or focus handlers.
            case "file":
                // The field is always submitted as "FILE", whatever the attribute code.
                control = new FileUploadField(new FileUploadDefaultAppearance());
                ((FileUploadField) control).setName("FILE");
                ((FileUploadField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    ((FileUploadField) control).setReadOnly(true);
                    ((FileUploadField) control).addStyleName(ThemeStyles.get().style().disabled());
                }
                ((FileUploadField) control).setWidth(50);
                fl = new FieldLabel(control, getAttributeNode().caption);
                if (getAttributeNode().caption.trim().isEmpty()) {
                    fl.setLabelSeparator("");
                    fl.setLabelWidth(0);
                } else {
                    fl.setLabelWidth(getAttributeNode().labelwidth);
                }
                // Multipart POST is needed for the browser to send the file contents.
                container = new FormPanel();
                ((FormPanel) container).setMethod(FormPanel.Method.POST);
                ((FormPanel) container).setEncoding(FormPanel.Encoding.MULTIPART);
                ((FormPanel) container).setAction("uploadFile");
                VerticalLayoutContainer vlc = new VerticalLayoutContainer();
                vlc.add(fl, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
                // Hidden ID field, left empty here; it is found by item id "ID".
                TextField fid = new TextField();
                fid.setName("ID");
                fid.setItemId("ID");
                fid.setVisible(false);
                vlc.add(fid, new VerticalLayoutContainer.VerticalLayoutData(1, 0));
                // Hidden CODE field, preset with the attribute code so the upload can be matched
                // to this attribute.
                TextField fcode = new TextField();
                fcode.setValue(getAttributeNode().code);
                fcode.setName("CODE");
                fcode.setItemId("CODE");
                fcode.setVisible(false);
                vlc.add(fcode, new VerticalLayoutContainer.VerticalLayoutData(1, 0));
                // Hidden TABLE field, left empty here; it is found by item id "TABLE".
                TextField ftable = new TextField();
                ftable.setName("TABLE");
                ftable.setItemId("TABLE");
                ftable.setVisible(false);
                vlc.add(ftable, new VerticalLayoutContainer.VerticalLayoutData(1, 0));
                container.add(vlc);
                break;
            // Masked text input. Read-only both disables the field and makes it read-only.
            case "hidetext":
                control = new PasswordField();
                ((PasswordField) control).setName(getAttributeNode().code);
                ((PasswordField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((PasswordField) control).setEnabled(getAttributeNode().readonly == null || !getAttributeNode().readonly.equalsIgnoreCase("true"));
                ((PasswordField) control).setWidth(10);
                if (getAttributeNode().readonly != null && getAttributeNode().readonly.equalsIgnoreCase("true")) {
                    ((PasswordField) control).setReadOnly(true);
                    ((PasswordField) control).addStyleName(ThemeStyles.get().style().disabled());
                } else {
                    ((PasswordField) control).addDomHandler(new DoubleClickHandler() {
                        @Override
                        public void onDoubleClick(DoubleClickEvent event) {
                            ((PasswordField) control).setValue(null);
                            clearElements();
                            refreshAttributesOnForm();
                        }
                    }, DoubleClickEvent.getType());
                }
                // Registers this view with the owner.
                owner.addAttribute(this);
                ((PasswordField) control).addKeyDownHandler(new KeyDownHandler() {
                    @Override
                    public void onKeyDown(KeyDownEvent event) {
                        // Same Enter/Tab navigation as string.
                        if ((event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER && !event.isShiftKeyDown()) || (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB)) {
                            event.preventDefault();
                            if (event.isShiftKeyDown()) {
                                owner.prevFocus();
                            } else {
                                owner.nextFocus();
                            }
                        }
                    }
                });
                ((PasswordField) control).addFocusHandler(new FocusEvent.FocusHandler() {
                    @Override
                    public void onFocus(FocusEvent event) {
                        owner.setActive(getAttribute());
                    }
                });
                // Labelled like the other single-field types. The change handler follows.
                container = new FieldLabel(control, getAttributeNode().caption);
                if (getAttributeNode().caption.trim().isEmpty()) {
                    ((FieldLabel) container).setLabelSeparator("");
                    ((FieldLabel) container).setLabelWidth(0);
                } else {
                    ((FieldLabel) container).setLabelWidth(getAttributeNode().labelwidth);
                }
                ((PasswordField) control).addValueChangeHandler(new ValueChangeHandler<String>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<String> event) {
                        refreshAttributesOnForm();
                    }
                });
                break;
            default:
                break;
        }
        // Shown only when visible is unset, "true" or "form". "false", "grid" and any other value
        // hide the container.
        container.setVisible((getAttributeNode().visible == null || getAttributeNode().visible.equalsIgnoreCase("true") || getAttributeNode().visible.equalsIgnoreCase("form")));
        // Tab order follows the attribute's position. disabled() and enabled() switch it to -1 and
        // back.
        control.setTabIndex(getAttributeNode().position);
        // An immediate refresh runs only when nothing depends on other values: no pid, and no
        // @-parameter besides @TABLENAME in query or formula. For example, a query containing
        // "@QTY" waits for a later init() or setData.
        if ((getAttributeNode().pid == null || getAttributeNode().pid.isEmpty())
                && (getAttributeNode().query == null || !getAttributeNode().query.replace("@TABLENAME", "").contains("@"))
                && (getAttributeNode().formula == null || !getAttributeNode().formula.replace("@TABLENAME", "").contains("@"))) {
            refresh();
        }
    }

    /**
     * The container, not the bare control, is what gets placed in layouts.
     */
    @Override
    public Widget asWidget() {
        return container;
    }

    /**
     * Converts a Node's string code into the typed widget value. Blank codes clear the widget. The
     * form is refreshed only when the string value actually changes.
     */
    public void setValue(Node value) {
        // Old value captured before the switch, for the change test at the end.
        String value_old = getValue();
        switch (getAttributeNode().type) {
            case "string":
                if (value.code == null || value.code.trim().isEmpty()) {
                    ((TextField) control).setValue(null);
                } else {
                    ((TextField) control).setValue(value.code);
                }
                break;
            case "text":
                if (value.code == null || value.code.trim().isEmpty()) {
                    ((TextArea) control).setValue(null);
                } else {
                    ((TextArea) control).setValue(value.code);
                }
                break;
            // code must be an integer string. For example, "12" becomes 12.
            case "int":
                if (value.code == null || value.code.trim().isEmpty()) {
                    ((IntegerField) control).setValue(null);
                } else {
                    ((IntegerField) control).setValue(Integer.parseInt(value.code));
                }
                break;
            // code must parse as a double. For example, "12.5" becomes 12.5.
            case "number":
                if (value.code == null || value.code.trim().isEmpty()) {
                    ((DoubleField) control).setValue(null);
                } else {
                    ((DoubleField) control).setValue(Double.parseDouble(value.code));
                }
                break;
            case "date":
                if (value.code == null || value.code.trim().isEmpty()) {
                    ((DateField) control).setValue(null);
                } else {
                    // Only the first 10 characters, in yyyy-MM-dd layout, are parsed, so a full
                    // timestamp string is accepted.
                    Date date = DateTimeFormat.getFormat("yyyy-MM-dd").parse(value.code.substring(0,10));
                    ((DateField) control).setValue(date);
                }
                break;
            case "time":
                if (value.code == null || value.code.trim().isEmpty()) {
                    time.setValue(null);
                } else {
                    // The time needs a full yyyy-MM-dd'T'HH:mm:ss string of at least 19
                    // characters; the parsed Date goes to the TimeField.
                    Date date = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value.code.substring(0,19));
                    time.setValue(date);
                }
                break;
            // Both widgets are filled from one string: the date from its first 10 characters, the
            // time from its first 19.
            case "datetime":
                if (value.code == null || value.code.trim().isEmpty()) {
                    ((DateField) control).setValue(null);
                    time.setValue(null);
                } else {
                    Date date = DateTimeFormat.getFormat("yyyy-MM-dd").parse(value.code.substring(0,10));
                    ((DateField) control).setValue(date);
                    date = DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value.code.substring(0,19));
                    time.setValue(date);
                }
                break;
            // Only "true", in any case, checks the box. Blank and every other text leave it
            // unchecked.
            case "boolean":
                if (value.code == null || value.code.trim().isEmpty()) {
                    ((CheckBox) control).setValue(false);
                } else {
                    ((CheckBox) control).setValue(value.code.equalsIgnoreCase("true"));
                }
                break;
            case "ref":
            case "list":
                // Filters are switched off so findModelWithKey searches every stored option, not
                // only those matching typed text.
                if (value.code == null || value.code.trim().isEmpty()) {
                    ((ComboBox) control).setValue(null);
                } else {
                    ((ComboBox<Node>) control).getStore().setEnableFilters(false);
                    // Looks for the option whose key equals the code.
                    Node item = ((ComboBox<Node>) control).getStore().findModelWithKey(value.code);
                    // A missing or nameless option is replaced by the incoming Node itself. Its
                    // name, from the "_ret" field in setData, is defaulted to "". This lets a
                    // value show before the option list has loaded.
                    if (item == null || item.name == null || item.name.isEmpty()) {
                        if (item != null)
                            ((ComboBox) control).getStore().remove(item);
                        value.name = value.name == null || value.name.isEmpty() ? "" : value.name;
                        ((ComboBox<Node>) control).getStore().add(value);
                        ((ComboBox<Node>) control).setValue(value);
                    } else
                        ((ComboBox<Node>) control).setValue(item);
                }
                break;
            // Colorlist selects the stored option with that code, or none if the code is not
            // stored. The swatch still shows the raw code.
            case "colorlist":
                if (value.code == null || value.code.trim().isEmpty()) {
                    colorbox.setHTML(getColorTemplate(""));
                    ((ComboBox<Node>) control).setValue(null);
                } else {
                    ((ComboBox<Node>) control).getStore().setEnableFilters(false);
                    ((ComboBox<Node>) control).setValue(((ComboBox<Node>) control).getStore().findModelWithKey(value.code));
                    // Swatch drawn from the raw code, even when no stored option matched.
                    colorbox.setHTML(getColorTemplate(value.code));
                }
                break;
            // Upload fields cannot be given a value, so any incoming value just clears them.
            case "file":
            case "blob":
            case "clob":
            case "xml":
            case "json":
                ((FileUploadField) control).clear();
                break;
            case "hidetext":
                if (value.code == null || value.code.trim().isEmpty()) {
                    ((PasswordField) control).setValue(null);
                } else {
                    ((PasswordField) control).setValue(value.code);
                }
                break;
            default:
                break;
        }
        // Refocuses when this view is ready and active.
        setFocus();
        // Null and "" count as equal. For example, old null and new "" causes no refresh; old "5"
        // and new "7" does.
        if (!(value.code != null ? value.code : "").equals(value_old != null ? value_old : "")) {
            refreshAttributesOnForm();
        }
    }

    /**
     * Turns the widget value back into the string form that setValue accepts. Empty widgets give
     * null.
     */
    public String getValue() {
        String value = null;
        switch (getAttributeNode().type) {
            case "string":
                value = ((TextField) control).getValue();
                break;
            case "text":
                value = ((TextArea) control).getValue();
                break;
            case "int":
                // An int becomes its decimal text. For example, 42 becomes "42".
                value = ((IntegerField) control).getValue() != null ? String.valueOf(((IntegerField) control).getValue()) : null;
                break;
            case "number":
                // String.valueOf on the Double always keeps a fractional part. For example, 3
                // becomes "3.0" and 12.5 stays "12.5".
                value = ((DoubleField) control).getValue() != null ? String.valueOf(((DoubleField) control).getValue()) : null;
                break;
            case "date":
                Date date = ((DateField) control).getValue();
                if (date != null) {
                    value = DateTimeFormat.getFormat("yyyy-MM-dd").format(date);
                    // Keeps the last 10 characters of the yyyy-MM-dd text.
                    value = value.substring(value.length()-10);
                } else {
                    value = null;
                }
                break;
            case "time":
                // A time is returned as a full timestamp, including the date part held by the
                // TimeField's Date.
                date = time.getValue();
                value = date != null ? DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").format(date) : null;
                break;
            // datetime joins the date text with the time's "THH:mm:ss" tail (substring(10) drops
            // the time field's own date). With no time set, "T00:00:00" is appended.
            case "datetime":
                date = ((DateField) control).getValue();
                if (date != null) {
                    value = DateTimeFormat.getFormat("yyyy-MM-dd").format(date);
                    value = value.substring(value.length()-10);
                    value += time.getValue() != null ? DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss").format(time.getValue()).substring(10) : "T00:00:00";
                } else {
                    value = null;
                }
                break;
            case "boolean":
                // Gives "true" or "false".
                value = ((CheckBox) control).getValue() != null ? String.valueOf(((CheckBox) control).getValue()) : null;
                break;
            case "ref":
                // For references only the key is returned; the display name stays in the store.
                Node item = ((ComboBox<Node>) control).getValue();
                value = item != null ? item.code : null;
                break;
            case "list":
            case "colorlist":
                item = ((ComboBox<Node>) control).getValue();
                value = item != null ? item.code : null;
                break;
            case "hidetext":
                value = ((PasswordField) control).getValue();
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns a one-entry map from the lower-cased code to getValue(). For example, code "QTY"
     * gives key "qty". file, blob and clob attributes give an empty map.
     */
    @Override
    public HashMap<String, String> getData() {
        HashMap<String, String> result = new HashMap<>();
        if (!getAttributeNode().type.equals("clob") && !getAttributeNode().type.equals("blob") && !getAttributeNode().type.equals("file"))
            result.put(getAttributeNode().code.toLowerCase(), getValue());
        return result;
    }

    /**
     * Loads this attribute from a record map. The value is read under the lower-cased code and the
     * display name under the same key plus "_ret".
     */
    @Override
    public void setData(HashMap<String, String> data) {
        // calc stays false for the whole load and is restored at the end.
        calc = false;
        Node value = new Node();
        String field = getAttributeNode().code.toLowerCase();
        if (data != null) {
            // A missing key leaves code null, which setValue treats as blank and clears the
            // widget. A present key with a null value becomes "".
            if (data.containsKey(field)) {
                value.code = data.get(field) != null ? data.get(field) : "";
            }
            // For example, with code "CITY" the entries "city" and "city_ret" give the option key
            // and the text shown for it.
            if (data.containsKey(field + "_ret")) {
                value.name = data.get(field + "_ret") != null ? data.get(field + "_ret") : "";
            }
        }
        setValue(value);
        // A list query that refers to @ID or @HID depends on the current record, so it is
        // reloaded. refresh still does nothing while ready is true.
        if (getAttributeNode().query != null && (getAttributeNode().query.contains("@ID") || getAttributeNode().query.contains("@HID"))) {
            refresh();
        }
        calc = true;
    }

    /**
     * Loads the option list once per readiness cycle. ref options come from getAttributeData,
     * filtered by a parent value when pid is set. Other types run their query through
     * p_system_get_data_query. Every path ends in setReady(true), in a callback or directly.
     */
    @Override
    public void refresh() {
        // Returns at once when already ready, so repeated calls cost nothing until init() clears
        // the flag.
        if (!ready) {
            HashMap<String, String> data = new HashMap<>();
            if (getAttributeNode().type.equals("ref")) {
                // With pid, the parent field's value is looked up on the enclosing form or record.
                // Only a non-empty value is put into the request, under the lower-cased key.
                if (getAttributeNode().pid != null && !getAttributeNode().pid.isEmpty()) {

                    // walk up to the enclosing form or record view
                    NodeView widget = owner;
                    // Walks up the owner chain to the nearest FormView or RecordView.
                    while (!(widget instanceof FormView || widget instanceof RecordView)) {
                        widget = widget.owner;
                    }

                    for (Map.Entry<String, String> entry : widget.getData().entrySet()) {
                        if (getAttributeNode().pid.equalsIgnoreCase(entry.getKey())) {
                            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                                data.put(entry.getKey().toLowerCase(), entry.getValue());
                            }
                            break;
                        }
                    }
                }
                // Loads when there is no parent dependency or the parent value was found.
                // Otherwise the list and value are cleared and the view is marked ready.
                if (getAttributeNode().pid == null || getAttributeNode().pid.isEmpty() || data.size() > 0) {
                    // The current value is sent as "id" together with the parent filter.
                    if (getValue() != null) {
                        data.put("id", getValue());
                    }
                    srv.getAttributeData(getAttributeNode(), data, new AsyncCallback<List<Node>>() {
                        @Override
                        public void onFailure(Throwable caught) {
                            throw new RuntimeException(caught.getMessage(), caught);
                        }

                        @Override
                        public void onSuccess(List<Node> result) {
                            // The selection is saved before the store is emptied, then restored
                            // below if still meaningful.
                            Node value = ((ComboBox<Node>) control).getValue();
                            ((ComboBox) control).clear();
                            ((ComboBox) control).getStore().clear();
                            ((ComboBox) control).getStore().addAll(result);
                            // The old value is restored when the new list still holds its key. It
                            // is also restored when calc is on and a formula exists; setValue then
                            // adds the value as an option itself. calc is lowered during that call
                            // and put back afterwards.
                            if (value != null && (((ComboBox<Node>) control).getStore().findModelWithKey(value.code) != null || (calc && getAttributeNode().formula != null && !getAttributeNode().formula.isEmpty()))) {
                                boolean calc_save = calc;
                                calc = false;
                                setValue(value);
                                calc = calc_save;
                            }
                            // Auto-select happens right after init(), when nothing is selected,
                            // exactly one option came back and the field is editable. init is
                            // cleared so later reloads never auto-select.
                            if (value == null && init && ((ComboBox<Node>) control).getStore().size() == 1 && !((ComboBox) control).isReadOnly()) {
                                init = false;
                                setValue(((ComboBox<Node>) control).getStore().get(0));
                            }
                            // Marks the load done, which may also refocus.
                            setReady(true);
                        }
                    });
                } else {
                    ((ComboBox<Node>) control).getStore().clear();
                    ((ComboBox<Node>) control).setValue(null);
                    // No parent value, so the view is ready with an empty list.
                    setReady(true);
                }
            } else {
                // Builds a parameter object for the query. Each @NAME placeholder gets a matching
                // JSON entry and a type-cast suffix, so the server receives typed parameters.
                if (getAttributeNode().query != null && !getAttributeNode().query.isEmpty()) {
                    String sparams = "";
                    String formula = getAttributeNode().query;
                    if (owner.getConfig() != null) {
                        // Example: "... where id=@ID" becomes "... where id=@ID::bigint" and
                        // sparams gains ,"id":"<record id>". The record id comes from the config
                        // of the owner's own table.
                        if (formula.contains("@ID")) {
                            sparams += "," + addParam("id", owner.getConfig(owner.getConfig().getTablename()).getRecordId());
                            formula = formula.replace("@ID", "@ID::bigint");
                        }
                        // @HID works the same way, taking the folder id of the owner's table.
                        if (formula.contains("@HID")) {
                            sparams += "," + addParam("hid", owner.getConfig(owner.getConfig().getTablename()).getFolderId());
                            formula = formula.replace("@HID", "@HID::bigint");
                        }
                        // @TABLENAME is passed as a value only; it gets no cast.
                        if (formula.contains("@TABLENAME")) {
                            sparams += "," + addParam("tablename", owner.getConfig().getTablename());
                        }
                        // Each registered parent link adds its parent id under the link's
                        // lower-cased code, with placeholder @<CODE>::bigint.
                        for (AttributeNode parent : owner.getConfig().getPid()) {
                            sparams += "," + addParam(parent.code.toLowerCase(), owner.getConfig().getParentId(parent.table));
                            formula = formula.replace("@" + parent.code.toUpperCase(), "@" + parent.code.toUpperCase() + "::bigint");
                        }
                    }

                    // Walks up the owner chain to the nearest FormView or RecordView.
                    NodeView widget = owner;
                    while (!(widget instanceof FormView || widget instanceof RecordView)) {
                        widget = widget.owner;
                    }

                    for (Map.Entry<String, String> entry : widget.getData().entrySet()) {
                        // Fills the remaining placeholders from the form's field values. A field's
                        // value is added when its @UPPERCODE appears in the query and no parameter
                        // with that key was added yet. This keeps entries such as "id" from being
                        // added twice.
                        if (formula.contains("@" + entry.getKey().toUpperCase()) && (sparams.indexOf("\"" + entry.getKey() + "\":") == -1)) {
                            // Only fields backed by an AttributeView contribute, since the cast is
                            // chosen from that view's type.
                            AttributeView attr = widget.findAttribute(entry.getKey().toUpperCase());
                            if (attr != null) {
                                sparams += "," + addParam(entry.getKey(), entry.getValue());
                                String stype;
                                // Casts by type: int to ::int, number to ::numeric, date, time and
                                // datetime to ::date, boolean to ::boolean, ref to ::bigint.
                                // Anything else gets no cast.
                                switch (attr.getAttributeNode().type) {
                                    case "int":
                                        stype = "::int";
                                        break;
                                    case "number":
                                        stype = "::numeric";
                                        break;
                                    case "date":
                                    case "time":
                                    case "datetime":
                                        stype = "::date";
                                        break;
                                    case "boolean":
                                        stype = "::boolean";
                                        break;
                                    case "ref":
                                        stype = "::bigint";
                                        break;
                                    default:
                                        stype = "";
                                        break;
                                }
                                // Example: a field "qty" of type int with value "3" turns "@QTY"
                                // into "@QTY::int" and adds "qty":"3".
                                formula = formula.replace("@" + entry.getKey().toUpperCase(), "@" + entry.getKey().toUpperCase() + stype);
                            }
                        }
                    }

                    data.put("squery", formula);
                    // The leading comma is dropped and the pairs wrapped in braces. For example,
                    // ,"id":"42","qty":"3" becomes {"id":"42","qty":"3"}. With no pairs, sparams
                    // is not sent.
                    if (!sparams.isEmpty()) {
                        data.put("sparams", "{" + sparams.substring(1) + "}");
                    }
                    // Each result row supplies "id" as the option key and "code" as its shown
                    // name.
                    srv.doActionMap("procedure", "p_system_get_data_query", data, null, new AsyncCallback<List<HashMap<String, String>>>() {
                        @Override
                        public void onFailure(Throwable caught) {
                            throw new RuntimeException(caught);
                        }

                        @Override
                        public void onSuccess(List<HashMap<String, String>> result) {
                            // calc is off while the list is rebuilt and the old selection
                            // re-applied.
                            calc = false;
                            Node value = ((ComboBox<Node>) control).getValue();
                            ((ComboBox) control).clear();
                            ((ComboBox) control).getStore().clear();
                            for (HashMap<String, String> map : result) {
                                Node item = new Node();
                                item.code = map.get("id");
                                item.name = map.get("code");
                                ((ComboBox<Node>) control).getStore().add(item);
                            }
                            // The previous selection is kept only if its key is still among the
                            // new options; otherwise the combo stays empty.
                            if (value != null && ((ComboBox<Node>) control).getStore().findModelWithKey(value.code) != null) {
                                setValue(value);
                            }
                            calc = true;
                            setReady(true);
                        }
                    });
                } else {
                    // No query, so there is nothing to load.
                    setReady(true);
                }
            }
        }
    }

    // Builds a JSON "key":"value" pair for the query parameters
    private String addParam(String code, String value) {
        // Null becomes a JSON null. Backslashes are escaped before quotes, since the reverse order
        // would double the backslashes just added. For example, code "note" and value a"b give
        // "note":"a\"b".
        return "\"" + code + "\":" + (value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }

    /**
     * Evaluates the attribute's formula on the server and stores the result as the value, then
     * calls refresh. It builds its parameters like refresh does, plus a record id for each config
     * in the config list. With no formula, or once ready, it only calls refresh.
     */
    public void formulaCalc() {
        String formula = getAttributeNode().formula;
        if (!ready && formula != null && !formula.isEmpty()) {
            String sparams = "";
            // Same @ID, @HID, @TABLENAME and parent-link handling as in refresh.
            if (owner.getConfig() != null) {
                if (formula.contains("@ID")) {
                    sparams += "," + addParam("id", owner.getConfig(owner.getConfig().getTablename()).getRecordId());
                    formula = formula.replace("@ID", "@ID::bigint");
                }
                if (formula.contains("@HID")) {
                    sparams += "," + addParam("hid", owner.getConfig(owner.getConfig().getTablename()).getFolderId());
                    formula = formula.replace("@HID", "@HID::bigint");
                }
                if (formula.contains("@TABLENAME")) {
                    sparams += "," + addParam("tablename", owner.getConfig().getTablename());
                }
                for (AttributeNode parent : owner.getConfig().getPid()) {
                    sparams += "," + addParam(parent.code.toLowerCase(), owner.getConfig().getParentId(parent.table));
                    formula = formula.replace("@" + parent.code.toUpperCase(), "@" + parent.code.toUpperCase() + "::bigint");
                }
            }

            NodeView widget = owner;
            while (!(widget instanceof FormView || widget instanceof RecordView)) {
                widget = widget.owner;
            }

            // Each loaded config adds its record id as "<key>id", and its placeholder is cast to
            // bigint. For example, key "orders" gives parameter "ordersid" and
            // "@ORDERSID::bigint".
            if (getConfigList() != null) {
                for (Map.Entry<String, GridRecordDto> cfg : getConfigList().entrySet()) {
                    sparams += "," + addParam(cfg.getKey().toLowerCase() + "id", cfg.getValue().getRecordId());
                    formula = formula.replace("@" + cfg.getKey().toUpperCase() + "ID", "@" + cfg.getKey().toUpperCase() + "ID::bigint");
                }
            }

            // Form field values fill the remaining placeholders with type casts, as in refresh.
            for (Map.Entry<String, String> entry : widget.getData().entrySet()) {
                if (formula.contains("@" + entry.getKey().toUpperCase()) && (sparams.indexOf("\"" + entry.getKey() + "\":") == -1)) {
                    AttributeView attr = widget.findAttribute(entry.getKey().toUpperCase());
                    if (attr != null) {
                        sparams += "," + addParam(entry.getKey(), entry.getValue());
                        String stype;
                        switch (attr.getAttributeNode().type) {
                            case "int":
                                stype = "::int";
                                break;
                            case "number":
                                stype = "::numeric";
                                break;
                            case "date":
                            case "time":
                            case "datetime":
                                stype = "::date";
                                break;
                            case "boolean":
                                stype = "::boolean";
                                break;
                            case "ref":
                                stype = "::bigint";
                                break;
                            default:
                                stype = "";
                                break;
                        }
                        formula = formula.replace("@" + entry.getKey().toUpperCase(), "@" + entry.getKey().toUpperCase() + stype);
                    }
                }
            }

            HashMap<String, String> data = new HashMap<>();
            // The formula is used as a scalar expression. For example, "@QTY::int * 2" runs as
            // "select (@QTY::int * 2) as value".
            data.put("squery", "select (" + formula + ") as value");
            data.put("sparams", "{" + sparams.substring(1) + "}");

            srv.doActionMap("procedure", "p_system_get_data_query", data, null, new AsyncCallback<List<HashMap<String, String>>>() {
                @Override
                public void onFailure(Throwable caught) {
                    throw new RuntimeException(caught);
                }

                @Override
                public void onSuccess(List<HashMap<String, String>> result) {
                    // The first row's "value" is tested with ServerResponse.checkValue. When it
                    // passes, it becomes the new code; otherwise an empty Node clears the widget.
                    if (ServerResponse.checkValue(result.get(0).get("value"))) {
                        Node item = new Node();
                        if (result.size() > 0) {
                            item.code = result.get(0).get("value");
                        }
                        setValue(item);
                    } else {
                        setValue(new Node());
                    }
                    // The option list is loaded after the computed value is set. refresh's restore
                    // rules can then keep or add that value.
                    refresh();
                }
            });
        } else {
            // No formula to compute, or already ready, so only refresh runs.
            refresh();
        }
    }

    /**
     * Resets this attribute for a new record and starts the load chain: setValue with the default,
     * then formulaCalc, then refresh.
     */
    @Override
    public void init() {
        // Allows refresh to auto-select a single option once.
        init = true;
        // ready must be cleared first, or formulaCalc and refresh would skip their loads.
        setReady(false);
        Node node = new Node();
        // The node's default value, if any, is applied with an empty display name. Without a
        // default, an empty Node clears the widget.
        if (getAttributeNode().value != null) {
            node.code = getAttributeNode().value;
            node.name = "";
        }
        setValue(node);
        node = null;
        formulaCalc();
    }

    /**
     * Returns this view. The anonymous handlers above call it to pass the view itself to the owner
     * or to ActionView.
     */
    public AttributeView getAttribute() {
        return this;
    }

    /**
     * The node passed to the constructor, cast to AttributeNode.
     */
    public AttributeNode getAttributeNode() {
        return (AttributeNode) getNode();
    }

    /**
     * Layout height in pixels: 0 when hidden, 58 for text areas, 27 for everything else.
     */
    @Override
    public int getHeight() {
        return getAttributeNode().visible != null && !getAttributeNode().visible.equalsIgnoreCase("true") && !getAttributeNode().visible.equalsIgnoreCase("form") ? 0 : (getAttributeNode().type.equals("text") ? 58 : 27);
    }

    public Component getControl() {
        return control;
    }

    /**
     * Empties the whole array group when this field's owner is the only widget of an ArrayItemView
     * and that item is the group's first widget. Clearing that field then removes all array
     * elements.
     */
    private void clearElements() {
        if (owner.owner instanceof ArrayItemView && owner.widgets.size() == 1 && ((ArrayGroupView) ((ArrayItemView) owner.owner).owner).widgets.get(0) == owner.owner) {
            ((ArrayGroupView) ((ArrayItemView) owner.owner).owner).delAllElements();
        }
    }

    /**
     * Returns an inline 14-pixel swatch span. The given string is inserted as the CSS
     * background-color.
     */
    public String getColorTemplate(String color) {
        String template = "<span style='" + "display: inline-block; width:14px; height:14px; vertical-align: middle; background-color: " + color
                + "; border: 1px solid gray; margin-right: 3px;margin-top: 3px;" + "'>&nbsp;</span>";
        return template;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Any change of readiness also tries to refocus, so a view that finishes loading while active
     * gets the caret back.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
        setFocus();
    }

    /**
     * Focuses and selects the input only when ready and active. Deferring lets the current event
     * and any pending widget updates finish before focusing.
     */
    public void setFocus() {
        if (ready && isActive(this)) {
            Scheduler.get().scheduleDeferred(new Command() {
                @Override
                public void execute() {
                    getControl().focus();
                    // Select-all works on the typed control. time uses the TimeField; boolean and
                    // file get focus only.
                    switch (getAttributeNode().type) {
                        case "string":
                            ((TextField) control).selectAll();
                            break;
                        case "text":
                            ((TextArea) control).selectAll();
                            break;
                        case "int":
                            ((IntegerField) control).selectAll();
                            break;
                        case "number":
                            ((DoubleField) control).selectAll();
                            break;
                        case "date":
                        case "datetime":
                            ((DateField) control).selectAll();
                            break;
                        case "time":
                            time.selectAll();
                            break;
                        case "ref":
                        case "list":
                        case "colorlist":
                            ((ComboBox) control).selectAll();
                            break;
                        case "hidetext":
                            ((PasswordField) control).selectAll();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Exposes calc, which is false while setData or a query result pushes values in.
     */
    public boolean isCalc() {
        return calc;
    }

    /**
     * Locks the field: clears its value, makes it read-only and optional, applies the disabled
     * style and drops it from tab order. The form is refreshed if a non-empty value was lost.
     */
    public void disabled() {
        String value_old = getValue();
        // Focus moves on first, so the caret does not stay in a field being locked.
        if (isActive(this)) {
            nextFocus();
        }
        // Tab index -1 removes the field from keyboard navigation; enabled() restores the
        // position.
        control.setTabIndex(-1);
        switch (getAttributeNode().type) {
            case "string":
                clearElements();
                ((TextField) control).setValue(null);
                ((TextField) control).setReadOnly(true);
                ((TextField) control).setAllowBlank(true);
                ((TextField) control).addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "text":
                clearElements();
                ((TextArea) control).setValue(null);
                ((TextArea) control).setReadOnly(true);
                ((TextArea) control).setAllowBlank(true);
                ((TextArea) control).addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "int":
                clearElements();
                ((IntegerField) control).setValue(null);
                ((IntegerField) control).setReadOnly(true);
                ((IntegerField) control).setAllowBlank(true);
                ((IntegerField) control).addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "number":
                clearElements();
                ((DoubleField) control).setValue(null);
                ((DoubleField) control).setReadOnly(true);
                ((DoubleField) control).setAllowBlank(true);
                ((DoubleField) control).addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "date":
                clearElements();
                ((DateField) control).setValue(null);
                ((DateField) control).setReadOnly(true);
                ((DateField) control).setAllowBlank(true);
                ((DateField) control).addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "time":
                clearElements();
                time.setValue(null);
                time.setReadOnly(true);
                time.setAllowBlank(true);
                time.addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "datetime":
                clearElements();
                ((DateField) control).setValue(null);
                ((DateField) control).setReadOnly(true);
                ((DateField) control).setAllowBlank(true);
                ((DateField) control).addStyleName(ThemeStyles.get().style().disabled());
                time.setValue(null);
                time.setReadOnly(true);
                time.setAllowBlank(true);
                time.addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "ref":
                clearElements();
                ((ComboBox) control).setValue(null);
                ((ComboBox) control).setReadOnly(true);
                ((ComboBox) control).setAllowBlank(true);
                ((ComboBox) control).addStyleName(ThemeStyles.get().style().disabled());
                // For ref the "..." button is disabled too, when it exists.
                if (btn != null)
                    btn.disable();
                break;
            case "list":
                clearElements();
                ((ComboBox) control).setValue(null);
                ((ComboBox) control).setReadOnly(true);
                ((ComboBox) control).setAllowBlank(true);
                ((ComboBox) control).addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "colorlist":
                clearElements();
                ((ComboBox) control).setValue(null);
                ((ComboBox) control).setReadOnly(true);
                ((ComboBox) control).setAllowBlank(true);
                ((ComboBox) control).addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "file":
            case "blob":
            case "clob":
                clearElements();
                ((FileUploadField) control).setValue(null);
                ((FileUploadField) control).setReadOnly(true);
                ((FileUploadField) control).setAllowBlank(true);
                ((FileUploadField) control).addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "hidetext":
                clearElements();
                ((PasswordField) control).setValue(null);
                ((PasswordField) control).setReadOnly(true);
                ((PasswordField) control).setAllowBlank(true);
                ((PasswordField) control).addStyleName(ThemeStyles.get().style().disabled());
                break;
            case "boolean":
            default:
                break;
        }
        // Only a non-null old value that changed triggers a refresh. For example, "5" cleared to
        // null refreshes; an already empty field does not.
        if (value_old != null && !value_old.equals(getValue())) {
            refreshAttributesOnForm();
        }
    }

    /**
     * Unlocks the field: restores tab order, editing, the nullable rule and normal style. The
     * value cleared by disabled() is not restored, and boolean is left unchanged.
     */
    public void enabled() {
        control.setTabIndex(getAttributeNode().position);
        switch (getAttributeNode().type) {
            case "string":
                ((TextField) control).setReadOnly(false);
                ((TextField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((TextField) control).removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "text":
                ((TextArea) control).setReadOnly(false);
                ((TextArea) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((TextArea) control).removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "int":
                ((IntegerField) control).setReadOnly(false);
                ((IntegerField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((IntegerField) control).removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "number":
                ((DoubleField) control).setReadOnly(false);
                ((DoubleField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((DoubleField) control).removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "date":
                ((DateField) control).setReadOnly(false);
                ((DateField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((DateField) control).removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "time":
                time.setReadOnly(false);
                time.setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                time.removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "datetime":
                ((DateField) control).setReadOnly(false);
                ((DateField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((DateField) control).removeStyleName(ThemeStyles.get().style().disabled());
                time.setReadOnly(false);
                time.setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                time.removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "ref":
                ((ComboBox) control).setReadOnly(false);
                ((ComboBox) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((ComboBox) control).removeStyleName(ThemeStyles.get().style().disabled());
                // Re-enables the "..." button for ref, when it exists.
                if (btn != null)
                    btn.enable();
                break;
            case "list":
                ((ComboBox) control).setReadOnly(false);
                ((ComboBox) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((ComboBox) control).removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "colorlist":
                ((ComboBox) control).setReadOnly(false);
                ((ComboBox) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((ComboBox) control).removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "file":
            case "blob":
            case "clob":
                ((FileUploadField) control).setReadOnly(false);
                ((FileUploadField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((FileUploadField) control).removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "hidetext":
                ((PasswordField) control).setReadOnly(false);
                ((PasswordField) control).setAllowBlank(getAttributeNode().nullable == null || getAttributeNode().nullable.equalsIgnoreCase("true"));
                ((PasswordField) control).removeStyleName(ThemeStyles.get().style().disabled());
                break;
            case "boolean":
            default:
                break;
        }
    }

    /**
     * Resources for the colorlist drop-down: a stylesheet loaded from styles.gss.
     */
    public interface AppResources extends ClientBundle {
        // Use GWT.create to obtain an instance of your resources container
        AppResources INSTANCE = GWT.create(AppResources.class);

        @Source("styles.gss")
        AppResources.Styles styles();

        /**
         * Class names read from the stylesheet. In the colorlist view, thumbWrap wraps each item
         * and serves as the item selector, over marks the hovered item and select marks the
         * selected one.
         */
        interface Styles extends CssResource {
            String over();

            String select();

            String thumb();

            String thumbWrap();
        }
    }

}
