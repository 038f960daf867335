/*
 * Combines the generic User service contract with Spring Security's UserDetailsService and adds
 * lookup by username.
 */
package ru.lormeza.services;

import java.util.Optional;

import org.springframework.security.core.userdetails.UserDetailsService;

import ru.lormeza.model.User;

public interface UserService extends AbstractService<User, Long>, UserDetailsService {
    Optional<User> findByUsername(String username);
}
