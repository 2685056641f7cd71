// Stand-in for the platform core: marks a permission plugin usable on forms.
package org.prinevik.apps.form.model;

public interface FormPermission {
}
