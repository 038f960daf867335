/*
 * GWT Constants interface with Russian defaults; GWT.create generates the lookup, one method per
 * text key.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.i18n.client.Constants;
import com.google.gwt.i18n.client.LocalizableResource;

@LocalizableResource.DefaultLocale("ru")
public interface Messages extends Constants {

    @DefaultStringValue("привет мир!")
    String hello();
    @DefaultStringValue("Пусто")
    String emptyText();
}
