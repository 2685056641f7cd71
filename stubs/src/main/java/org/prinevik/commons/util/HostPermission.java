// Stand-in for the platform core: the permission a tenant's code lacks for host-level actions.
package org.prinevik.commons.util;

import java.security.BasicPermission;

public class HostPermission extends BasicPermission {

    public HostPermission(String name) {
        super(name);
    }
}
