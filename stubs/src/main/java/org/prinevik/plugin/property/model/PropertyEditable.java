// Stand-in for the platform core: a plugin whose properties are set from its saved configuration.
package org.prinevik.plugin.property.model;

import java.util.Map;

public interface PropertyEditable {

    void setProperties(Map<String, Object> properties);

    String getPropertyOptions();
}
