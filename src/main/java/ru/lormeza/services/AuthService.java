/*
 * Adds username-and-password checking to the generic User service contract.
 */
package ru.lormeza.services;

import ru.lormeza.model.User;

public interface AuthService extends AbstractService<User, Long> {        
    boolean authenticate(String username, String password);
}
