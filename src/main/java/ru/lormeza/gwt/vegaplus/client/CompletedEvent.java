/*
 * GWT event carrying an integer status, dispatched to CompletedEventHandler through the shared
 * TYPE.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.event.shared.GwtEvent;

public class CompletedEvent extends GwtEvent<CompletedEventHandler>
{
    /**
     * This single instance keys every handler registration and fire of this event.
     */
    public static final Type<CompletedEventHandler> TYPE = new Type<CompletedEventHandler>();
    private final int status;

    public CompletedEvent(int status)
    {
        this.status = status;
    }

    @Override
    public Type<CompletedEventHandler> getAssociatedType()
    {
        return TYPE;
    }

    @Override
    protected void dispatch(CompletedEventHandler handler)
    {
        // Dispatch goes to CompletedEventHandler, not to the nested Handler below.
        handler.onCompleted(this);
    }

    public int getStatus()
    {
        return status;
    }
    
    public interface Handler
    {
        void onCompleted(CompletedEvent event);
    }
}
