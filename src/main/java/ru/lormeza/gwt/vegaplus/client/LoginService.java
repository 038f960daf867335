/*
 * GWT RPC contract that checks a username and password; its servlet is bound to the relative path
 * login.
 */
package ru.lormeza.gwt.vegaplus.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("login")
public interface LoginService extends RemoteService {

    Boolean authenticate(String username, String password);
}
