/*
 * Runs one action from a tree of action nodes in a GWT/GXT client. It can show a modal dialog
 * around the first child form, prepare a record on the server, upload files, send the main server
 * call, and then bring the owning grid and folder tree up to date. An action with child actions
 * runs them one after another: each child starts the next when its CompletedEvent reports status
 * 0. A leaf action goes through beforeAction, then showForm (or straight to doLoadFiles), then
 * doAction, and for record edits doSaveFiles and gridUpdate, ending in afterAction. The
 * asynchronous steps share the fields ok, data, cntFiles, loadFiles and fileLoadInsert, so the
 * order of these calls matters.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.data.shared.loader.FilterConfig;
import com.sencha.gxt.data.shared.loader.FilterPagingLoadConfig;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.AlertMessageBox;
import com.sencha.gxt.widget.core.client.box.AutoProgressMessageBox;
import com.sencha.gxt.widget.core.client.box.ConfirmMessageBox;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.container.SimpleContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.BeforeSelectEvent;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.event.SubmitCompleteEvent;
import com.sencha.gxt.widget.core.client.form.FileUploadField;
import com.sencha.gxt.widget.core.client.form.FormPanel;
import com.sencha.gxt.widget.core.client.form.IsField;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.lormeza.gwt.vegaplus.shared.ActionNode;
import ru.lormeza.gwt.vegaplus.shared.AttributeNode;
import ru.lormeza.gwt.vegaplus.shared.GridRecordDto;
import ru.lormeza.gwt.vegaplus.shared.Node;
import ru.lormeza.gwt.vegaplus.shared.TreeNodeDto;

/**
 * A view for one action node that can be fired on through its own HandlerManager. Listeners
 * registered with addCompletedEventHandler hear a CompletedEvent with status 0 when the action
 * succeeds and 1 when it fails or is cancelled.
 */
public class ActionView extends NodeView implements HasHandlers {

    /**
     * The one FormPanel that hosts the first child widget inside the dialog. asWidget clears and
     * refills it on every call, and its FileUploadField fields are what cntFiles counts and what
     * the two upload passes submit.
     */
    private final FormPanel form = new FormPanel();
    /**
     * Built lazily on the first asWidget call and reused afterwards. null means the dialog was
     * never built, which disable, enable and afterAction check before touching it.
     */
    private Dialog window;
    /**
     * Owner's record id, captured in beforeAction. It is put back on the grid when the dialog of
     * an Insert, Copy or addFilelinks is closed without OK.
     */
    private String recordId = null;
    /**
     * cntFiles is incremented in asWidget for each upload field only when the dialog is first
     * built, and is never reset. loadFiles counts finished uploads, is reset to zero before each
     * upload pass, and triggers the next step when it equals cntFiles.
     */
    private int cntFiles = 0, loadFiles;
    /**
     * Set by the constructor to a random number. execute(String) replaces it with the parent's
     * value, so chained children share it. beforeAction stores it as the config's cid.
     */
    private String ident;
    /**
     * Success flag shared by the callbacks. It is set on an accepted OK press or from the result
     * of a server call. While true it blocks a second OK, stops Cancel from hiding the dialog, and
     * stops the hide handler from rolling back. In afterAction it picks status 0 or 1.
     */
    boolean ok = false;
    /**
     * Image file name under media/, chosen in asWidget from the action code for the dialog
     * heading.
     */
    private String icon;
    /**
     * True for the addFilelinks code, so that code follows the Insert path everywhere and is sent
     * to the server as Insert. Only non-link actions set it, in beforeAction.
     */
    private boolean fileLoadInsert = false;
    /**
     * Set once execute() has added the handlers that start each chained child after the previous one.
     */
    private boolean chained = false;
    /**
     * An enclosing Select action whose OK button is disabled while this nested action's server
     * work runs, so the picker cannot be closed in between. afterAction enables it again.
     */
    private ActionView actSelect = null;

    /**
     * GWT RPC proxy made by deferred binding. Every server call here is asynchronous and continues
     * in an AsyncCallback, so code after a call runs before its result is known.
     */
    private final GWTServiceAsync srv = GWT.create(GWTService.class);

    /**
     * Progress box that timerWait shows only when an action is still running after the scheduled
     * delay. afterAction and each confirmation prompt hide it.
     */
    private final AutoProgressMessageBox messageBox = new AutoProgressMessageBox(
            "Сообщение", "Подождите пока выполняется действие...");

    /**
     * Dispatches CompletedEvent to the handlers added with addCompletedEventHandler, for example
     * the chaining handlers a parent action adds in execute. This view is the event source.
     */
    private final HandlerManager handlerManager = new HandlerManager(this);

    /**
     * Request parameters reused by every server call. Most steps clear it before filling it, so
     * values from an earlier step are not sent again unless put back.
     */
    protected final HashMap<String, String> data = new HashMap<>();

    /**
     * Delays the progress box. doLoadFiles schedules it for 1500 ms, so an action that finishes
     * sooner never shows it. afterAction and the confirmation prompts cancel it.
     */
    private final Timer timerWait = new Timer() {
        @Override
        public void run() {
            messageBox.setProgressText("Выполнение...");
            messageBox.auto();
            messageBox.show();
        }
    };

    /**
     * Builds the child views from the node. Child actions become ActionView children that share
     * this view's owner; without child actions, each form node becomes a FormView owned by this
     * view. A node with child actions gets no forms, and only widgets.get(0) is ever put in the
     * dialog.
     */
    public ActionView(NodeView owner, ActionNode action) {
        super(owner, action);

        if (action.actions.size() > 0) {
            // Children are sorted by position, so execute chains them in that order. For example,
            // positions 3, 1, 2 are run as 1, 2, 3.
            action.actions.stream()
                    .sorted(Comparator.comparing(node -> node.position))
                    .forEach(actionnode -> widgets.add(new ActionView(owner, actionnode)));
        } else {
            // Forms keep their list order; only the first one is shown.
            action.forms.stream()
                    .forEach(formnode -> widgets.add(new FormView(this, formnode)));
        }

        if (ident == null) {
            // A java Copy gets an id from 1 to 999999999, and every other action gets 1000000000
            // up to 1999999998, which still fits in an int. So the two ranges never overlap. For
            // example, nextInt returning 0 gives 1 for Copy and 1000000000 otherwise.
            if (getActionNode().type != null && getActionNode().type.equals("java") && getActionNode().code.equals("Copy")) {
                ident = String.valueOf(1 + new Random().nextInt(999999999));
            } else {
                ident = String.valueOf(1000000000 + new Random().nextInt(999999999));
            }
        }
    }

