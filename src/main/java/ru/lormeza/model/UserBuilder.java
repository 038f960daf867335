/*
 * Step builder for User: each step interface exposes only the next setter, so a chain has to
 * supply hierarchy id, parent, creation time, username, password, name and disabled state in that
 * order before build becomes reachable. One Steps object implements every step and returns itself
 * from each call, collecting the values in its fields. build then copies them into a new User
 * through its setters.
 */
package ru.lormeza.model;

import java.time.LocalDateTime;

public class UserBuilder {

    /**
     * Every step shares this one mutable object, so calling build twice produces two separate User
     * objects with identical field values.
     */
    private static class Steps implements HierarchyIdStep, ParentStep, CreateTimeStep, UsernameStep, PasswordStep,
                                          NameStep, DisabledStep, BuildStep{
        private Long hierarchyId;
        private User parent;
        private LocalDateTime createTime;
        private String username;
        private String password;
        private String name;
        private boolean disabled;

        @Override
        public ParentStep hierarchyId(Long id) {
            this.hierarchyId = id;
            return this;
        }

        @Override
        public CreateTimeStep parent(User parent) {
            this.parent = parent;
            return this;
        }

        @Override
        public UsernameStep createTime(LocalDateTime time) {
            this.createTime = time;
            return this;
        }

        @Override
        public PasswordStep username(String username) {
            this.username = username;
            return this;
        }

        @Override
        public NameStep password(String password) {
            this.password = password;
            return this;
        }

        @Override
        public DisabledStep name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public BuildStep isDisabled(boolean value) {
            this.disabled = value;
            return this;
        }

        @Override
        public BuildStep disabled() {
            this.disabled = true;
            return this;
        }

        @Override
        public BuildStep enabled() {
            this.disabled = false;
            return this;
        }

        @Override
        public User build() {
            // No values are checked, so a null passed to any earlier step reaches the User
            // unchanged.
            User user = new User();
            user.setCreateTime(createTime);
            user.setDisabled(disabled);
            user.setHierarchyId(hierarchyId);
            user.setName(name);
            user.setParent(parent);
            user.setPassword(password);
            user.setUsername(username);
            return user;
        }
    }

    public interface HierarchyIdStep {
        ParentStep hierarchyId(Long id);
    }
    public interface ParentStep {
        CreateTimeStep parent(User parent);
    }
    public interface CreateTimeStep {
        UsernameStep createTime(LocalDateTime time);
    }
    public interface UsernameStep {
        PasswordStep username(String username);
    }
    public interface PasswordStep {
        NameStep password(String password);
    }
    public interface NameStep {
        DisabledStep name(String name);
    }
    /**
     * The final setter step offers three equivalent routes: isDisabled takes the flag, disabled
     * sets it to true and enabled sets it to false.
     */
    public interface DisabledStep {
        BuildStep isDisabled(boolean value);
        BuildStep disabled();
        BuildStep enabled();
    }

    public interface BuildStep {
        User build();
    }


}
