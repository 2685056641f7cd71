// Stand-in for the platform core's password field element.
package org.prinevik.apps.form.lib;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.service.FormUtil;

public class PasswordField extends Element {

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        return "<input type=\"password\" name=\"" + StringEscapeUtils.escapeHtml4(FormUtil.getElementParameterName(this)) + "\"/>";
    }

    @Override
    public String getName() {
        return "Password Field";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getDescription() {
        return "Password Field";
    }
}
