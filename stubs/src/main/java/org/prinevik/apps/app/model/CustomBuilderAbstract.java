// Stand-in for the platform core's base of custom builders: a plugin holding its properties.
package org.prinevik.apps.app.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class CustomBuilderAbstract extends ExtDefaultPlugin implements CustomBuilder {
}
