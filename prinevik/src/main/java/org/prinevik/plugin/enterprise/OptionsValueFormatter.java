/*
 * Turns a stored options value into display text. The value is split on semicolons, and each part
 * is looked up in order among the options configured on this formatter. The labels of the matches
 * are joined with a comma and a space. Each part is found by a linear scan of the options, and the
 * first option with an equal value wins.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListColumnFormatDefault;

/**
 * Column formatter for an options field: shows the labels of the configured options (value and
 * label) for the stored values, which are separated by semicolons. A value that no option has is
 * shown as it is.
 */
public class OptionsValueFormatter extends DataListColumnFormatDefault {

    public String getName() {
        return "Options Value Formatter";
    }

    public String getVersion() {
        return "8.0.0";
    }

    public String getDescription() {
        return "Shows an options field's labels instead of its stored values.";
    }

    public String getLabel() {
        return "Options Value";
    }

    public String getClassName() {
        return getClass().getName();
    }

    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/optionsValueFormatter.json", null, true, null);
    }

    public String format(DataList dataList, DataListColumn column, Object row, Object value) {
        // A null or empty value returns an empty string before the options are read.
        if (value == null || value.toString().isEmpty()) {
            return "";
        }
        Object[] options = (Object[]) getProperty("options");
        List<String> labels = new ArrayList<>();
        // Example: with options a→Alpha and b→Beta, "a;b;x" becomes "Alpha, Beta, x". Split drops
        // trailing empty parts, so "a;" gives just "Alpha".
        for (String v : value.toString().split(";")) {
            String label = v;
            // When no options are configured, the loop never runs and every part is shown as
            // stored.
            for (int i = 0; options != null && i < options.length; i++) {
                Map option = (Map) options[i];
                if (v.equals(option.get("value"))) {
                    // The comparison uses equals on the raw part, so " b" with a leading space
                    // does not match "b". A matched option without a label shows as "null".
                    label = String.valueOf(option.get("label"));
                    break;
                }
            }
            labels.add(label);
        }
        return String.join(", ", labels);
    }
}
