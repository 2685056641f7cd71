package org.prinevik.plugin.enterprise;

import java.util.Map;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.UserviewV5Theme;

/**
 * The userview theme that the theme builder designs: its properties are the ones a built theme
 * starts from, and its JS/CSS head the component views of the builder.
 */
public class BuilderTheme extends UserviewV5Theme {

    @Override
    public String getName() {
        return "BuilderTheme";
    }

    @Override
    public String getVersion() {
        return "9.0-SNAPSHOT";
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("builderTheme.description", getClassName(), "messages/BuilderTheme");
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("builderTheme.label", getClassName(), "messages/BuilderTheme");
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/theme/builderTheme.json", null, true, "messages/BuilderTheme");
    }

    /**
     * The theme's stylesheet under the page's context_path, and the font: with a Google Fonts API
     * key the fontFamily is loaded from Google Fonts, without one it is taken as an installed font.
     */
    @Override
    public String getJsCssLib(Map<String, Object> data) {
        String contextPath = data.get("context_path") != null ? data.get("context_path").toString() : "";
        String fontFamily = data.get("fontFamily") != null ? data.get("fontFamily").toString().trim() : "";
        String apiKey = data.get("googeleFontAPIKey") != null ? data.get("googeleFontAPIKey").toString().trim() : "";

        String html = "<link href=\"" + contextPath + "/plugin/" + getClassName() + "/theme/base/builderTheme.css\" rel=\"stylesheet\" type=\"text/css\" />";
        if (!fontFamily.isEmpty()) {
            if (!apiKey.isEmpty()) {
                html += "<link href=\"https://fonts.googleapis.com/css?family=" + fontFamily.replace(' ', '+') + "\" rel=\"stylesheet\" type=\"text/css\" />";
            }
            html += "<style>body {font-family: '" + fontFamily.replace("'", "") + "', sans-serif;}</style>";
        }
        return html;
    }
}
