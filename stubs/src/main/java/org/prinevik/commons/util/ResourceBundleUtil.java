// Stand-in for the platform core's message utility: the platform's messages are the bundle standin/messages.
package org.prinevik.commons.util;

import java.util.ResourceBundle;

public class ResourceBundleUtil {

    /** The platform message for the key, or the key itself when there is none. */
    public static String getMessage(String key) {
        ResourceBundle bundle = ResourceBundle.getBundle("standin/messages");
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    /** The platform message for the key with {n} filled from the arguments. */
    public static String getMessage(String key, Object[] args) {
        return java.text.MessageFormat.format(getMessage(key), args);
    }
}
