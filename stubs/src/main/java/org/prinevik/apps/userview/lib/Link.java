// Stand-in for the platform core's Link menu: a menu that only points at its url (in the same window, a new one, or as a script).
package org.prinevik.apps.userview.lib;

import org.prinevik.apps.userview.model.UserviewMenu;

public class Link extends UserviewMenu {

    public String getName() {
        return "Link";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getDescription() {
        return "Link to a URL";
    }

    public String getCategory() {
        return "Basic";
    }

    public String getIcon() {
        return "<i class=\"fas fa-link\"></i>";
    }

    /** A link has no page of its own. */
    public String getRenderPage() {
        return null;
    }

    public boolean isHomePageSupported() {
        return false;
    }

    public String getDecoratedMenu() {
        return null;
    }
}
