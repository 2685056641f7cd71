/*
 * Checks the equal-value validator plugin three ways: built from form JSON by the form service,
 * attached to hidden fields of a hand-built form, and as the source of another field's validator
 * decoration. Only the Spring context is started, and plugins come from the plugin manager by
 * class name. The helpers build a hidden field carrying a given validator and configure the
 * validator with the id of the field to compare against. Its error message is "Must match " plus
 * that id, and the tests expect it in the form errors under the field that holds the validator.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormValidator;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class ValidatorsTest {

    static GenericApplicationContext context;

    @BeforeAll
    static void start() {
        context = Host.createContext();
    }

    /**
     * Builds a hidden field with the given id and attaches the validator before the field is
     * placed in any form.
     */
    static Element field(String id, FormValidator validator) {
        Element field = new HiddenField();
        field.setProperty("id", id);
        field.setValidator(validator);
        return field;
    }

    static FormValidator equalValueValidator(String fieldId) {
        // fieldId names the other field whose value must match, and errorMsg is the text the
        // failing tests read back from the form errors.
        FormValidator validator = (FormValidator) context.getBean("pluginManager", PluginManager.class).getPlugin(EqualValueValidator.class.getName());
        validator.setProperty("fieldId", fieldId);
        validator.setProperty("errorMsg", "Must match " + fieldId);
        return validator;
    }

    @Test
    void equalValueValidatorFromTheFormDefinitionPutsItsErrorOnTheForm() {
        // Template for a hidden field's JSON. The first %s is its id, and the second appends extra
        // properties: nothing for password and a validator object for confirm.
        String field = "{\"className\":\"" + HiddenField.class.getName() + "\",\"properties\":{\"id\":\"%s\"%s}}";
        Form form = (Form) context.getBean("formService", FormService.class).createElementFromJson("{\"className\":\"" + Form.class.getName()
                + "\",\"properties\":{\"id\":\"signup\"},\"elements\":[" + String.format(field, "password", "") + "," + String.format(field, "confirm",
                ",\"validator\":{\"className\":\"" + EqualValueValidator.class.getName() + "\",\"properties\":{\"fieldId\":\"password\",\"errorMsg\":\"Must match password\"}}") + "]}");
        FormData data = new FormData();
        data.addRequestParameterValues("password", new String[] {"s3cret"});
        data.addRequestParameterValues("confirm", new String[] {"s3cret"});
        // Both fields hold s3cret, so validation passes.
        assertTrue(FormUtil.executeValidators(form, data));

        // confirm now holds secret against password's s3cret, so validation fails and the message
        // is keyed by confirm, the field carrying the validator.
        data.addRequestParameterValues("confirm", new String[] {"secret"});
        assertFalse(FormUtil.executeValidators(form, data));
        assertEquals("Must match password", data.getFormErrors().get("confirm"));
    }

    @Test
    void equalValueValidatorFailsWhenTheOtherFieldIsMissing() {
        Form form = new Form();
        // The validator compares against nothere, which is no field of the form, so an empty
        // confirm still fails with the configured message.
        form.setChildren(List.of(field("confirm", equalValueValidator("nothere"))));
        FormData data = new FormData();
        assertFalse(FormUtil.executeValidators(form, data));
        assertEquals("Must match nothere", data.getFormErrors().get("confirm"));
    }

    @Test
    void equalValueValidatorBorrowsTheOtherFieldsDecoration() {
        // Stub that accepts every value and has the decoration "*", so the test can see whether
        // another field borrows it.
        FormValidator marked = new FormValidator() {
            public boolean validate(Element element, FormData data, String[] values) {
                return true;
            }
            public String getElementDecoration() {
                return "*";
            }
            public String getName() {
                return "marked";
            }
            public String getVersion() {
                return "1";
            }
            public String getDescription() {
                return "marked";
            }
        };
        Element confirm = field("confirm", equalValueValidator("password"));
        // SELF matches no child id in the form, and the assertion below expects no decoration for
        // this field.
        Element self = field("self", equalValueValidator("SELF"));
        Form form = new Form();
        form.setChildren(List.of(field("password", marked), confirm, self));
        FormData data = new FormData();
        // confirm's own validator reports password's "*" because its fieldId points at password.
        assertEquals("*", FormUtil.getElementValidatorDecoration(confirm, data));
        assertNull(FormUtil.getElementValidatorDecoration(self, data));
    }
}
