/*
 * Authenticates users through UserRepository, which is given to the superclass for the generic
 * operations and kept in a field for the username-and-password lookup.
 */
package ru.lormeza.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.lormeza.model.User;
import ru.lormeza.repositories.UserRepository;

@Service
@Transactional
public class AuthServiceImpl extends AbstractServiceImpl<User, Long> implements AuthService {

    protected final UserRepository repository;
    
    @Autowired
    public AuthServiceImpl(UserRepository repository) {
        super(repository);
        this.repository = repository;
    }
    
    @Override
    public boolean authenticate(String username, String password) {
        // True only when some user matches both values exactly as given.
        return repository.findByUsernameAndPassword(username, password).isPresent();
    }
    
}
