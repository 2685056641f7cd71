// Stand-in for the platform core's setup manager: the base directory is the wflow.home setting;
// system settings are kept in memory.
package org.prinevik.commons.util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.commons.spring.model.Setting;

public class SetupManager {

    private final Map<String, Setting> settings = new ConcurrentHashMap<String, Setting>();

    public static String getBaseDirectory() {
        return System.getProperty("wflow.home", System.getProperty("user.home") + File.separator + "wflow");
    }

    public Setting getSettingByProperty(String property) {
        return settings.get(property);
    }

    public String getSettingValue(String property) {
        Setting setting = settings.get(property);
        return setting != null ? setting.getValue() : null;
    }

    public void saveSetting(Setting setting) {
        settings.put(setting.getProperty(), setting);
    }

    public void deleteSetting(String property) {
        settings.remove(property);
    }
}
