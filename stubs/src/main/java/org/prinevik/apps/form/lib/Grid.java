// Stand-in for the platform core's grid element.
package org.prinevik.apps.form.lib;

import java.util.Map;

import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormData;

public class Grid extends Element {

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        // The table is always empty in this stub, with no rows or columns, unlike the platform's
        // grid, which shows its rows.
        return "<table class=\"grid\" id=\"" + getPropertyString("id") + "\"></table>";
    }

    @Override
    public String getName() {
        return "Grid";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
