/*
 * Builds the login screen once and caches it. The username and password fields and a hidden error
 * label sit in a form that POSTs to doLogin. That form is wrapped in a Dialog window, centred on a
 * silver background. When the response text contains "Login Error", the label and an Info popup
 * report the failure. Any other response sends the browser to index.html under the host page base
 * URL.
 */
package ru.lormeza.gwt.vegaplus.client.login;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.CenterLayoutContainer;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SubmitCompleteEvent;
import com.sencha.gxt.widget.core.client.form.FieldLabel;
import com.sencha.gxt.widget.core.client.form.FormPanel;
import com.sencha.gxt.widget.core.client.form.PasswordField;
import com.sencha.gxt.widget.core.client.form.TextField;
import com.sencha.gxt.widget.core.client.info.Info;

import ru.lormeza.gwt.vegaplus.shared.Dialog;

/**
 * Окно аутентификации пользователя
 *
 */
public class LoginForm implements IsWidget {
    /**
     * Built lazily by asWidget and non-null after the first call.
     */
    private CenterLayoutContainer container;

    @Override
    public Widget asWidget() {
        // Later calls return the same container, so field values are kept and no handlers or
        // buttons are added a second time.
        if (container != null) {
            return container;
        }
        final Label messages = new Label();
        messages.setStyleName("ui-widget ui-messages ui-messages-error");
        // Hidden until a failed submit; the clear button hides it again.
        messages.setVisible(false);

        final TextField username = new TextField();
        username.setId("username");
        // The field names become the POST parameter names sent with the form.
        username.setName("username");
        // An empty username is flagged as invalid by the field; the password field gets no such
        // check.
        username.setAllowBlank(false);
        username.focus();
        final PasswordField password = new PasswordField();
        password.setId("password");
        password.setName("password");
        VerticalLayoutContainer vlc = new VerticalLayoutContainer();
        vlc.add(messages);
        vlc.add(new FieldLabel(username, "Пользователь"), new VerticalLayoutContainer.VerticalLayoutData(1, -1, new Margins(20, 10, 0, 10)));
        vlc.add(new FieldLabel(password, "Пароль"), new VerticalLayoutContainer.VerticalLayoutData(1, -1, new Margins(5, 10, 0, 10)));

        BorderLayoutContainer panel = new BorderLayoutContainer();
        panel.add(vlc);
        final FormPanel form = new FormPanel();
        form.setMethod(FormPanel.Method.POST);
        // The relative action sends the POST to doLogin beside the host page.
        form.setAction("doLogin");
        form.setPixelSize(430, 150);

        TextButton clearButton = new TextButton("Очистить", e -> {
            username.clear();
            password.clear();
            messages.setVisible(false);
        });
        TextButton submitButton = new TextButton("Войти", e -> form.submit());
        // Runs when the POST response arrives. Success is decided only by the absence of the
        // "Login Error" marker in the result text.
        form.addSubmitCompleteHandler((SubmitCompleteEvent e) -> {
            if (e == null) {
                throw new IllegalStateException("Что-то пошло не так");
            }
            else if (e.getResults().contains("Login Error")) {
                String title = "Неверные учетные данные";
                String msg = "Имя пользователя или пароль неверны";
                messages.setText(msg);
                messages.setVisible(true);
                Info.display(title, msg);
            } else {
                // Navigates the whole page away, leaving this module and its cached form.
                Window.Location.assign(GWT.getHostPageBaseURL() + "index.html");
            }
        });
        form.setWidget(panel);
        form.forceLayout();
        container = new CenterLayoutContainer();
        container.getElement().getStyle().setBackgroundColor("silver");
        // The header markup is inserted as raw HTML by Dialog. The icon path is relative to the
        // host page.
        Dialog dialog = new Dialog(
                "<table><tbody>"
                    + "<tr>"
                    + "<td width='19'><img src='media/key.png' height='16'></td>"
                    + "<td style='vertical-align:middle;'>Логин</td>"
                    + "</tr>"
                    + "</tbody></table>",
                form, submitButton, clearButton);
        container.add(dialog.asWidget());
        return container;
    }
}
