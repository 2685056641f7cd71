// Stand-in for the platform core's setup manager (bean "setupManager"): the base directory is the wflow.home setting; settings are kept in memory.
package org.prinevik.commons.util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.prinevik.commons.spring.model.Setting;

public class SetupManager {

    public static String getBaseDirectory() {
        return System.getProperty("wflow.home", System.getProperty("user.home") + File.separator + "wflow");
    }

    private final Map<String, Setting> settings = new ConcurrentHashMap<String, Setting>();

    public Setting getSettingByProperty(String property) {
        return settings.get(property);
    }

    public String getSettingValue(String property) {
        Setting setting = settings.get(property);
        return (setting != null) ? setting.getValue() : null;
    }

    public java.util.Collection<Setting> getSettings() {
        return settings.values();
    }

    public void saveSetting(Setting setting) {
        settings.put(setting.getProperty(), setting);
    }

    public void deleteSetting(String property) {
        settings.remove(property);
    }
}
