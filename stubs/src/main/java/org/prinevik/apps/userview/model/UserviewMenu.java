// Stand-in for the platform core's userview menu plugin type: the userview, key and request it renders for.
package org.prinevik.apps.userview.model;

import java.util.HashSet;
import java.util.Set;

import org.prinevik.apps.userview.service.UserviewUtil;

public abstract class UserviewMenu extends PageComponent {

    private String key;
    private String url;

    public abstract String getRenderPage();

    public abstract boolean isHomePageSupported();

    public abstract String getDecoratedMenu();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The menu's address in its userview. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The menu's page inside a div with the given id, class, style and attributes. */
    public String render(String id, String cssClass, String style, String attr, boolean isBuilder) {
        String html = isBuilder ? UserviewUtil.getUserviewMenuHtmlWithoutCache(this) : UserviewUtil.getUserviewMenuHtml(this);
        return "<div " + attr + " id=\"" + id + "\" class=\"" + cssClass + "\">" + style + (html != null ? html : "") + "</div>";
    }

    /** The pages a progressive web app caches for this menu: its own address. */
    public Set<String> getOfflineCacheUrls() {
        Set<String> urls = new HashSet<String>();
        if (url != null) {
            urls.add(url);
        }
        return urls;
    }

    /** The help page of this plugin type; none in the stand-in. */
    public String getHelpLink() {
        return null;
    }
}
