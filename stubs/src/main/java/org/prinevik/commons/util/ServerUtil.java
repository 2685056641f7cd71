// Stand-in for the platform core's server utility.
package org.prinevik.commons.util;

public class ServerUtil {

    /** This server's name: the setting wflow.name, else "default". */
    public static String getServerName() {
        String name = System.getProperty("wflow.name");
        return (name != null && !name.isEmpty()) ? name : "default";
    }

    /** The names of the cluster's active nodes: the stand-in runs as one node, this server. */
    public static String[] getActiveServerList() {
        return new String[] {getServerName()};
    }
}
