/*
 * Starts the host context and Felix framework once, then checks six theme components fetched from
 * the plugin manager by class name. Each one must render HTML holding its prefixed container
 * class, offer at least one property on its first options page, and have a category key under
 * tbuilder.category.
 */
package org.prinevik.theme.lib;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.felix.framework.Felix;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.model.themeComponent;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class ThemeComponentsTest {

    static GenericApplicationContext context;
    static Felix felix;

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    @Test
    void eachComponentRendersItsTemplateAndOffersItsProperties() {
        PluginManager pluginManager = context.getBean("pluginManager", PluginManager.class);
        for (Class<?> type : new Class<?>[] {RadioComponent.class, TabComponent.class, TableComponent.class,
                TypographyComponent.class, UploadComponent.class, WizardComponent.class}) {
            themeComponent component = (themeComponent) pluginManager.getPlugin(type.getName());
            String html = component.render();
            // The match includes the opening quote of the class attribute, so the container class
            // must be the first class named.
            assertTrue(html.contains("class=\"" + component.getPrefix() + "container"), type + ": " + html);
            // The property options are a JSON array string of pages, each with a properties array.
            JSONArray pages = new JSONArray(component.getPropertyOptions());
            assertTrue(pages.getJSONObject(0).getJSONArray("properties").length() > 0, type.getName());
            assertTrue(component.getCategory().startsWith("tbuilder.category."));
        }
    }
}
