// Stand-in for the platform core: a process tool / application plugin that the platform runs.
package org.prinevik.plugin.base;

import java.util.Map;

public abstract class DefaultApplicationPlugin extends ExtDefaultPlugin {

    @Override
    public abstract Object execute(Map properties);
}
