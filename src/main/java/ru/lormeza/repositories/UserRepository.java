/*
 * Spring Data repository for User keyed by Long, whose derived queries look users up by username,
 * or by username and password together, returning an empty Optional when nothing matches.
 */
package ru.lormeza.repositories;

import java.util.Optional;

import ru.lormeza.model.User;

public interface UserRepository extends AbstractRepository<User, Long> {

    Optional<User> findByUsername(String username);

    Optional<User> findByUsernameAndPassword(String username, String password);
}
