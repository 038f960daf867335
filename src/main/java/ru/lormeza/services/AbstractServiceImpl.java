/*
 * Generic service base that forwards each call to the one AbstractRepository given to the
 * constructor, adding no logic of its own. Subclasses pass their typed repository up and may keep
 * their own reference to it for extra queries, as UserServiceImpl does. This class declares no
 * transaction boundaries; UserServiceImpl adds them with @Transactional on its class.
 */
package ru.lormeza.services;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

import ru.lormeza.repositories.AbstractRepository;

public abstract class AbstractServiceImpl<T, ID extends Serializable> implements AbstractService<T, ID> {

    /**
     * Protected, so subclasses can reach repository methods that are not forwarded here.
     */
    protected final AbstractRepository<T, ID> abstractRepository;

    public AbstractServiceImpl(AbstractRepository<T, ID> repository) {
        this.abstractRepository = repository;
    }

    @Override
    public <S extends T> List<S> save(Iterable<S> entities) {
        return abstractRepository.saveAll(entities);
    }

    @Override
    public Optional<T> findById(ID identifier) {
        // Gives an empty Optional when no row has this id.
        return abstractRepository.findById(identifier);
    }

    @Override
    public <S extends T> S save(S entity) {
        // Use the returned instance afterwards: for an entity that is not new, save merges it and
        // can return a different object than the one passed.
        return abstractRepository.save(entity);
    }

    @Override
    public Page<T> findAll(Specification<T> specification, Pageable pageable) {
        return abstractRepository.findAll(specification, pageable);
    }

    @Override
    public List<T> findAll(Specification<T> specification, Sort sort) {
        return abstractRepository.findAll(specification, sort);
    }

    @Override
    public Page<T> findAll(Pageable pageable) {
        return abstractRepository.findAll(pageable);
    }

    @Override
    public List<T> findAll() {
        return abstractRepository.findAll();
    }

    @Override
    public void deleteInBatch(Iterable<T> entities) {
        // One bulk delete query for all the given entities; they are not loaded first, so cascades
        // and entity callbacks do not run, and the persistence context is not updated.
        abstractRepository.deleteAllInBatch(entities);
    }

    @Override
    public void delete(T entity) {
        abstractRepository.delete(entity);
    }

    @Override
    public void flush() {
        // Sends pending changes to the database inside the current transaction without committing
        // it.
        abstractRepository.flush();
    }

    @Override
    public long count(Specification<T> specification) {
        return abstractRepository.count(specification);
    }

    @Override
    public long count() {
        return abstractRepository.count();
    }
}
