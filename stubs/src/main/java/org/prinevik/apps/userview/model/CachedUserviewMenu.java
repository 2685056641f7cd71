// Stand-in for the platform core's caching wrapper of a userview menu: it serves the menu it wraps.
package org.prinevik.apps.userview.model;

public class CachedUserviewMenu extends UserviewMenu {

    private final UserviewMenu delegate;

    public CachedUserviewMenu(UserviewMenu delegate) {
        this.delegate = delegate;
        setProperties(delegate.getProperties());
        setUserview(delegate.getUserview());
        setKey(delegate.getKey());
        setRequestParameters(delegate.getRequestParameters());
    }

    public String getName() {
        return delegate.getName();
    }

    public String getVersion() {
        return delegate.getVersion();
    }

    public String getDescription() {
        return delegate.getDescription();
    }

    public String getCategory() {
        return delegate.getCategory();
    }

    public String getIcon() {
        return delegate.getIcon();
    }

    public String getRenderPage() {
        return delegate.getRenderPage();
    }

    public boolean isHomePageSupported() {
        return delegate.isHomePageSupported();
    }

    public String getDecoratedMenu() {
        return delegate.getDecoratedMenu();
    }
}
