package ru.lormeza.gwt.vegaplus.server;

import org.springframework.beans.factory.annotation.Autowired;

import ru.lormeza.gwt.vegaplus.client.LoginService;
import ru.lormeza.services.AuthService;

/**
 * The server-side implementation of the RPC service.
 */
public class LoginServiceImpl extends AutowiringRemoteServiceServlet
        implements LoginService {

    /**
     * Filled in by Spring autowiring. authenticate depends on it having been set.
     */
    @Autowired
    private AuthService auth;

    /**
     * Аутентификация пользователя
     *
     * @param username Имя пользователя
     * @param password Пароль
     * @return true - ОК, false - ошибка
     */
    @Override
    public Boolean authenticate(String username, String password) {
        // Returns whatever AuthService reports for these credentials.
        return auth.authenticate(username, password);
    }
}
