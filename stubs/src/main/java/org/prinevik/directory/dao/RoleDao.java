// Stand-in for the platform core's role DAO: the platform's built-in roles, named in the stand-in's configuration.
package org.prinevik.directory.dao;

import java.util.List;

import org.prinevik.directory.model.Role;

public class RoleDao {

    final DirectoryStore<Role> store = new DirectoryStore<Role>(Role::getId);

    public RoleDao(List<String> roleIds) {
        for (String id : roleIds) {
            Role role = new Role();
            role.setId(id);
            store.add(role);
        }
    }

    public Role getRole(String id) {
        return store.get(id);
    }
}