    /**
     * Sizes the form to the first child and returns the dialog, building it only on the first
     * call. Later calls redo only the sizing and return the same Dialog. showForm relies on this
     * when it calls asWidget twice in a row.
     */
    @Override
    public Widget asWidget() {
        form.clear();
        int h;
        int w;
        // Width and height come from the child's own height, taken as a percent of the browser's
        // client height.
        if (widgets.size() > 0) {
            form.add(widgets.get(0).asWidget());
            // Integer percent of the window height that the child asks for. For example, a 540 px
            // child in a 600 px window gives 90, and a 5 px child in the same window gives 0.
            int percent = 100 * widgets.get(0).getHeight() / Window.getClientHeight();
            h = widgets.get(0).getHeight();
            // A child at 89 to 91 percent keeps its own height. Width is 768 only when the window
            // is exactly 800 px wide, otherwise 80 percent of the width; for example, 1000 px
            // gives 800.
            if (percent >= 89 && percent <= 91) {
                w = Window.getClientWidth() == 800 ? 768 : 80 * Window.getClientWidth() / 100;
            } else {
                // Other heights get width 768 for windows 800 px or wider and 80 percent below
                // that; for example, 700 px gives 560.
                w = Window.getClientWidth() >= 800 ? 768 : 80 * Window.getClientWidth() / 100;
                // A percent of zero or less, or 92 and up (89 to 91 took the branch above), falls
                // back to 80 percent of the window height. For example, a 700 px window gives 560.
                if (percent <= 0 || percent >= 90) {
                    h = 80 * Window.getClientHeight() / 100;
                }
            }

        } else {
            // With no child form, the dialog takes 80 percent of the window in each direction.
            w = 80 * Window.getClientWidth() / 100;
            h = 80 * Window.getClientHeight() / 100;
        }
        form.setWidth(w);
        form.setHeight(h);

        // The sizing above runs on every call, but the dialog is built only once.
        if (window != null) {
            return window;
        }
        window = new Dialog();
        window.setBlinkModal(true);
        // Picks the heading icon by action code, in the order shown. uploadFilelinks and
        // addFilelinks share one image. Codes not listed fall back to the type: a report gets
        // reports.png and anything else procedures.png.
        icon = getActionNode().code.equals("Insert") ? "addRecord.png"
                : getActionNode().code.equals("Copy") ? "copyRecord.png"
                        : getActionNode().code.equals("Update") ? "editRecord.png"
                                : getActionNode().code.equals("View") ? "viewRecord.png"
                                        : getActionNode().code.equals("Select") ? "select.png"
                                                : getActionNode().code.equals("ConfigTables") ? "config.png"
                                                        : getActionNode().code.equals("ConfigLoad") ? "configLoad.png"
                                                                : getActionNode().code.equals("Help") ? "help.png"
                                                                        : getActionNode().code.equals("uploadFilelinks") ? "uploadFile.png"
                                                                                : getActionNode().code.equals("addFilelinks") ? "uploadFile.png"
                                                                                        : getActionNode().code.equals("uploadReports") ? "reports.png"
                                                                                                : getActionNode().code.equals("PasswordChange") ? "key.png"
                                                                                                        : getActionNode().type.equals("report") ? "reports.png"
                                                                                                                : "procedures.png";

        // When the action belongs to a grid, the heading shows the grid name and the action name
        // separated by a colon. Otherwise it shows only the action name. The names go into the
        // HTML without escaping.
        if (getGrid() != null) {
            window.setHeadingHtml(SafeHtmlUtils.fromTrustedString("<table><tbody><tr><td width='20'><img src='media/" + icon + "' height='16'></td><td style='vertical-align:middle;'>" + getGrid().getGridNode().name + " : " + getActionNode().name + "</td></tr></tbody></table>"));
        } else {
            window.setHeadingHtml(SafeHtmlUtils.fromTrustedString("<table><tbody><tr><td width='20'><img src='media/" + icon + "' height='16'></td><td style='vertical-align:middle;'>" + getActionNode().name + "</td></tr></tbody></table>"));
        }
        window.setBodyBorder(true);
        window.setResizable(true);
        window.setShadow(true);
        window.setModal(true);
        window.setMaximizable(true);
        window.setMinimizable(true);
        window.setButtonAlign(BoxLayoutContainer.BoxLayoutPack.CENTER);
        // GXT hides this window by CSS visibility rather than by removing it from layout, so its
        // content stays rendered between shows.
        window.setHideMode(Style.HideMode.VISIBILITY);

        // The form is the dialog's only content; the child widget was placed in the form above.
        window.add(form);

        // A link action shows only OK and loads its target into an iframe. Every other type gets
        // form handling with OK and Cancel, or Close for View.
        if (getActionNode().type.equalsIgnoreCase("link")) {
            window.setPredefinedButtons(Dialog.PredefinedButton.OK);
            window.setHideOnButtonClick(true);
            // The handler runs on both attach and detach, but acts only while the form is
            // attached. The frame is added in a deferred command that runs after the current event
            // is handled, and forceLayout then fits the new container.
            window.addAttachHandler(new AttachEvent.Handler() {
                @Override
                public void onAttachOrDetach(AttachEvent event) {
                    if (form.isAttached()) {
                        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                            @Override
                            public void execute() {
                                // An href containing "http" anywhere is used as it is. Otherwise
                                // it is resolved against the host page base URL; for example,
                                // help/index.html becomes that base URL followed by
                                // help/index.html.
                                String url = getActionNode().href.contains("http") ? getActionNode().href : GWT.getHostPageBaseURL() + getActionNode().href;
                                Frame frame = new Frame();
                                frame.setUrl(url);
                                SimpleContainer container = new SimpleContainer();
                                container.add(frame);
                                form.add(container);
                                form.forceLayout();
                            }
                        });
                    }
                }
            });
        } else {
            // Counts the upload fields once, when the dialog is first built. doLoadFiles and
            // doSaveFiles compare their count of finished uploads with this total.
            for (IsField<?> f : form.getFields()) {
                if (f instanceof FileUploadField) {
                    cntFiles++;
                }
            }
            // A java View is read-only: only Close is shown, and closing writes nothing to the
            // server.
            if (getActionNode().type.equals("java") && getActionNode().code.equals("View")) {
                window.setPredefinedButtons(Dialog.PredefinedButton.CLOSE);
                // Close hides the dialog itself, and the hide handler below then finishes the
                // action.
                window.getButton(Dialog.PredefinedButton.CLOSE).addBeforeSelectHandler(new BeforeSelectEvent.BeforeSelectHandler() {
                    @Override
                    public void onBeforeSelect(BeforeSelectEvent event) {
                        window.hide();
                    }
                });
                // showForm left ok false, so afterAction reports status 1 here. The child form's
                // data is cleared afterwards, ready for the next view.
                window.addHideHandler(new HideEvent.HideHandler() {
                    @Override
                    public void onHide(HideEvent event) {
                        afterAction(null, null);
                        widgets.get(0).setData(null);
                    }
                });
            } else {
                window.setPredefinedButtons(Dialog.PredefinedButton.OK, Dialog.PredefinedButton.CANCEL);
                // Cancel hides the dialog only while ok is false. Once an OK submission is
                // running, pressing it has no effect here.
                window.getButton(Dialog.PredefinedButton.CANCEL).addBeforeSelectHandler(new BeforeSelectEvent.BeforeSelectHandler() {
                    @Override
                    public void onBeforeSelect(BeforeSelectEvent event) {
                        if (!ok) {
                            window.hide();
                        }
                    }
                });
                // OK is refused while the form is invalid or a submission is already running.
                // Otherwise ok is set before the upload and save chain starts, so a double click
                // submits only once.
                window.getButton(Dialog.PredefinedButton.OK).addBeforeSelectHandler(new BeforeSelectEvent.BeforeSelectHandler() {
                    @Override
                    public void onBeforeSelect(BeforeSelectEvent event) {
                        if (!form.isValid() || ok) {
                            event.setCancelled(true);
                        } else {
                            ok = true;
                            doLoadFiles();
                        }
                    }
                });
                // Hiding while ok is false counts as a cancel. afterAction always gets the cancel
                // marker text, which it treats as no error, so no alert appears and status 1 is
                // fired.
                window.addHideHandler(new HideEvent.HideHandler() {
                    @Override
                    public void onHide(HideEvent event) {
                        if (!ok) {
                            // For a java Insert, Copy or addFilelinks with grid rows, beforeAction
                            // already inserted the record on the server, so it is deleted again by
                            // the config's record id. The grid goes back to the record id saved in
                            // beforeAction.
                            if (getActionNode().type.equals("java") && (getActionNode().code.equals("Insert") || getActionNode().code.equals("Copy") || fileLoadInsert)) {
                                if (getGridCount() > 0 || fileLoadInsert) {
                                    data.clear();
                                    data.put("id", getConfig().getRecordId());
                                    getGrid().setRecordId(recordId);
                                    srv.doAction("Delete", getConfig().getTablename(), data, getActionNode().unit, new AsyncCallback<String>() {
                                        @Override
                                        public void onFailure(Throwable caught) {
                                            afterAction("Ошибка удаления записи (id=\"" + getConfig().getRecordId() + "\" в таблице \"" + getConfig().getTablename() + "\"", caught);
                                        }

                                        @Override
                                        public void onSuccess(String result) {
                                            // The outcome of the delete does not change what is
                                            // reported: both branches pass the cancel marker.
                                            if (ServerResponse.checkValue(result)) {
                                                afterAction("Отмена", null);
                                            } else {
                                                afterAction("Отмена", null);
                                            }
                                        }
                                    });
                                } else {
                                    // With no grid rows, no record was inserted, so only the
                                    // grid's record id is restored.
                                    getGrid().setRecordId(recordId);
                                    afterAction("Отмена", null);
                                }
                            } else {
                                afterAction("Отмена", null);
                            }
                        }
                    }
                });
            }
        }
        return window;
    }

    /**
     * Starts the action. With child actions, the children run one by one under this view's ident.
     * A leaf action begins at beforeAction.
     */
    public void execute() {
        int cnt = getActionNode().actions.size();
        if (cnt > 0) {
            // Every child except the last gets a handler, since the last has no successor; the
            // handlers are added on the first execution only. Only the first child is started
            // here, and the rest follow one by one as each completes.
            for (int i = 0; i <= cnt - 2 && !chained; i++) {
                ((ActionView) widgets.get(i)).addCompletedEventHandler(new CompletedEventHandler() {
                    @Override
                    public void onCompleted(CompletedEvent event) {
                        // Status 0 starts the child that follows the finished one, found at its
                        // index plus one in widgets. Any other status ends the chain at that
                        // child.
                        if (event.getStatus() == 0) {
                            ((ActionView) (widgets.get(widgets.indexOf(event.getSource()) + 1))).execute(ident);
                        }
                    }
                });
            }
            // Set before the first child starts, so a repeated execute reuses the existing
            // handlers instead of adding a second set that would start each successor twice.
            chained = true;
            ((ActionView) widgets.get(0)).execute(ident);
        } else {
            beforeAction();
        }
    }

    /**
     * Runs the action under the caller's ident, so every child in a chain gets the same cid. It
     * replaces the random value drawn in the constructor.
     */
    public void execute(String ident) {
        this.ident = ident;
        execute();
    }

    /**
     * Prepares the config and, for record edits, the server-side record before the form opens. It
     * builds this action's config from the first child or as a blank GridRecordDto, then copies
     * parent ids and the record id from the owner. java Insert, Copy, Update and addFilelinks call
     * the server first and open the form on success. ConfigTables saves the grid settings first.
     * All other actions open the form at once.
     */
    private void beforeAction() {
        // The grid's context menu is switched off so no other grid action can start meanwhile.
        // afterAction puts it back.
        if (getGrid() != null) {
            getGrid().getGrid().setContextMenu(null);
        }
        if (!getActionNode().type.equals("link")) {
            if (widgets.size() > 0 && owner.getConfig() != null) {
                // Uses the first child's config for the owner's table, so the form and this action
                // work on the same config object.
                setConfig(widgets.get(0).getConfig(owner.getConfig().getTablename()));
            } else {
                setConfig(new GridRecordDto());
            }
            // Each config made here carries ident as its cid. Insert and Copy send it as cid, and
            // procedures send it as ident.
            getConfig().setCid(ident);

            // Select is opened from an attribute field, so owner is cast to AttributeView. The
            // attribute's current value becomes the preselected record, with folders and
            // conditions turned off.
            if (getActionNode().type.equals("java") && getActionNode().code.equals("Select")) {
                AttributeView attr = (AttributeView) owner;
                // When the attribute depends on a parent attribute (pid), the picker's config for
                // the parent table is set to the parent's current value.
                if (attr.getAttributeNode().pid != null) {
                    AttributeView attr_pid = attr.findForm(attr).findAttribute(attr.getAttributeNode().pid);
                    GridRecordDto config_pid = widgets.get(0).getConfig(attr_pid.getAttributeNode().table.toLowerCase());
                    config_pid.setRecordId(attr_pid.getValue());
                    config_pid.setFolders(false);
                    config_pid.setConditions(false);
                    widgets.get(0).setConfig(config_pid);
                }
                getConfig().setRecordId(attr.getValue());
                getConfig().setRet(attr.getAttributeNode().ret);
                getConfig().setFolders(false);
                getConfig().setConditions(false);
            } else {
                // Other actions copy the owner's table name, parent ids, current record and
                // folder. recordId keeps the owner's record id for a later cancel.
                if (owner.getConfig() != null) {
                    getConfig().setTablename(owner.getConfig().getTablename());
                    for (AttributeNode node : owner.getConfig().getPid()) {
                        getConfig().addPid(node);
                        // Parent ids are keyed by lower-case table name. For example, a pid on
                        // table ORDERS stores the owner's ORDERS record id under the key orders.
                        getConfig().setParentId(node.table.toLowerCase(), owner.getConfig(node.table.toLowerCase()).getRecordId());
                    }
                    getConfig().setRecordId(owner.getConfig().getRecordId());
                    getConfig().setFolderId(owner.getConfig().getFolderId());
                    getConfig().setTablename(owner.getConfig().getTablename());
                    recordId = owner.getConfig().getRecordId();
                }
            }
            // Link actions skip this, so for them the flag keeps its earlier value, false unless a
            // previous run set it.
            fileLoadInsert = getActionNode().code.equals("addFilelinks");
        }
        // Record-editing java actions call the server before the form opens, so that the uploads
        // and the final save can refer to a record id.
        if (getActionNode().type.equals("java") && (getActionNode().code.equals("Insert") || getActionNode().code.equals("Copy") || getActionNode().code.equals("Update") || fileLoadInsert)) {
            data.clear();
            // With a positive grid count, the insert or copy itself is sent now and the returned
            // id replaces the record id. Otherwise Insert only asks for an id through gen_id, and
            // doAction later sends the real insert.
            if (getGridCount() > 0) {
                // addFilelinks is sent as Insert. Copy is changed to CopySpec further down.
                String code = fileLoadInsert ? "Insert" : getActionNode().code;
                if (getActionNode().code.equals("Update")) {
                    data.put("id", getConfig().getRecordId());
                }
                if (getActionNode().code.equals("Insert") || getActionNode().code.equals("Copy") || fileLoadInsert) {
                    // New records carry the cid and, when the grid has one, the grid's hid.
                    data.put("cid", getConfig().getCid());
                    if (getGrid().getHid() != null) {
                        data.put("hid", getGrid().getHid());
                    }
                }
                if (getActionNode().code.equals("Copy")) {
                    // The source record travels as copyid$. For example, copying record 42 sends
                    // copyid$=42 with the code CopySpec.
                    data.put("copyid$", getConfig().getRecordId());
                    code = "CopySpec";
                }
                // Each parent id is sent under the attribute's lower-case code, taken from the
                // owner's config for that attribute's table.
                if (owner.getConfig() != null) {
                    for (AttributeNode node : owner.getConfig().getPid()) {
                        data.put(node.code.toLowerCase(), owner.getConfig(node.table.toLowerCase()).getRecordId());
                    }
                }

                // If the grid sits inside a Select dialog, that dialog's OK is disabled until this
                // action finishes.
                NodeView nodeview = getGrid().findForm(getGrid()).owner;
                if (nodeview instanceof ActionView && nodeview.getNode().code != null && nodeview.getNode().code.equals("Select")) {
                    actSelect = (ActionView) nodeview;
                    actSelect.disable();
                }
                srv.doAction(code, getConfig().getTablename(), data, getActionNode().unit, new AsyncCallback<String>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        afterAction("Ошибка добавления записи в таблицу \"" + getConfig().getTablename() + "\"", caught);
                    }

                    @Override
                    public void onSuccess(String result) {
                        // ok takes the value of ServerResponse.checkValue. On success, Insert,
                        // Copy and addFilelinks move both the grid and the config to the returned
                        // id before the form opens. A failed check ends the action through
                        // afterAction with status 1.
                        ok = ServerResponse.checkValue(result);
                        if (ok) {
                            if (getActionNode().code.equals("Insert") || getActionNode().code.equals("Copy") || fileLoadInsert) {
                                getGrid().setRecordId(result);
                                getConfig().setRecordId(result);
                            }
                            showForm();
                        } else {
                            afterAction(null, null);
                        }
                    }
                });
            } else {
                // Without grid rows, Insert and Copy only ask for a new id (gen_id), and Update
                // sends Update with the record id. The matching write is done by doAction after
                // OK.
                String code = "gen_id";
                if (getActionNode().code.equals("Update")) {
                    data.put("id", getConfig().getRecordId());
                    code = "Update";
                }
                if (getActionNode().code.equals("Copy")) {
                    // Copy keeps the source id in copyId, so doAction can still send copyid$ after
                    // the record id has been replaced by the new one.
                    getConfig().setCopyId(getConfig().getRecordId());
                }
                NodeView nodeview = getGrid().findForm(getGrid()).owner;
                if (nodeview instanceof ActionView && nodeview.getNode().code != null && nodeview.getNode().code.equals("Select")) {
                    actSelect = (ActionView) nodeview;
                    actSelect.disable();
                }
                srv.doAction(code, getConfig().getTablename(), data, getActionNode().unit, new AsyncCallback<String>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        afterAction("Ошибка добавления записи в таблицу \"" + getConfig().getTablename() + "\"", caught);
                    }

                    @Override
                    public void onSuccess(String result) {
                        ok = ServerResponse.checkValue(result);
                        if (ok) {
                            // Insert and addFilelinks move the grid to the new id. Copy changes
                            // only the config, and the grid stays on the source row until
                            // doAction's result.
                            if (getActionNode().code.equals("Insert") || fileLoadInsert) {
                                getGrid().setRecordId(result);
                                getConfig().setRecordId(result);
                            }
                            if (getActionNode().code.equals("Copy")) {
                                getConfig().setRecordId(result);
                            }
                            showForm();
                        } else {
                            afterAction(null, null);
                        }
                    }
                });
            }
        } else if (getActionNode().code.equals("ConfigTables")) {
            getConfig().setFolders(false);
            getConfig().setConditions(false);
            srv.saveConfigTablesBuff(getGrid().getConfig(), getGrid().getGridConfig(), new AsyncCallback<String>() {
                @Override
                public void onFailure(Throwable caught) {
                    afterAction("Ошибка настройки интерфейса таблицы \"" + getConfig().getTablename() + "\"", caught);
                }

                @Override
                public void onSuccess(String result) {
                    ok = ServerResponse.checkValue(result);
                    if (ok) {
                        showForm();
                    } else {
                        afterAction(null, null);
                    }
                }
            });
        } else {
            // Every other action opens the form with no server step first.
            showForm();
        }
    }

    /**
     * Opens the dialog when there is a child form, or for a link whose visible value is window.
     * Anything else skips the dialog and goes straight to doLoadFiles with ok already true.
     */
    public void showForm() {
        if (widgets.size() > 0 || (getActionNode().type.equals("link") && getActionNode().visible != null && getActionNode().visible.equalsIgnoreCase("window"))) {
            // ok false marks the dialog as waiting for OK, so its hide handler treats a close as a
            // cancel.
            ok = false;
            if (!widgets.isEmpty() && getConfig() != null && getConfig().getTablename() != null) {
                // The child's tables are refreshed for the config's table, in lower case, before
                // the dialog is shown.
                widgets.get(0).refreshTables(getConfig().getTablename().toLowerCase());
            }
            ((Dialog) asWidget()).show();
            ((Dialog) asWidget()).center();
            // A link window has no child form, so there is nothing to resize.
            if (widgets.isEmpty()) return;
            widgets.get(0).refreshTabs();
            // After the tabs are laid out, the child recalculates its height. The form shrinks to
            // that height only if it is under 80 percent of the window. For example, in a 700 px
            // window (limit 560) a 400 px child is applied and a 600 px child is not.
            widgets.get(0).calcHeight();
            int h = widgets.get(0).getHeight();
            if (h < 80 * Window.getClientHeight() / 100) {
                form.setHeight(h);
            }
        } else {
            // No OK press will happen here, so ok is set before continuing.
            ok = true;
            doLoadFiles();
        }
    }

    /**
     * First upload pass, run after OK or straight from showForm. For actions that are not record
     * edits and have upload fields, it submits each filled field's own FormPanel and calls
     * doAction once loadFiles reaches cntFiles. Record edits, and forms without upload fields, go
     * to doAction at once; their files are sent later by doSaveFiles against the saved record.
     */
    private void doLoadFiles() {
        if (!getActionNode().type.equals("link")) {
            // Link actions never show the progress box.
            timerWait.schedule(1500);
        }

        if (cntFiles > 0 && !(getActionNode().code.equals("Insert") || getActionNode().code.equals("Copy") || getActionNode().code.equalsIgnoreCase("Update") || fileLoadInsert)) {
            // Counting for this pass starts from zero.
            loadFiles = 0;
        } else {
            doAction();
            return;
        }

        for (IsField<?> f : form.getFields()) {
            if (f instanceof FileUploadField) {
                // A field with a chosen file is submitted, and a field without one counts as done
                // at once. For example, with two fields and one left empty, the empty one makes
                // loadFiles 1, and the finished submit makes it 2 and runs doAction.
                if (((FileUploadField) f).getValue() != null && !((FileUploadField) f).getValue().trim().isEmpty()) {
                    // Each upload field is expected two levels inside a VerticalLayoutContainer
                    // whose parent is the FormPanel to submit. Its hidden ID, TABLE and CODE
                    // fields are looked up in that container by item id.
                    VerticalLayoutContainer vlc = (VerticalLayoutContainer) ((FileUploadField) f).getParent().getParent();
                    final FormPanel panel = (FormPanel) vlc.getParent();
                    // Each submit gets its own handler, which is removed when it fires, so a
                    // repeated submit counts once.
                    final HandlerRegistration[] submitted = new HandlerRegistration[1];
                    submitted[0] = panel.addSubmitCompleteHandler(new SubmitCompleteEvent.SubmitCompleteHandler() {
                        @Override
                        public void onSubmitComplete(SubmitCompleteEvent event) {
                            submitted[0].removeHandler();
                            loadFiles++;
                            if (loadFiles == cntFiles) {
                                doAction();
                            }
                        }
                    });
                    // A java uploadReports posts to the path named by its code. Every other upload
                    // posts to uploadFile with the target id and table filled in.
                    if (getActionNode().type.equals("java") && getActionNode().code.equals("uploadReports")) {
                        panel.setAction(getActionNode().code);
                    } else {
                        panel.setAction("uploadFile");
                        TextField fid = (TextField) vlc.getItemByItemId("ID");
                        TextField ftable = (TextField) vlc.getItemByItemId("TABLE");
                        if (fid != null && ftable != null) {
                            // A procedure keys the file by its cid with an empty table; other
                            // types key it by record id and table name.
                            if (getActionNode().type.equals("procedure")) {
                                fid.setValue(getConfig().getCid());
                                ftable.setValue("");
                            } else {
                                fid.setValue(getConfig().getRecordId());
                                ftable.setValue(getConfig().getTablename());
                            }
                        }
                        // File link uploads into a table other than filelinks also set CODE to
                        // FILELINKSID, when that field exists.
                        if ((getActionNode().code.equals("uploadFilelinks") || getActionNode().code.equals("addFilelinks")) && !getConfig().getTablename().equalsIgnoreCase("filelinks")) {
                            TextField fcode = (TextField) vlc.getItemByItemId("CODE");
                            if (fcode != null) {
                                fcode.setValue("FILELINKSID");
                            }
                        }
                    }
                    // The submit runs asynchronously; the handler above counts it when the
                    // response comes back.
                    panel.submit();
                } else {
                    loadFiles++;
                    if (loadFiles == cntFiles) {
                        doAction();
                    }
                }
            }
        }
    }

    /**
     * Main step after the first upload pass. It fills data from the form, then dispatches on the
     * type and, for java, on the code. Each branch reaches afterAction directly, through a server
     * callback, through gridUpdate, or through a confirmation box.
     */
    private void doAction() {
        data.clear();
        if (widgets.size() > 0) {
            // getData() supplies the form's values, which the branches below add to.
            data.putAll(getData());
        }

        switch (getActionNode().type) {
            case "java":
                if (getActionNode().code.equals("Insert") || getActionNode().code.equals("Copy") || getActionNode().code.equalsIgnoreCase("Update") || fileLoadInsert) {
                    // With grid rows, the record was created in beforeAction, so it is saved as
                    // Update under the grid's record id with cid 0.
                    if (getGridCount() > 0) {
                        data.put("id", getGrid().getConfig().getRecordId());
                        data.put("cid", "0");
                        srv.doAction("Update", getConfig().getTablename(), data, getActionNode().unit, new AsyncCallback<String>() {
                            @Override
                            public void onFailure(Throwable caught) {
                                afterAction("Ошибка исправления записи (id=\"" + getGrid().getConfig().getRecordId() + "\" в таблице \"" + getConfig().getTablename() + "\"", caught);
                            }

                            @Override
                            public void onSuccess(String result) {
                                ok = ServerResponse.checkValue(result);
                                if (ok) {
                                    // Files are sent only after the record write succeeds, so they
                                    // attach to its id.
                                    doSaveFiles();
                                } else {
                                    afterAction(null, null);
                                }
                            }
                        });
                    } else {
                        // Without grid rows, the record does not exist yet, so the real Insert,
                        // Copy or Update is sent here. It carries the id from beforeAction, the
                        // hid, copyid$ for Copy, and the parent ids.
                        data.put("id", getConfig().getRecordId());
                        if (getGrid().getHid() != null) {
                            data.put("hid", getGrid().getHid());
                        }

                        if (getActionNode().code.equals("Copy")) {
                            data.put("copyid$", getConfig().getCopyId());
                        }

                        if (owner.getConfig() != null) {
                            for (AttributeNode node : owner.getConfig().getPid()) {
                                data.put(node.code.toLowerCase(), owner.getConfig(node.table.toLowerCase()).getRecordId());
                            }
                        }

                        String code = fileLoadInsert ? "Insert" : getActionNode().code;
                        srv.doAction(code, getConfig().getTablename(), data, getActionNode().unit, new AsyncCallback<String>() {
                            @Override
                            public void onFailure(Throwable caught) {
                                afterAction("Ошибка исправления записи (id=\"" + getConfig().getRecordId() + "\" в таблице \"" + getConfig().getTablename() + "\"", caught);
                            }

                            @Override
                            public void onSuccess(String result) {
                                ok = ServerResponse.checkValue(result);
                                if (ok) {
                                    // The returned id becomes the grid's record id, which
                                    // gridUpdate later reloads.
                                    getGrid().setRecordId(result);
                                    doSaveFiles();
                                } else {
                                    afterAction(null, null);
                                }
                            }
                        });
                    }
                } else if (getActionNode().code.equals("View")) {
                    // View writes nothing and completes with whatever ok holds.
                    afterAction(null, null);
                } else if (getActionNode().code.equals("Delete")) {
                    // Delete asks for confirmation first. On yes, the grid's selection ids from
                    // getSelectListId() are sent in a single Delete call, and gridUpdate removes
                    // the rows on success.
                    ConfirmMessageBox confirmBox = new ConfirmMessageBox(
                            SafeHtmlUtils.fromTrustedString("<table><tbody><tr><td width='20'><img src='media/delRecord.png' height='16'></td><td style='vertical-align:middle;'>Подтвердить удаление</td></tr></tbody></table>").asString(),
                            SafeHtmlUtils.fromTrustedString("Удалить запись/записи?").asString());
                    confirmBox.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {

                        @Override
                        public void onDialogHide(DialogHideEvent event) {
                            if (event.getHideButton() == Dialog.PredefinedButton.YES) {
                                data.put("id", getGrid().getConfig().getSelectListId());
                                srv.doAction("Delete", getConfig().getTablename(), data, getActionNode().unit, new AsyncCallback<String>() {
                                    @Override
                                    public void onFailure(Throwable caught) {
                                        afterAction("Ошибка удаления записи (id=\"" + getConfig().getRecordId() + "\" в таблице \"" + getConfig().getTablename() + "\"", caught);
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        ok = ServerResponse.checkValue(result);
                                        if (ok) {
                                            gridUpdate();
                                        } else {
                                            afterAction(null, null);
                                        }

                                    }
                                });
                            }
                        }
                    });
                    // The progress box is stopped so it does not cover the confirmation.
                    timerWait.cancel();
                    if (messageBox != null && messageBox.isVisible()) {
                        messageBox.hide();
                    }
                    confirmBox.show();
                    // afterAction runs at once, without waiting for the answer. A confirmed delete
                    // reaches afterAction again through gridUpdate.
                    afterAction(null, null);
                } else if (getActionNode().code.equals("InsertFolder") || getActionNode().code.equals("UpdateFolder") || getActionNode().code.equals("DeleteFolder")) {
                    // The first six characters give the server action. For example, InsertFolder
                    // gives Insert, UpdateFolder gives Update and DeleteFolder gives Delete.
                    String act = getActionNode().code.substring(0, 6);
                    if (act.equals("Delete")) {
                        // The prompt names the folder selected in the folder tree; answering no
                        // ends with afterAction.
                        String name = getGrid().getTreeFolderView().getTree().getSelectionModel().getSelectedItem().getName();
                        ConfirmMessageBox confirmBox = new ConfirmMessageBox("Сообщение", "Удалить каталог \"" + name + "\"?");
                        confirmBox.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {

                            @Override
                            public void onDialogHide(DialogHideEvent event) {
                                if (event.getHideButton() == Dialog.PredefinedButton.YES) {
                                    treeUpdate(act, "folders");
                                } else {
                                    afterAction(null, null);
                                }
                            }
                        });
                        timerWait.cancel();
                        if (messageBox != null && messageBox.isVisible()) {
                            messageBox.hide();
                        }
                        confirmBox.show();
                    } else {
                        // Insert and Update need no prompt and go straight to treeUpdate on the
                        // folders table.
                        treeUpdate(act, "folders");
                    }
                } else if (getActionNode().code.equals("InsertCondition") || getActionNode().code.equals("UpdateCondition") || getActionNode().code.equals("DeleteCondition")) {
                    // Same split as for folders, applied to the conditions tree and table.
                    String act = getActionNode().code.substring(0, 6);
                    if (act.equals("Delete")) {
                        String name = getGrid().getTreeCondView().getTree().getSelectionModel().getSelectedItem().getName();
                        ConfirmMessageBox confirmBox = new ConfirmMessageBox("Сообщение", "Удалить отбор \"" + name + "\"?");
                        confirmBox.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {

                            @Override
                            public void onDialogHide(DialogHideEvent event) {
                                if (event.getHideButton() == Dialog.PredefinedButton.YES) {
                                    treeUpdate(act, "conditions");
                                } else {
                                    afterAction(null, null);
                                }
                            }
                        });
                        timerWait.cancel();
                        if (messageBox != null && messageBox.isVisible()) {
                            messageBox.hide();
                        }
                        confirmBox.show();
                    } else {
                        treeUpdate(act, "conditions");
                    }
                } else if (getActionNode().code.equals("SaveCondition")) {
                    // The selected condition's id and name are read before the prompt, so that
                    // selection decides which condition gets saved.
                    final String id = getGrid().getTreeCondView().getTree().getSelectionModel().getSelectedItem().getId();
                    final String name = getGrid().getTreeCondView().getTree().getSelectionModel().getSelectedItem().getName();
                    ConfirmMessageBox confirmBox = new ConfirmMessageBox("Сообщение", "Сохранить новые условия отбора для \"" + name + "\"?");
                    confirmBox.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {

                        @Override
                        public void onDialogHide(DialogHideEvent event) {
                            if (event.getHideButton() == Dialog.PredefinedButton.YES) {
                                // The filters from the grid's last load are turned into JSON
                                // objects joined by commas. The leading comma is cut off, and no
                                // filters at all stores null. For example, two filters give
                                // {…},{…}.
                                String sfilters = "";
                                for (FilterConfig f : ((FilterPagingLoadConfig) (getGrid().getFilters().getLoader().getLastLoadConfig())).getFilters()) {
                                    // Only the value goes through JsonUtils.escapeValue, which
                                    // quotes it; field, type and comparison are inserted as they
                                    // are.
                                    sfilters += ",{\"field\":\"" + f.getField() + "\",\"type\":\"" + f.getType() + "\",\"comparison\":\"" + f.getComparison() + "\",\"value\":" + JsonUtils.escapeValue(String.valueOf(f.getValue())) + "}";
                                }
                                if (!sfilters.isEmpty()) {
                                    sfilters = sfilters.substring(1);
                                } else {
                                    sfilters = null;
                                }
                                data.clear();
                                data.put("id", id);
                                data.put("data", sfilters);
                                // Conditions are updated with no unit, and the result only sets ok
                                // before completion.
                                srv.doAction("Update", "conditions", data, null, new AsyncCallback<String>() {

                                    @Override
                                    public void onFailure(Throwable caught) {
                                        afterAction("Ошибка перемещения в каталог", caught);
                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        ok = ServerResponse.checkValue(result);
                                        afterAction(null, null);
                                    }
                                });
                            } else {
                                afterAction(null, null);
                            }
                        }
                    });
                    timerWait.cancel();
                    if (messageBox != null && messageBox.isVisible()) {
                        messageBox.hide();
                    }
                    confirmBox.show();
                } else if (getActionNode().code.equals("MoveFolder")) {
                    // MoveFolder sends the node's params in place of the form data, as an Update
                    // on the grid's table.
                    data.clear();
                    data.putAll(getActionNode().params);
                    srv.doAction("Update", getGrid().getConfig().getTablename(), data, getActionNode().unit, new AsyncCallback<String>() {

                        @Override
                        public void onFailure(Throwable caught) {
                            afterAction("Ошибка перемещения в каталог", caught);
                        }

                        @Override
                        public void onSuccess(String result) {
                            ok = ServerResponse.checkValue(result);
                            afterAction(null, null);
                        }
                    });
                } else if (getActionNode().code.equals("Select")) {
                    // Select writes the picked record back to the attribute that opened the
                    // picker. It always ends by resetting the attribute's ready flag and
                    // refreshing it.
                    if (owner instanceof AttributeView) {
                        String table = ((AttributeView) owner).getAttributeNode().table.toLowerCase();
                        String array = ((AttributeView) owner).getAttributeNode().array;
                        // The picker's current record id for the attribute's table. null means
                        // nothing was picked, so no value is written.
                        String id = table != null && widgets.size() > 0 ? widgets.get(0).getConfig(table).getRecordId() : null;
                        if (id != null) {
                            // An array attribute passes the whole selection list to the enclosing
                            // ArrayGroupView, found by walking up the owners. A plain attribute
                            // takes the list item whose code equals the id.
                            if (array != null && array.equalsIgnoreCase("true")) {
                                NodeView nodeview = owner.owner;
                                while (nodeview != null && !(nodeview instanceof ArrayGroupView)) {
                                    nodeview = nodeview.owner;
                                }
                                if (array != null) {
                                    ((ArrayGroupView) nodeview).setValues((AttributeView) owner, widgets.get(0).getConfig(table).getSelectList());
                                }
                            } else {
                                // If several items share the code, the last match is the one set.
                                for (Node item : widgets.get(0).getConfig(table).getSelectList()) {
                                    if (id.equals(item.code)) {
                                        ((AttributeView) owner).setValue(item);
                                    }
                                }
                            }
                            ((AttributeView) owner).refreshAttributesOnForm();
                        }
                        ((AttributeView) owner).setReady(false);

                        ((AttributeView) owner).setActive((AttributeView) owner);
                        ((AttributeView) owner).refresh();
                    }
                    afterAction(null, null);
                } else if (getActionNode().code.equals("uploadReports")) {
                    afterAction(null, null);
                } else if (getActionNode().code.equals("uploadFilelinks") || getActionNode().code.equals("uploadNewFilelinks")) {
                    // After file link uploads, only the grid is reloaded.
                    gridUpdate();
                } else if (getActionNode().code.equals("loadFilelinks")) {
                    // The action completes first, then the page goes to the loadFile servlet. For
                    // example, id 7 in table docs gives the base URL followed by
                    // loadFile?id=7&table=docs.
                    String id = getGrid().getConfig().getRecordId();
                    afterAction(null, null);
                    if (id != null && !id.trim().isEmpty()) {
                        Window.Location.assign(GWT.getHostPageBaseURL() + "loadFile?id=" + id + "&table=" + getConfig().getTablename());
                    }
                } else if (getActionNode().code.equals("LoadFileFromFilebuffer")) {
                    // The file buffer is addressed by the action's cid rather than by a record id.
                    String id = getConfig().getCid();
                    afterAction(null, null);
                    if (id != null && !id.trim().isEmpty()) {
                        Window.Location.assign(GWT.getHostPageBaseURL() + "loadFile?id=" + id + "&table=filebuffer");
                    }
                } else if (getActionNode().code.equals("FilelinksToFilebuffer")) {
                    // Sends a GET to fileToFilebuffer for the selected record. Any response counts
                    // as success, and only a transport error sets ok to false.
                    String id = getGrid().getConfig().getRecordId();
                    if (id != null && !id.trim().isEmpty()) {
                        String url = GWT.getHostPageBaseURL() + "fileToFilebuffer?id=" + id + "&table=" + getConfig().getTablename();

                        // Send request to server and catch any errors.
                        RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, url);
                        builder.setCallback(new RequestCallback() {
                            @Override
                            public void onResponseReceived(Request request, Response response) {
                                ok = true;
                                afterAction(null, null);
                            }

                            @Override
                            public void onError(Request request, Throwable exception) {
                                ok = false;
                                afterAction(null, null);
                            }
                        });

                        try {
                            builder.send();
                        } catch (RequestException ex) {
                            Logger.getLogger(ActionView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        afterAction(null, null);
                    }
                } else {
                    // An unknown java code ends with an error alert.
                    afterAction("Код java действия \"" + getActionNode().code + "\" не определен.", null);
                }
                break;
            // procedure and report share one request. When there is a grid, it carries the record
            // id, selection ids, hid, parent ids, folder and table. The cid is always sent as
            // ident.
            case "procedure":
            case "report":
                if (getGrid() != null) {
                    data.put("id", getGrid().getConfig().getRecordId());
                    data.put("idlist", getGrid().getConfig().getSelectListId());
                    data.put("hid", getGrid().getHid());
                    for (AttributeNode node : owner.getConfig().getPid()) {
                        // Parent ids come from the grid's config and are keyed by the lower-case
                        // attribute code.
                        data.put(node.code.toLowerCase(), getGrid().getConfig().getParentId(node.table.toLowerCase()));
                    }
                    data.put("folder", getGrid().getConfig().getFolderId());
                    data.put("tablename", getGrid().getConfig().getTablename());
                }
                data.put("ident", getConfig().getCid());
                if (getActionNode().type.equals("report")) {
                    data.put("clear", "false");
                }

                // Without a procedure name, nothing is called and the action just completes.
                if (getActionNode().procedure != null && !getActionNode().procedure.trim().isEmpty()) {
                    srv.doAction("procedure", getActionNode().procedure.toLowerCase(), data, getActionNode().unit, new AsyncCallback<String>() {
                        @Override
                        public void onFailure(Throwable caught) {
                            afterAction("Ошибка при вызове процедуры \"" + getActionNode().procedure + "\".", caught);
                        }

                        @Override
                        public void onSuccess(String result) {
                            ok = ServerResponse.checkValue(result);
                            // For a procedure, an empty result reloads the grid. A non-empty
                            // result closes the dialog and is passed to
                            // ServerResponse.showMessage. A report, or a failed check, goes
                            // straight to afterAction.
                            if (ok && getActionNode().type.equals("procedure")) {
                                if (result == null || result.trim().isEmpty()) {
                                    gridUpdate();
                                } else {
                                    timerWait.cancel();
                                    if (window != null && window.isVisible()) {
                                        window.hide();
                                    }
                                    ServerResponse.showMessage(getActionView(), result);
                                }
                            } else {
                                afterAction(null, null);
                            }
                        }
                    });
                } else {
                    afterAction(null, null);
                }
                break;
            // A link completes first, then follows its href. visible set to new opens it through
            // getURL, and anything else replaces the current page.
            case "link":
                afterAction(null, null);
                if (getActionNode().href != null && !getActionNode().href.trim().isEmpty()) {
                    String url = getActionNode().href.contains("http") ? getActionNode().href : GWT.getHostPageBaseURL() + getActionNode().href;
                    if (getActionNode().visible != null && getActionNode().visible.equalsIgnoreCase("new")) {
                        getURL(url);
                    } else {
                        Window.Location.assign(url);
                    }
                }
                break;
            // Any other type shows an error alert.
            default:
                afterAction("Тип действия \"" + getActionNode().type + "\" не определен.", null);
                break;
        }
    }

    /**
     * Second upload pass, reached only from doAction's java record-editing save. With upload
     * fields, it submits each filled field against the saved record id and calls gridUpdate once
     * all fields are counted. Otherwise it calls gridUpdate at once. Its condition is the opposite
     * of doLoadFiles', so each field is uploaded in only one of the two passes.
     */
    private void doSaveFiles() {
        if (cntFiles > 0 && (getActionNode().code.equals("Insert") || getActionNode().code.equals("Copy")
                || getActionNode().code.equalsIgnoreCase("Update") || fileLoadInsert)) {
            loadFiles = 0;
        } else {
            gridUpdate();
            return;
        }

        for (IsField<?> f : form.getFields()) {
            if (f instanceof FileUploadField) {
                if (((FileUploadField) f).getValue() != null && !((FileUploadField) f).getValue().trim().isEmpty()) {
                    VerticalLayoutContainer vlc = (VerticalLayoutContainer) ((FileUploadField) f).getParent().getParent();
                    final FormPanel panel = (FormPanel) vlc.getParent();
                    // Each submit gets its own handler, which is removed when it fires, so a
                    // repeated submit counts once.
                    final HandlerRegistration[] submitted = new HandlerRegistration[1];
                    submitted[0] = panel.addSubmitCompleteHandler(new SubmitCompleteEvent.SubmitCompleteHandler() {
                        @Override
                        public void onSubmitComplete(SubmitCompleteEvent event) {
                            submitted[0].removeHandler();
                            loadFiles++;
                            if (loadFiles == cntFiles) {
                                gridUpdate();
                            }
                        }
                    });
                    // Always posts to uploadFile; the uploadReports path exists only in the first
                    // pass.
                    panel.setAction("uploadFile");
                    TextField fid = (TextField) vlc.getItemByItemId("ID");
                    TextField ftable = (TextField) vlc.getItemByItemId("TABLE");
                    if (fid != null && ftable != null) {
                        if (getActionNode().type.equals("procedure")) {
                            fid.setValue(getConfig().getCid());
                            ftable.setValue("");
                        } else {
                            fid.setValue(getConfig().getRecordId());
                            ftable.setValue(getConfig().getTablename());
                        }
                    }
                    if ((getActionNode().code.equals("uploadFilelinks") || getActionNode().code.equals("addFilelinks")) && !getConfig().getTablename().equalsIgnoreCase("filelinks")) {
                        TextField fcode = (TextField) vlc.getItemByItemId("CODE");
                        if (fcode != null) {
                            fcode.setValue("FILELINKSID");
                        }
                    }
                    panel.submit();
                } else {
                    loadFiles++;
                    if (loadFiles == cntFiles) {
                        gridUpdate();
                    }
                }
            }
        }
    }

    /**
     * Ends the action paths. It stops the progress box and shows an alert for a real error. On
     * success it closes the dialog, re-enables an enclosing Select and fires status 0, and
     * otherwise status 1. In every case it restores the grid context menu.
     */
    protected void afterAction(String sErrorText, Throwable caught) {
        timerWait.cancel();
        if (messageBox != null && messageBox.isVisible()) {
            messageBox.hide();
        }
        // The cancel marker text from the hide handler counts as no error, so no alert is shown
        // and the not-ok branch below fires status 1. After a real error the dialog stays open
        // with ok reset to false, so OK and Cancel work again, and no CompletedEvent is fired. An
        // error before the dialog is shown ends the action with status 1.
        if (sErrorText != null && !sErrorText.trim().isEmpty() && !sErrorText.equals("Отмена")) {
            StringBuilder serr = new StringBuilder();
            serr.append(sErrorText);
            if (window != null && window.isVisible()) {
                ok = false;
            } else {
                if (actSelect != null) {
                    actSelect.enable();
                }
                fireEvent(new CompletedEvent(1));
            }
            // A new local alert box; it hides the field of the same name, which is the progress
            // box hidden above.
            AlertMessageBox messageBox = new AlertMessageBox("Сообщение об ошибке", serr.toString());
            messageBox.show();
        } else {
            // On success the dialog is hidden first, and its hide handler sees ok and does
            // nothing. Then status 0 lets a parent start the next chained child.
            if (ok) {
                if (window != null && window.isVisible()) {
                    window.hide();
                }
                if (actSelect != null) {
                    actSelect.enable();
                }
                fireEvent(new CompletedEvent(0));
                // After a successful p_system_load_config procedure, the user is offered a reload
                // of the host page.
                if (getActionNode().procedure != null && getActionNode().procedure.equalsIgnoreCase("p_system_load_config") && getActionNode().type.equals("procedure")) {
                    ConfirmMessageBox confirmBox = new ConfirmMessageBox("Сообщение", "Для принятия изменений требуется перезайти в систему. Выполнить?");
                    confirmBox.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
                        @Override
                        public void onDialogHide(DialogHideEvent event) {
                            if (event.getHideButton() == Dialog.PredefinedButton.YES) {
                                Window.Location.assign(GWT.getHostPageBaseURL());
                            }
                        }
                    });
                    confirmBox.show();
                }
            } else {
                if (actSelect != null) {
                    actSelect.enable();
                }
                fireEvent(new CompletedEvent(1));
            }
        }
        // Puts back the grid menu that beforeAction removed, on success and on error alike.
        if (getGrid() != null) {
            getGrid().getGrid().setContextMenu(getGrid().getGridmenu());
        }
    }

    /**
     * Brings the grid and the folder tree in line with the server, then calls afterAction. Delete
     * removes the selected rows locally and ConfigTables rebuilds the grid. Procedures and every
     * other action reload rows through p_system_get_data_table and update them in the store or
     * insert them.
     */
    public void gridUpdate() {
        if (getActionNode().code.equals("Delete")) {
            BaseTree tree = getGrid().getTreeFolderView();
            int row = 0;
            // Removes each selected row from the store, and its node from the folder tree when
            // that tree shows this table. row ends as the index of the last removed row.
            for (Map<String, String> item : getGrid().getGrid().getSelectionModel().getSelectedItems()) {
                row = getGrid().getGrid().getStore().indexOf(item);
                getGrid().getGrid().getStore().remove(row);
                if (tree.getTabletree().equals(getConfig().getTablename())) {
                    // The tree node to remove is matched by a TreeNodeDto built from the row's id,
                    // hid and tree attribute.
                    TreeNodeDto model = new TreeNodeDto(item.get("id"), item.get("hid"), item.get(tree.getAttrtree()), getConfig().getTablename(), false);
                    tree.getTree().getStore().remove(model);
                }
            }
            int cnt = getGrid().getGrid().getStore().size();
            // Selects the row now at the last removed position, otherwise the new last row,
            // otherwise refreshes the empty grid. For example, removing row 4 of 5 leaves 4 rows,
            // so row 3 is selected.
            if (row < cnt) {
                getGrid().getGrid().getSelectionModel().select(row, false);
            } else {
                if (cnt > 0) {
                    getGrid().getGrid().getSelectionModel().select(cnt - 1, false);
                } else {
                    getGrid().refresh();
                }
            }
            afterAction(null, null);
        } else if (getActionNode().code.equals("ConfigTables")) {
            getGrid().createGrid();
            afterAction(null, null);
        } else if (getActionNode().type.equals("procedure")) {
            // A procedure with a table reloads every selected record. The selection id text goes
            // into scond_like unquoted, while the other path quotes its single id inside an array.
            if (getConfig().getTablename() != null && !getConfig().getTablename().isEmpty()) {
                // A local map, separate from the data field used by the other calls.
                HashMap<String, String> data = new HashMap<>();
                data.put("stablename", getConfig().getTablename());
                data.put("nunit", getGrid().getTableNode().unit);
                data.put("svisible", "grid");
                if (getGrid().getConfig().getSelectListId() != null && !getGrid().getConfig().getSelectListId().trim().isEmpty()) {
                    data.put("scond_like", "{\"id\":" + getGrid().getConfig().getSelectListId() + "}");
                }
                srv.doActionMap("procedure", "p_system_get_data_table", data, null, new AsyncCallback<List<HashMap<String, String>>>() {
                    @Override
                    public void onFailure(Throwable caught) {
                        afterAction(null, null);
                        // The action completes first, then a RuntimeException wrapping the cause
                        // is thrown from the callback.
                        throw new RuntimeException(caught);
                    }

                    @Override
                    public void onSuccess(List<HashMap<String, String>> result) {
                        // No rows back means a full grid refresh. Otherwise each row replaces the
                        // store entry with the same key, and the matching tree node is updated
                        // when it is present.
                        if (result.size() == 0) {
                            getGrid().refresh();
                        } else {
                            for (HashMap<String, String> rec : result) {
                                getGrid().getGrid().getStore().update(rec);
                                getGrid().setStatusCheck(result.get(0));
                                getGrid().setRecordInfo(rec.get("record_info"));
                                getGrid().setRecordId(null);
                                getGrid().setRecordId(result.get(0).get("id"));
                                BaseTree tree = getGrid().getTreeFolderView();
                                if (tree.getTabletree().equals(getConfig().getTablename())) {
                                    TreeNodeDto model = new TreeNodeDto(rec.get("id"), rec.get("hid"), rec.get(tree.getAttrtree()), getConfig().getTablename(), false);
                                    if (tree.getTree().getStore().findModelWithKey(rec.get("id")) != null) {
                                        tree.getTree().getStore().update(model);
                                    }
                                }
                            }
                        }
                        // The grid's record id is cleared and set again to the same value, so
                        // setRecordId runs for it once more.
                        String recordId = getGrid().getConfig().getRecordId();
                        getGrid().setRecordId(null);
                        getGrid().setRecordId(recordId);
                        afterAction(null, null);
                    }
                });
            } else {
                afterAction(null, null);
            }
        } else {
            HashMap<String, String> data = new HashMap<>();
            data.put("stablename", getConfig().getTablename());
            data.put("nunit", getGrid().getTableNode().unit);
            data.put("svisible", "grid");
            // Limits the query to the grid's record id. For example, id 15 gives scond_like
            // {"id":["15"]}.
            if (getGrid().getConfig().getRecordId() != null && !getGrid().getConfig().getRecordId().trim().isEmpty()) {
                data.put("scond_like", "{\"id\":[\"" + getGrid().getConfig().getRecordId() + "\"]}");
            }
            srv.doActionMap("procedure", "p_system_get_data_table", data, null, new AsyncCallback<List<HashMap<String, String>>>() {
                @Override
                public void onFailure(Throwable caught) {
                    afterAction(null, null);
                    throw new RuntimeException(caught);
                }

                @Override
                public void onSuccess(List<HashMap<String, String>> result) {
                    if (result.size() == 0) {
                        getGrid().refresh();
                    } else {
                        // A row already in the store was edited and is updated in place. A row not
                        // found is new and is added just below the selected row, or at the end.
                        if (getGrid().getGrid().getStore().findModelWithKey(result.get(0).get("id")) != null) {
                            getGrid().getGrid().getStore().update(result.get(0));
                            getGrid().setStatusCheck(result.get(0));
                            getGrid().setRecordInfo(result.get(0).get("record_info"));
                            getGrid().setRecordId(null);
                            getGrid().setRecordId(result.get(0).get("id"));
                            BaseTree tree = getGrid().getTreeFolderView();
                            if (tree.getTabletree().equals(getConfig().getTablename())) {
                                TreeNodeDto model = new TreeNodeDto(result.get(0).get("id"), result.get(0).get("hid"), result.get(0).get(tree.getAttrtree()), getConfig().getTablename(), false);
                                if (tree.getTree().getStore().findModelWithKey(result.get(0).get("id")) != null) {
                                    tree.getTree().getStore().update(model);
                                }
                            }
                        } else {
                            // pos is -1 when nothing is selected, and then the row is appended.
                            int pos = getGrid().getGrid().getStore().indexOf(getGrid().getGrid().getSelectionModel().getSelectedItem());
                            if (pos >= 0) {
                                getGrid().getGrid().getStore().add(pos + 1, result.get(0));
                            } else {
                                getGrid().getGrid().getStore().add(result.get(0));
                            }
                            int row = getGrid().getGrid().getStore().indexOf(result.get(0));
                            getGrid().getGrid().getSelectionModel().select(row, false);
                            // Scrolls to ten rows past the new one, capped at the last row. For
                            // example, row 5 of 12 scrolls to 11 and row 5 of 50 to 15.
                            int size = getGrid().getGrid().getStore().size();
                            if (row + 10 < size) {
                                row += 10;
                            } else {
                                row = size - 1;
                            }
                            getGrid().getGrid().getView().getRow(row).scrollIntoView();

                            String recordId = getGrid().getConfig().getRecordId();
                            getGrid().setRecordId(null);
                            getGrid().setRecordId(recordId);

                            BaseTree tree = getGrid().getTreeFolderView();
                            if (tree.getTabletree().equals(getConfig().getTablename())) {
                                TreeNodeDto model = new TreeNodeDto(result.get(0).get("id"), result.get(0).get("hid"), result.get(0).get(tree.getAttrtree()), getConfig().getTablename(), false);
                                // The new record is added under the selected folder, which is
                                // marked as having children and then expanded.
                                TreeNodeDto parent = tree.getTree().getSelectionModel().getSelectedItem();
                                tree.getTree().getStore().add(parent, model);
                                if (!parent.isHasChildren()) {
                                    parent.setHasChildren(true);
                                }
                                tree.getTree().setExpanded(parent, true);
                            }
                        }
                    }
                    afterAction(null, null);
                }
            });
        }
    }

    /**
     * Sends a folder or condition change to the server and mirrors it in the tree. The selected
     * node supplies the id for Update and Delete, or the parent hid for Insert. The name comes
     * from the node's params.
     */
    private void treeUpdate(String act, String tablename) {
        Tree<TreeNodeDto, String> tree;
        if (tablename.equalsIgnoreCase("conditions")) {
            tree = getGrid().getTreeCondView().getTree();
        } else {
            tree = getGrid().getTreeFolderView().getTree();
        }
        data.clear();
        String id = tree.getSelectionModel().getSelectedItem().getId();
        if (!act.equals("Insert")) {
            data.put("id", id);
        } else if (id != null && !id.equals("0")) {
            data.put("hid", id);
        }
        data.put("tablename", getGrid().getConfig().getTablename());
        data.put("name", getActionNode().params.get("name"));
        srv.doAction(act, tablename, data, getActionNode().unit, new AsyncCallback<String>() {

            @Override
            public void onFailure(Throwable caught) {
                if (tablename.equalsIgnoreCase("conditions")) {
                    afterAction("Ошибка действия с отбором", caught);
                } else {
                    afterAction("Ошибка действия с каталогом", caught);
                }
            }

            @Override
            public void onSuccess(String result) {
                ok = ServerResponse.checkValue(result);
                if (ok) {
                    if (act.equals("Insert") || fileLoadInsert) {
                        TreeNodeDto parent = tree.getSelectionModel().getSelectedItem();
                        // The new node takes the returned id, the hid that was sent, and the
                        // parent's table name.
                        TreeNodeDto node = new TreeNodeDto(result, data.get("hid"), data.get("name"), parent.getTablename(), false);
                        tree.getStore().add(parent, node);
                        if (!parent.isHasChildren()) {
                            parent.setHasChildren(true);
                        }
                        tree.setExpanded(parent, true);
                    } else if (act.equals("Update")) {
                        TreeNodeDto node = tree.getSelectionModel().getSelectedItem();
                        node.setName(data.get("name"));
                        tree.getStore().update(node);
                    } else if (act.equals("Delete")) {
                        TreeNodeDto node = tree.getSelectionModel().getSelectedItem();
                        // The selection moves to the previous node before removal, so a node stays
                        // selected.
                        tree.getSelectionModel().selectPrevious();
                        tree.getStore().remove(node);
                    }
                }
                afterAction(null, null);
            }
        });
    }

    /**
     * Sends events only through the private manager, so only handlers added with
     * addCompletedEventHandler receive them.
     */
    @Override
    public void fireEvent(GwtEvent<?> event) {
        handlerManager.fireEvent(event);
    }

    /**
     * Used by a parent's execute to chain its children; the returned registration can remove the
     * handler.
     */
    public HandlerRegistration addCompletedEventHandler(CompletedEventHandler eventHandler) {
        return handlerManager.addHandler(CompletedEvent.TYPE, eventHandler);
    }

    /**
     * Lets anonymous callbacks pass this view where "this" would mean the callback.
     */
    public ActionView getActionView() {
        return this;
    }

    public ActionNode getActionNode() {
        return (ActionNode) getNode();
    }

    /**
     * A grid exists only when the owner is an ActionGridView, whose own owner is the GridView. For
     * any other owner this returns null.
     */
    public GridView getGrid() {
        return owner instanceof ActionGridView ? (GridView) ((ActionGridView) owner).owner : null;
    }

    /**
     * Does nothing before the dialog is built.
     */
    public void disable() {
        if (window != null) {
            window.getButton(Dialog.PredefinedButton.OK).disable();
        }
    }

    public void enable() {
        if (window != null) {
            window.getButton(Dialog.PredefinedButton.OK).enable();
        }
    }

    /**
     * JSNI method: opens url in a new browsing context under the _blank target, then blurs and
     * refocuses it, and returns the window object.
     */
    public static native String getURL(String url) /*-{
        var w = $wnd.open(url, '_blank');
        w.blur();
        w.focus();
        return w;
    }-*/;
}
