// Stand-in for the platform core's column formatter plugin base.
package org.prinevik.apps.datalist.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class DataListColumnFormatDefault extends ExtDefaultPlugin implements DataListColumnFormat {
}
