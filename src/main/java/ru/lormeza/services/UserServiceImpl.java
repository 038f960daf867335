/*
 * Serves the User entity through the generic service base and also acts as the Spring Security
 * user lookup. loadUserByUsername finds the row by username and turns it into a UserDetails with
 * the single role USER. When no row matches, a UsernameNotFoundException is thrown, which form
 * login treats as a failed login.
 */
package ru.lormeza.services;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.lormeza.model.User;
import ru.lormeza.repositories.UserRepository;

/**
 * Пользователи для Spring Security: пароль сверяется в том виде, в каком хранится в users.
 */
@Service
@Transactional
public class UserServiceImpl extends AbstractServiceImpl<User, Long> implements UserService {

    /**
     * Kept with its own type so findByUsername can be called; the base field only has the generic
     * repository type.
     */
    protected final UserRepository repository;

    @Autowired
    public UserServiceImpl(UserRepository repository) {
        super(repository);
        this.repository = repository;
    }

    @Override
    public Optional<User> findByUsername(String username) {
        return repository.findByUsername(username);
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // An unknown name ends in WebSecurityConfig's failure handler, so the client receives
        // Login Error.
        User user = findByUsername(username).orElseThrow(() -> new UsernameNotFoundException(username));
        // The builder does not accept a null password, so a missing password becomes "". A
        // disabled user is refused at login. Every user gets only the role USER, so roles stored
        // in the database do not change Spring Security authorities here.
        return org.springframework.security.core.userdetails.User.withUsername(user.getUsername())
                .password(user.getPassword() != null ? user.getPassword() : "")
                .disabled(user.isDisabled())
                .roles("USER")
                .build();
    }
}
