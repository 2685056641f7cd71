// Stand-in for the platform core's datasource profile manager: a profile's settings are the file
// app_datasource-PROFILE.properties under the base directory, as the platform keeps them.
package org.prinevik.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DynamicDataSourceManager {

    public static final String DEFAULT_PROFILE = "default";

    public static String getCurrentProfile() {
        String profile = HostManager.getCurrentProfile();
        return (profile == null || profile.isEmpty()) ? DEFAULT_PROFILE : profile;
    }

    public static Properties getProperties() {
        return getProfileProperties();
    }

    public static Properties getProfileProperties() {
        Properties props = new Properties();
        File file = new File(SetupManager.getBaseDirectory(), "app_datasource-" + getCurrentProfile() + ".properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                LogUtil.error(DynamicDataSourceManager.class.getName(), e, "Cannot read " + file);
            }
        }
        return props;
    }
}
