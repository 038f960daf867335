/*
 * Receives each fired CompletedEvent and reads its status through getStatus.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.event.shared.EventHandler;

public interface CompletedEventHandler extends EventHandler
{
    void onCompleted(CompletedEvent event);
}
