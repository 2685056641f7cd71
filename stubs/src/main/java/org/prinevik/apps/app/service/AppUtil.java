// Stand-in for the platform core's application utility.
package org.prinevik.apps.app.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AppUtil implements ApplicationContextAware {

    private static ApplicationContext appContext;

    public static ApplicationContext getApplicationContext() {
        return appContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        appContext = context;
    }

    /**
     * Reads a resource from the plugin's class path: @@key@@ tokens are replaced from the message bundle
     * translationPath (when given), {n} from arguments (when given), and new lines dropped when asked.
     * Returns null when the resource is missing.
     */
    public static String readPluginResource(String pluginName, String resourceUrl, Object[] arguments, boolean removeNewLines, String translationPath) {
        ClassLoader loader = AppUtil.class.getClassLoader();
        try {
            loader = Class.forName(pluginName).getClassLoader();
        } catch (ClassNotFoundException | RuntimeException e) {
            // not a class name: read from the platform's class path
        }
        String path = resourceUrl.startsWith("/") ? resourceUrl.substring(1) : resourceUrl;
        String content;
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        if (translationPath != null) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(translationPath, java.util.Locale.getDefault(), loader);
                Matcher m = Pattern.compile("@@([^@]+)@@").matcher(content);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String key = m.group(1);
                    String text = bundle.containsKey(key) ? bundle.getString(key) : m.group();
                    m.appendReplacement(sb, Matcher.quoteReplacement(text));
                }
                m.appendTail(sb);
                content = sb.toString();
            } catch (MissingResourceException e) {
                // no such bundle: keep the tokens
            }
        }
        if (arguments != null) {
            content = MessageFormat.format(content, arguments);
        }
        if (removeNewLines) {
            content = content.replaceAll("[\\r\\n]+", " ");
        }
        return content;
    }
}
