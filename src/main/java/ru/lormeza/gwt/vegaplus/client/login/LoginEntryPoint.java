/*
 * Module entry point: on load it places the login form's widget in a browser-sized GXT Viewport
 * and attaches that to the page root.
 */
package ru.lormeza.gwt.vegaplus.client.login;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.widget.core.client.container.Viewport;

public class LoginEntryPoint implements EntryPoint {

    public void onModuleLoad() {
        Viewport viewport = new Viewport();
        LoginForm loginForm = new LoginForm();
        viewport.add(loginForm.asWidget());
        RootPanel.get().add(viewport);
    }
}
