/*
 * Turns keys of the form TYPE.ID.ATTRIBUTE into a semicolon-separated list of one attribute for
 * every user in a group, grade, department or organization. processHashVariable checks the key's
 * shape and attribute before it fetches users from the directory manager, and getValues extracts
 * and joins the values. A malformed key, unknown type, unsupported attribute or lookup failure
 * gives null; a known entity with no users gives an empty string.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.directory.model.service.ExtDirectoryManager;

/**
 * Hash variable for retrieving users information from group, grade, department and organization.
 */
public class UsersHashVariable extends DefaultHashVariablePlugin {

    @Override
    public String getName() {
        return "Users Hash Variable";
    }

    @Override
    public String getLabel() {
        return "Users Hash Variable";
    }

    @Override
    public String getPrefix() {
        return "users";
    }

    @Override
    public String getVersion() {
        return "6.0.0";
    }

    @Override
    public String getDescription() {
        return "Retrieve users information from group, grade, department and organization.";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    @Override
    public String processHashVariable(String variableKey) {
        Collection<User> users = new ArrayList<User>();
        // The attribute is whatever follows the last dot, so "group.g1.email" gives "email".
        String attr = variableKey.substring(variableKey.lastIndexOf(".") + 1);
        // A key with fewer than two dots names no id.
        if (variableKey.indexOf(".") == variableKey.lastIndexOf(".")) {
            return null;
        }
        // The id is everything between the first and last dot, so dots inside an id survive:
        // "group.a.b.email" gives id "a.b".
        String id = variableKey.substring(variableKey.indexOf(".") + 1, variableKey.lastIndexOf("."));

        // Attribute names are matched without regard to case, so "EMAIL" is accepted, and an
        // unsupported one returns null before the directory is queried.
        if (!"username".equalsIgnoreCase(attr) && !"firstName".equalsIgnoreCase(attr)
                && !"lastName".equalsIgnoreCase(attr) && !"fullName".equalsIgnoreCase(attr)
                && !"email".equalsIgnoreCase(attr)) {
            return null;
        }

        try {
            ExtDirectoryManager dm = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
            // The entity type is matched with a case-sensitive prefix, so "Group.g1.email" falls
            // to the final branch and gives null.
            if (variableKey.startsWith("group.")) {
                users = dm.getUserByGroupId(id);
            } else if (variableKey.startsWith("grade.")) {
                users = dm.getUserByGradeId(id);
            } else if (variableKey.startsWith("department.")) {
                users = dm.getUserByDepartmentId(id);
            } else if (variableKey.startsWith("organization.")) {
                users = dm.getUserByOrganizationId(id);
            } else {
                return null;
            }
        } catch (Exception e) {
            LogUtil.error(UsersHashVariable.class.getName(), e, variableKey);
            return null;
        }

        return getValues(users, attr);
    }

    /**
     * Reads the chosen attribute from each user in the collection's order; fullName comes from
     * DirectoryUtil rather than a field on User.
     */
    protected String getValues(Collection<User> users, String attribute) {
        Collection<String> values = new ArrayList<String>();
        if (users != null && !users.isEmpty()) {
            for (User u : users) {
                String val = null;
                if ("username".equalsIgnoreCase(attribute)) {
                    val = u.getUsername();
                } else if ("firstName".equalsIgnoreCase(attribute)) {
                    val = u.getFirstName();
                } else if ("lastName".equalsIgnoreCase(attribute)) {
                    val = u.getLastName();
                } else if ("fullName".equalsIgnoreCase(attribute)) {
                    val = DirectoryUtil.getUserFullName(u);
                } else if ("email".equalsIgnoreCase(attribute)) {
                    val = u.getEmail();
                }
                // Users whose value is null are skipped, so two users where only u2 has an email
                // give just "u2's email", not an empty slot.
                if (val != null) {
                    values.add(val);
                }
            }
        }
        // Values are joined with ";", so users u1 and u2 asked for username give "u1;u2", and a
        // null or empty collection gives "".
        return StringUtils.join(values, ";");
    }

    @Override
    public Collection<String> availableSyntax() {
        Collection<String> syntax = new ArrayList<String>();
        syntax.add("users.group.GROUP_ID.username");
        syntax.add("users.group.GROUP_ID.firstName");
        syntax.add("users.group.GROUP_ID.lastName");
        syntax.add("users.group.GROUP_ID.fullName");
        syntax.add("users.group.GROUP_ID.email");
        syntax.add("users.grade.GRADE_ID.username");
        syntax.add("users.grade.GRADE_ID.firstName");
        syntax.add("users.grade.GRADE_ID.lastName");
        syntax.add("users.grade.GRADE_ID.fullName");
        syntax.add("users.grade.GRADE_ID.email");
        syntax.add("users.department.DEPARTMENT_ID.username");
        syntax.add("users.department.DEPARTMENT_ID.firstName");
        syntax.add("users.department.DEPARTMENT_ID.lastName");
        syntax.add("users.department.DEPARTMENT_ID.fullName");
        syntax.add("users.department.DEPARTMENT_ID.email");
        syntax.add("users.organization.ORGANIZATION_ID.username");
        syntax.add("users.organization.ORGANIZATION_ID.firstName");
        syntax.add("users.organization.ORGANIZATION_ID.lastName");
        syntax.add("users.organization.ORGANIZATION_ID.fullName");
        syntax.add("users.organization.ORGANIZATION_ID.email");

        return syntax;
    }

    @Override
    public String getPropertyAssistantDefinition() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/assist/usersHashVariable.json", null, true, null);
    }

}
