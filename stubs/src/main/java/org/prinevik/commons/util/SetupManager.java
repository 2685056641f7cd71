// Stand-in for the platform core's setup manager: the base directory is the wflow.home setting.
package org.prinevik.commons.util;

import java.io.File;

public class SetupManager {

    public static String getBaseDirectory() {
        return System.getProperty("wflow.home", System.getProperty("user.home") + File.separator + "wflow");
    }
}
