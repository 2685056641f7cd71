// Stand-in for the platform core's thread class that plugins may start under multi-tenancy.
package org.prinevik.commons.util;

public class PluginThread extends Thread {

    public PluginThread(Runnable runnable) {
        super(runnable);
    }
}
