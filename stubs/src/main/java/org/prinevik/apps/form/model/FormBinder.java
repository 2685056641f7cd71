// Stand-in for the platform core's form binder plugin type.
package org.prinevik.apps.form.model;

import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class FormBinder extends ExtDefaultPlugin {

    private Element element;

    public void setElement(Element element) {
        this.element = element;
    }
}
