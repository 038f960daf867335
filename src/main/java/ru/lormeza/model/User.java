/*
 * JPA entity for the users table. It has a database-generated key, the hid column, an optional
 * link to a parent user through parent_id, and the login fields. UserServiceImpl reads username,
 * password and disabled to build the Spring Security user.
 */
package ru.lormeza.model;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Пользователь системы (таблица users)
 */
@Entity
@Table(name = "users")
public class User {

    /**
     * With IDENTITY the database assigns the id at insert, so getId returns null until the entity
     * has been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "hid")
    private Long hierarchyId;

    /**
     * ManyToOne loads eagerly by JPA default; parent stays null for a user without parent_id.
     */
    @ManyToOne
    @JoinColumn(name = "parent_id")
    private User parent;

    private LocalDateTime createTime;
    private String username;
    private String password;
    private String name;
    private boolean disabled;

    public Long getId() {
        return id;
    }

    public void setHierarchyId(Long hierarchyId) {
        this.hierarchyId = hierarchyId;
    }

    public void setParent(User parent) {
        this.parent = parent;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
