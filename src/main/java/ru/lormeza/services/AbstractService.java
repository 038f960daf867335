/*
 * Declares a generic create, read, update and delete contract over entity type T keyed by ID, with
 * paging, sorting and Specification-based filtering and counting that follow the Spring Data
 * repository operations.
 */
package ru.lormeza.services;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

public interface AbstractService<T, ID> {
    <S extends T> List<S> save(Iterable<S> entities);
    Optional<T> findById(ID identifier);
    <S extends T> S save(S entity);
    /**
     * The Specification narrows rows and the Pageable limits them; the list overload below returns
     * every match in Sort order.
     */
    Page<T> findAll(Specification<T> specification, Pageable pageable);
    List<T> findAll(Specification<T> specification, Sort sort);
    Page<T> findAll(Pageable pageable);
    List<T> findAll();
    void deleteInBatch(Iterable<T> entities);
    void delete(T entity);
    void flush();
    long count(Specification<T> specification);
    long count();
}
