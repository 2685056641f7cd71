/*
 * Resolves #currentUser.KEY# for the user named by WorkflowUtil.getCurrentUsername. Keys starting
 * with department., grade. or organization. are read from the unit of each of the user's
 * employments, and the distinct results are joined by ";". Any other key is read from the User
 * bean itself. Both paths go through property, which uses Spring's BeanWrapper, so nested paths
 * also resolve.
 */
package org.prinevik.plugin.enterprise;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;

/**
 * Hash variable #currentUser.ATTR#: an attribute of the signed-in user, or of its employments'
 * departments, grades and organizations (#currentUser.department.id#), several values joined by ";".
 */
public class ExtCurrentUserHashVariable extends DefaultHashVariablePlugin {

    @Override
    public String getName() {
        return "Current User Hash Variable";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Attributes of the current user and of its employment.";
    }

    @Override
    public String getLabel() {
        return "Current User Hash Variable";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return "";
    }

    @Override
    public String getPrefix() {
        return "currentUser";
    }

    @Override
    public String processHashVariable(String variableKey) {
        ExtDirectoryManager directoryManager = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        User user = directoryManager.getUserByUsername(WorkflowUtil.getCurrentUsername());
        if (user == null) {
            // When no user matches, every key resolves to an empty string.
            return "";
        }
        // The key is split at the first dot only: department.name gives department and name, and
        // a.b.c gives a and b.c.
        String[] parts = variableKey.split("\\.", 2);
        if (parts.length == 2 && Arrays.asList("department", "grade", "organization").contains(parts[0])) {
            Set<String> values = new LinkedHashSet<String>();
            Collection<Employment> employments = user.getEmployments();
            // A user without employments yields an empty result for unit keys.
            for (Employment e : employments != null ? employments : new LinkedHashSet<Employment>()) {
                Object unit = "department".equals(parts[0]) ? directoryManager.getDepartmentById(e.getDepartmentId())
                        : "grade".equals(parts[0]) ? directoryManager.getGradeById(e.getGradeId())
                        : directoryManager.getOrganization(e.getOrganizationId());
                // A missing unit or an unreadable property is skipped; a property whose value is
                // null adds an empty string.
                String value = unit != null ? property(unit, parts[1]) : null;
                if (value != null) {
                    values.add(value);
                }
            }
            // LinkedHashSet keeps first-seen order and drops repeats: employments in departments
            // d1 and d1 give d1, while d1 and d2 give d1;d2.
            return String.join(";", values);
        }
        // Unlike the unit path, an unknown user property yields null here rather than being
        // skipped.
        return property(user, variableKey);
    }

    private static String property(Object bean, String name) {
        try {
            Object value = new BeanWrapperImpl(bean).getPropertyValue(name);
            // A non-null value becomes text through toString; an unreadable path throws
            // BeansException and gives null.
            return value != null ? value.toString() : "";
        } catch (BeansException e) {
            return null;
        }
    }

    @Override
    public Collection<String> availableSyntax() {
        return Arrays.asList("currentUser.username", "currentUser.firstName", "currentUser.lastName", "currentUser.email",
                "currentUser.department.id", "currentUser.department.name", "currentUser.grade.id", "currentUser.grade.name",
                "currentUser.organization.id", "currentUser.organization.name");
    }
}
