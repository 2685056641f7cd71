/*
 * Form validator that rejects a value that is empty, badly formed or already used in the
 * directory. The type property picks the entity: group, grade, department or organization, or a
 * user when it is blank. The field property picks what to match on: id or name, or email versus
 * username for users. A lookup runs only when FormUtil reports that the submitted values changed,
 * and each call records at most one form error. webService, open only to admins, returns the field
 * choices for a given type, using the same values that validate checks.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormValidator;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.directory.model.service.UserSecurity;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;

public class DirectoryUserExistValidator extends FormValidator implements PluginWebSupport {
    
    @Override
    public String getName() {
        return "Directory Validator";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Validates directory unique value to ensure that it is not empty and is not already currently in use.";
    }

    @Override
    public String getLabel() {
        return "Directory Validator";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/directoryUserExistValidator.json", null, true, "message/form/DirectoryUserExistValidator");
    }

    public String getElementDecoration() {
        return " * ";
    }
    /**
     * Returns false and records the emptyMsg property as the error when values is null, has no
     * entries or starts with an empty string. Otherwise only the first value is checked.
     */
    @Override
    public boolean validate(Element element, FormData data, String[] values) {
        Boolean result = true;

        String id = FormUtil.getElementParameterName(element);

        //check for an empty value
        if (values == null || (values != null && values.length == 0) || (values[0] != null && values[0].isEmpty())) {
            result = false;
            String emptyMsg = getPropertyString("emptyMsg");
            data.addFormError(id, emptyMsg);
        } else {
            // When FormUtil reports no change, the value passes without any lookup or format
            // check.
            if(FormUtil.isElementPropertyValuesChanges(element, data, values)) {
                String value = values[0];
                String type = getPropertyString("type");
                String field = getPropertyString("field");

                if (type != null &&  !"".equals(type)) {
                    ExtDirectoryManager directoryManager = (ExtDirectoryManager)FormUtil.getApplicationContext().getBean("directoryManager");

                    // Ids must match [0-9a-zA-Z_-]+. A failing id gets a message for its type,
                    // with "organization" shortened so the key reads
                    // console.directory.org.error.label.idInvalid, and the method returns at once
                    // without the generic errorMsg. Names get no format check.
                    if("id".equals(field) && !value.matches("^[0-9a-zA-Z_-]+$")) {
                        if("organization".equals(type)){
                            type = "org";
                        }
                        String errorMsg = ResourceBundleUtil.getMessage("console.directory."+type+".error.label.idInvalid");
                        data.addFormError(id, errorMsg);
                        result = false;
                        return result;
                    } else {
                        // Finding an existing entity by the chosen field marks the value as taken.
                        // A type or field outside these pairs leaves result true.
                        if ("group".equals(type)) {
                            if ("id".equals(field)) {
                                if (directoryManager.getGroupById(value) != null) {
                                    result = false;
                                }
                            } else if ("name".equals(field)) {
                                if (directoryManager.getGroupByName(value) != null) {
                                    result = false;
                                }
                            }
                        } else if ("grade".equals(type)) {
                            if ("id".equals(field)) {
                                if (directoryManager.getGradeById(value) != null) {
                                    result = false;
                                }
                            } else if ("name".equals(field)) {
                                if (directoryManager.getGradeByName(value) != null) {
                                    result = false;
                                }
                            }
                        } else if ("department".equals(type)) {
                            if ("id".equals(field)) {
                                if (directoryManager.getDepartmentById(value) != null) {
                                    result = false;
                                }
                            } else if ("name".equals(field)) {
                                if (directoryManager.getDepartmentByName(value) != null) {
                                    result = false;
                                }
                            }
                        }  else if ("organization".equals(type)) {
                            if ("id".equals(field)) {
                                if (directoryManager.getOrganization(value) != null) {
                                    result = false;
                                }
                            } else if ("name".equals(field)) {
                                if (directoryManager.getOrganizationByName(value) != null) {
                                    result = false;
                                }
                            }
                        }
                    }
                } else {
                    // With no type, any non-empty field selects the email check. The address must
                    // pass StringUtil.validateEmail, and the value then fails if UserDao counts
                    // any user already holding that email.
                    if (field != null && !"".equals(field)) {
                        if(!StringUtil.validateEmail(value, false)) {
                            String errorMsg = ResourceBundleUtil.getMessage("app.edm.message.invalidEmailFormat");
                            data.addFormError(id, errorMsg);
                            result = false;
                            return result;
                        }

                        UserDao userDao = (UserDao) FormUtil.getApplicationContext().getBean("userDao");
                        if (userDao.countUsers("where e.email = ?", new String[]{value}) != 0) {
                            result = false;
                        }

                    } else {
                        // A blank field means usernames. The name counts as taken if the directory
                        // has that user, or if a UserSecurity is present and reports that the data
                        // exists.
                        DirectoryManager directoryManager = (DirectoryManager) FormUtil.getApplicationContext().getBean("directoryManager");
                        UserSecurity us = DirectoryUtil.getUserSecurity();

                        if (directoryManager.getUserByUsername(value) != null || (us != null && us.isDataExist(value))) {
                            result = false;
                        }

                        // The format test runs after the existence test. A name with characters
                        // other than letters, digits, ".", "@", "_" and "-" gets only the
                        // usernameInvalid message, even when it also exists.
                        if(!value.matches("^[\\.@0-9a-zA-Z_-]+$")){
                            String errorMsg = ResourceBundleUtil.getMessage("console.directory.user.error.label.usernameInvalid");
                            data.addFormError(id, errorMsg);
                            result = false;
                            return result;
                        }
                    }
                }

                // Reached only by the lookup paths, so the errorMsg property is the single message
                // for a value already in use.
                if (!result) {
                    String errorMsg = this.getPropertyString("errorMsg");
                    data.addFormError(id, errorMsg);
                }
            }
        }

        return result;
    }

    /**
     * Serves the field options as a JSON array of value and label pairs. A non-admin gets 401 and
     * nothing else. Only the getField action is handled; any other action writes nothing.
     */
    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // check if user is admin
        boolean isAdmin = WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN");
        if (!isAdmin) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        
        String action = request.getParameter("action");
        if ("getField".equals(action)) {
            String type = request.getParameter("type");
            
            try {
                JSONArray jsonArray = new JSONArray();
                
                // A blank type means users, so the options are username with value "" and email
                // with value "email", matching validate's blank and non-blank field branches. Any
                // other type offers id and name.
                if (type == null || "".equals(type)) {
                    Map<String, String> option = new HashMap<String, String>();
                    option.put("value", "");
                    option.put("label", ResourceBundleUtil.getMessage("form.directoryuserexistvalidator.field.username"));
                    jsonArray.put(option);

                    Map<String, String> option2 = new HashMap<String, String>();
                    option2.put("value", "email");
                    option2.put("label", ResourceBundleUtil.getMessage("form.directoryuserexistvalidator.field.email"));
                    jsonArray.put(option2);
                } else {
                    Map<String, String> option = new HashMap<String, String>();
                    option.put("value", "id");
                    option.put("label", ResourceBundleUtil.getMessage("form.directoryuserexistvalidator.field.id"));
                    jsonArray.put(option);

                    Map<String, String> option2 = new HashMap<String, String>();
                    option2.put("value", "name");
                    option2.put("label", ResourceBundleUtil.getMessage("form.directoryuserexistvalidator.field.name"));
                    jsonArray.put(option2);
                }
                
                jsonArray.write(response.getWriter());
            } catch (Exception ex) {
                // The error is logged and the response is left without a body.
                LogUtil.error(this.getClass().getName(), ex, "Get field options Error!");
            }
        }
    }
}
