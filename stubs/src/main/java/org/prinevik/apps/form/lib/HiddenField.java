// Stand-in for the platform core's hidden field element.
package org.prinevik.apps.form.lib;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.service.FormUtil;

public class HiddenField extends Element {

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        String[] values = FormUtil.getElementPropertyValues(this, formData);
        return "<input type=\"hidden\" name=\"" + StringEscapeUtils.escapeHtml4(FormUtil.getElementParameterName(this))
                + "\" value=\"" + StringEscapeUtils.escapeHtml4(values.length > 0 ? values[0] : "") + "\"/>";
    }

    @Override
    public String getName() {
        return "Hidden Field";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getDescription() {
        return "Hidden Field";
    }
}
