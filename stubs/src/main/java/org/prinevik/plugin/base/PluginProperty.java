// Stand-in for the platform core: one entry of a plugin's legacy property list.
package org.prinevik.plugin.base;

public class PluginProperty {
}
