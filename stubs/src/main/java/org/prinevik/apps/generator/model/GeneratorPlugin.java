// Stand-in for the platform core's generator plugin: generates app items (lists, userviews, processes) for a form.
package org.prinevik.apps.generator.model;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.plugin.base.ExtDefaultPlugin;

public abstract class GeneratorPlugin extends ExtDefaultPlugin {

    private AppDefinition appDefinition;
    private String formId;

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public void setAppDefinition(AppDefinition appDefinition) {
        this.appDefinition = appDefinition;
    }

    /** The form the items are generated for. */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The text shown to explain what the generator makes. */
    public abstract String getExplanation();

    /** True when the generator has nothing more to generate for the form. */
    public boolean isDisabled() {
        return false;
    }

    public abstract GeneratorResult generate();
}
