// Stand-in for the platform core: the login button of an identity provider on the login page.
package org.prinevik.directory.model.idp;

public class IdpLoginButtonTemplate {

    private final boolean defaultButton;
    private final String template;

    /** defaultButton: the platform draws its own link; else template is the button's HTML. */
    public IdpLoginButtonTemplate(boolean defaultButton, String template) {
        this.defaultButton = defaultButton;
        this.template = template;
    }

    public boolean isDefaultButton() {
        return defaultButton;
    }

    public String getTemplate() {
        return template;
    }
}
