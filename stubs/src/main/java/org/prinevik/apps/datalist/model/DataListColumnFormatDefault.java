// Stand-in for the platform core's data list column formatter base: a plugin that formats a column's values.
package org.prinevik.apps.datalist.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class DataListColumnFormatDefault extends ExtDefaultPlugin implements DataListColumnFormat {
}
