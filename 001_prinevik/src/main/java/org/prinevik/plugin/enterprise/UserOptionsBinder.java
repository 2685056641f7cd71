package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadOptionsBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.springframework.context.ApplicationContext;

/**
 * Options binder that lists directory users as form options, with each username as the option
 * value and the full name as its label; orgId, deptId, gradeId and groupId narrow the users when set.
 */
public class UserOptionsBinder extends FormBinder implements FormLoadOptionsBinder {

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getName() {
        return "User Options Binder";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Options Binder to retrieve users.";
    }

    @Override
    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        FormRowSet results = new FormRowSet();
        results.setMultiRow(true);
        ApplicationContext ac = AppUtil.getApplicationContext();
        ExtDirectoryManager directoryManager = (ExtDirectoryManager)ac.getBean("directoryManager");

        Collection<User> userList = directoryManager.getUsers(null, filter("orgId"), filter("deptId"), filter("gradeId"), filter("groupId"), null, null, "firstName", false, null, null);

        if ("true".equals(getPropertyString("addEmptyOption"))) {
            FormRow emptyRow = new FormRow();
            emptyRow.setProperty("value", "");
            emptyRow.setProperty("label", getPropertyString("emptyLabel"));
            results.add(emptyRow);
        }

        if (userList != null) {
            for (User u : userList) {
                if (u.getUsername() != null) {
                    String name = ((u.getFirstName() != null ? u.getFirstName() : "") + " " + (u.getLastName() != null ? u.getLastName() : "")).trim();
                    FormRow r = new FormRow();
                    r.setProperty("value", u.getUsername());
                    r.setProperty("label", !name.isEmpty() ? name : u.getUsername());
                    results.add(r);
                }
            }
        }
        return results;
    }

    /** The property's value, or null (no filter) when it is empty. */
    protected String filter(String property) {
        String value = getPropertyString(property);
        return value.isEmpty() ? null : value;
    }

    @Override
    public String getLabel() {
        return "User Options Binder";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/userOptionsBinder.json", null, true, null);
    }
}
