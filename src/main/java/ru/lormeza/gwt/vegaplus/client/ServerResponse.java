/*
 * Static helpers for server replies. checkValue turns error-prefixed strings into a single alert
 * at a time. showMessage shows result text in a modal dialog and refreshes the owner's grid once
 * it is closed.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.Window;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.box.AlertMessageBox;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.form.TextArea;

public final class ServerResponse {

	private ServerResponse() {
	}

	/**
	 * Shared by all calls; it is false while an error alert is open. During that time checkValue
	 * does not inspect data and returns true even for error strings.
	 */
	private static boolean alertClosed = true;

	public static Boolean checkValue(String data) {

		if (alertClosed && data != null && data.startsWith("Ошибка")) {
			// Drops the first eight characters, which are the six-letter prefix plus two more, so
			// an error string shorter than eight characters throws here.
			AlertMessageBox msg = new AlertMessageBox("Ошибка", data.substring(8));
			alertClosed = false;
			msg.show();
			msg.addHideHandler(new HideEvent.HideHandler() {
				@Override
				public void onHide(HideEvent event) {
					alertClosed = true;
				}
			});
			return false;
		}
		return true;
	}

	public static void showMessage(final ActionView owner, String data) {
		Dialog msg = new Dialog();
		msg.setHeadingText("Результат выполнения:");
		// The width is 40% of the browser window, for example 640 pixels in a 1600-pixel window;
		// the height is fixed at 200.
		msg.setPixelSize(40 * Window.getClientWidth() / 100, 200);
		msg.setResizable(true);
		msg.setHideOnButtonClick(true);
		msg.setPredefinedButtons(Dialog.PredefinedButton.OK);
		msg.setBodyStyleName("pad-text");
		msg.getBody().addClassName("pad-text");
		msg.setModal(true);
		TextArea text = new TextArea();
		text.setValue(data);
		msg.add(text);
		msg.addHideHandler(new HideEvent.HideHandler() {
			@Override
			public void onHide(HideEvent event) {
				// The grid is refreshed whenever the dialog closes, whichever way it is closed.
				owner.gridUpdate();
			}
		});
		msg.show();
	}
}
