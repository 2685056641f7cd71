// Stand-in for the platform core: marks a plugin that the builders do not offer in their palettes.
package org.prinevik.plugin.base;

public interface HiddenPlugin {
}
