// Stand-in for the platform core: a plugin configured once, system-wide, in the settings;
// its configured values are read back through getProperties().
package org.prinevik.plugin.base;

import java.util.Map;

public interface SystemConfigurablePlugin extends Plugin {

    String getLabel();

    String getClassName();

    String getPropertyOptions();

    Map<String, Object> getProperties();
}
