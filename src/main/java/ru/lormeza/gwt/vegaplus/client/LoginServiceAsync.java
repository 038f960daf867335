/*
 * Asynchronous form of LoginService; the Boolean reply arrives through the callback.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface LoginServiceAsync {

    public void authenticate(String username, String password, AsyncCallback<Boolean> callback);
}
