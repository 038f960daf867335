/*
 * Starts the client by asking the server for all modules, then either opens the only module at
 * once or shows a dialog for choosing one. Both paths end the same way: the root panel's content
 * is replaced by a Viewport holding a ModuleView for the chosen ModuleNode. The cancel button
 * leaves through the doLogout address under the host page base URL.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.CenterLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.container.Viewport;
import com.sencha.gxt.widget.core.client.form.ComboBox;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.info.Info;

import java.util.Comparator;
import java.util.stream.Collectors;

import ru.lormeza.gwt.vegaplus.shared.Dialog;
import ru.lormeza.gwt.vegaplus.shared.ModuleNode;
import ru.lormeza.gwt.vegaplus.shared.ModuleRoot;

public class MainEntryPoint implements EntryPoint {

    @Override
    public void onModuleLoad() {
        final GWTServiceAsync srv = GWT.create(GWTService.class);
        srv.fetchAllModules(new AsyncCallback<ModuleRoot>() {
            @Override
            public void onFailure(Throwable caught) {
                // A failed module fetch becomes an unchecked exception that keeps the message and
                // cause; no screen is built.
                throw new RuntimeException(caught.getMessage(), caught);
            }

            @Override
            public void onSuccess(ModuleRoot result) {
                ListStore<ModuleNode> store = new ListStore<>(x -> x.name);
                // Module groups in result.wrapper are flattened into one list and sorted by
                // position. For example, groups holding positions 3 and 1, and position 2, give
                // the order 1, 2, 3.
                store.addAll(result.wrapper.stream().flatMap(x -> x.modules.stream()).sorted(Comparator.comparing(p -> 
                    p.position))
                    .collect(Collectors.toList()));
                // With exactly one module the chooser is skipped, and the root panel is cleared
                // first so the new viewport is its only content. With zero modules the chooser is
                // still shown, with an empty list.
                if (store.size() == 1) {
                    RootPanel.get().clear();
                    Viewport vp = new Viewport();
                    vp.add(new ModuleView(null, store.get(0)).asWidget());
                    RootPanel.get().add(vp);
                } else {
                    // The combo displays module names and rejects an empty choice, matching the
                    // name-based key of the store.
                    final ComboBox<ModuleNode> combo = new ComboBox<>(store, x -> x.name);
                    combo.setAllowBlank(false);
                    combo.setPixelSize(100, -1);
                    // Double-clicking the field clears the current choice and keeps focus on it.
                    combo.addDomHandler(new DoubleClickHandler() {
                        @Override
                        public void onDoubleClick(DoubleClickEvent event) {
                            combo.clear();
                            combo.focus();
                        }
                    }, DoubleClickEvent.getType());

                    CenterLayoutContainer container = new CenterLayoutContainer();
                    container.getElement().getStyle().setBackgroundColor("silver");

                    VerticalLayoutContainer vlc = new VerticalLayoutContainer();
                    vlc.add(new FieldLabel(combo, "Модуль"), new VerticalLayoutContainer.VerticalLayoutData(1, -1, new Margins(20, 10, 0, 10)));
                    // Cancel leaves the application by navigating the browser to doLogout.
                    TextButton clearButton = new TextButton("Отмена", e -> {
                        Window.Location.assign(com.google.gwt.core.client.GWT.getHostPageBaseURL() + "doLogout");
                    });
                    TextButton enterButton = new TextButton("OK", e -> {
                        // Without a selection, OK only shows a notice and the dialog stays open.
                        if (combo.getValue() == null) {
                            Info.display("Выберите модуль", "Выберите модуль из списка и нажмите «OK».");
                        } else {
                            RootPanel.get().clear();
                            Viewport vp = new Viewport();
                            vp.add(new ModuleView(null, combo.getValue()).asWidget());
                            RootPanel.get().add(vp);
                        }
                    });
                    // Only the OK button is placed in the layout; both buttons are also handed to
                    // Dialog.
                    vlc.add(enterButton);
                    BorderLayoutContainer panel = new BorderLayoutContainer();
                    panel.add(vlc);

                    // The title is HTML: an icon cell next to the caption text.
                    container.add(new Dialog(
                            "<table><tbody><tr><td width='20'>"
                            +
                            "<img src='media/main.png' height='16'>"
                            +
                            "</td><td style='vertical-align:middle;'>ВеГа-Плюс :  Выбор модуля</td></tr></tbody></table>",
                            panel, enterButton, clearButton).asWidget());

                    Viewport viewport = new Viewport();
                    viewport.add(container);
                    RootPanel.get().add(viewport);
                }
            }
        });
    }
}
