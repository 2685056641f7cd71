// Stand-in for the platform core's caching wrapper of a userview menu: it keeps the menu's rendered content.
package org.prinevik.apps.userview.model;

public class CachedUserviewMenu extends UserviewMenu {

    private final UserviewMenu delegate;
    private String cachedContent;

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

    /** The menu's content, rendered once and then served from the cache. */
    public String getRenderPage() {
        if (cachedContent == null) {
            cachedContent = delegate.getRenderPage();
        }
        return cachedContent;
    }

    public boolean isHomePageSupported() {
        return delegate.isHomePageSupported();
    }

    public String getDecoratedMenu() {
        return delegate.getDecoratedMenu();
    }
}
