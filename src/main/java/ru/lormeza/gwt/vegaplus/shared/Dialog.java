/*
 * Holds a header, a content widget and buttons, and asWidget builds a new GXT Window from them on
 * every call. The window has a fixed 430×170 size, a shadow and a body border, and its buttons are
 * centred in the order given.
 */
package ru.lormeza.gwt.vegaplus.shared;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.Window;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;

import java.util.stream.Stream;

/**
 *
 * Диалоговое окно
 *
 */
public class Dialog implements IsWidget {

    private final String header;
    private final Widget content;
    private final TextButton[] actions;

    public Dialog(String header, Widget content, TextButton... actions) {
        this.header = header;
        this.content = content;
        this.actions = actions;
    }

    @Override
    public Widget asWidget() {
        Window win = new Window();
        win.setCollapsible(false);
        win.setBlinkModal(true);
        // The header string goes in as unescaped HTML, so callers can pass markup such as an icon
        // table.
        win.setHeadingHtml(SafeHtmlUtils.fromTrustedString(header));
        win.add(content);
        win.setBodyBorder(true);
        win.setShadow(true);
        win.setButtonAlign(BoxLayoutContainer.BoxLayoutPack.CENTER);
        Stream.of(actions)
              .forEach(x -> win.addButton(x));
        win.setPixelSize(430, 170);
        win.forceLayout();
        return win;
    }

}
