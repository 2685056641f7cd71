// Stand-in for the platform core's custom builder type: a builder of one kind of app object (its console pages, new object JSON and builder resources).
package org.prinevik.apps.app.model;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface CustomBuilder {

    String getName();

    String getClassName();

    String getLabel();

    /** The name of the objects it builds, e.g. "theme". */
    String getObjectName();

    String getObjectLabel();

    String getIcon();

    String getColor();

    /** The prefix of new object ids. */
    String getIdPrefix();

    String getPropertyOptions();

    String getBuilderConfig();

    String getBuilderJS(String contextPath, String buildNumber);

    String getBuilderCSS(String contextPath, String buildNumber);

    String getBuilderHTML(BuilderDefinition def, String json, HttpServletRequest request, HttpServletResponse response);

    void builderPreview(String json, HttpServletRequest request, HttpServletResponse response);

    /** The page that asks for a new object's details. */
    String getCreateNewPageHtml();

    /** The JSON of a new object, copied from copyDef when given. */
    String createNewJSON(String id, String name, String description, BuilderDefinition copyDef);

    Object getBuilderResult(String json, Map<String, Object> config);

    String getResourceBundlePath();
}
