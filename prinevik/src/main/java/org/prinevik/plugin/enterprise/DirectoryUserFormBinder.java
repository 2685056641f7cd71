/*
 * Lets a form load, save and delete directory records: users, groups, organizations, departments
 * and grades. The kind of record comes from the configured "type" property. getType resolves that
 * kind once and also caches a map from directory field names to form field ids; getFieldMapping
 * reads that map, so getType must run before any mapping lookup. load, store and delete dispatch
 * on the kind to per-kind methods: a load builds one FormRow from the record, and a store reads
 * the first row and creates or updates the record by id. User employment data is handled either as
 * single fields or as JSON grids, and webService serves the per-type property definition to
 * administrators.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormDeleteBinder;
import org.prinevik.apps.form.model.FormLoadBinder;
import org.prinevik.apps.form.model.FormLoadElementBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormStoreBinder;
import org.prinevik.apps.form.model.FormStoreElementBinder;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.directory.dao.DepartmentDao;
import org.prinevik.directory.dao.EmploymentDao;
import org.prinevik.directory.dao.GradeDao;
import org.prinevik.directory.dao.GroupDao;
import org.prinevik.directory.dao.OrganizationDao;
import org.prinevik.directory.dao.RoleDao;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Grade;
import org.prinevik.directory.model.Group;
import org.prinevik.directory.model.Organization;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryUtil;
import org.prinevik.directory.model.service.UserSecurity;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.util.WorkflowUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance keeps its configuration state in type and mappingProperties. getType fills both on
 * its first call and every later load, store or delete reuses them.
 */
public class DirectoryUserFormBinder extends FormBinder implements FormLoadBinder, FormStoreBinder, FormDeleteBinder, FormLoadElementBinder, FormStoreElementBinder, PluginWebSupport {

    /**
     * Null means the type has not been resolved yet. getType sets it on first use and nothing
     * resets it afterwards.
     */
    protected String type = null;
    /**
     * Maps directory field names such as "firstName" to the form field ids that hold them. It
     * stays null until getType runs, and getFieldMapping dereferences it directly.
     */
    protected Map<String, Object> mappingProperties;

    /**
     * The five type strings select the branches in load, store and delete, and they also form the
     * suffix of the property file that webService reads.
     */
    protected static final String TYPE_USER = "user";
    protected static final String TYPE_GROUP = "group";
    protected static final String TYPE_ORGANIZATION = "organization";
    protected static final String TYPE_DEPARTMENT = "department";
    protected static final String TYPE_GRADE = "grade";

    @Override
    public String getName() {
        return "Directory Form Binder";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "To load and store form data to directory table.";
    }

    @Override
    public String getLabel() {
        return "Directory Form Binder";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    /**
     * Returns the shared property definition. The fields that depend on the chosen type are
     * fetched separately through webService with action getJson.
     */
    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/directoryUserFormBinder.json", null, true, null);
    }

    /**
     * Resolves the type lazily and caches it. A "type" property that is a Map supplies className
     * and properties; a missing or empty className falls back to user, but its properties map is
     * still taken as given. Any other value, null included, gives user with an empty mapping.
     * Example: {"className":"group","properties":{"groupName":"name"}} yields type "group", with
     * groupName read from form field "name".
     */
    protected String getType() {
        if (type == null) {
            Object typeObject = getProperty("type");
            if (typeObject != null && typeObject instanceof Map) {
                Map typeProperties = (Map) typeObject;

                // the selected directory object type and its field mappings
                type = (String) typeProperties.get("className");
                if (type == null || type.isEmpty()) {
                    type = TYPE_USER;
                }
                mappingProperties = (Map) typeProperties.get("properties");
            } else {
                type = TYPE_USER;
                mappingProperties = new HashMap();
            }
        }
        return type;
    }

    /**
     * Translates a directory field name into the form field id configured for it. An unmapped
     * field, or one mapped to null or "", returns the name itself. Example: with
     * {"email":"mail","locale":""}, "email" gives "mail", "locale" gives "locale" and "firstName"
     * gives "firstName". mappingProperties must already be set by getType.
     */
    protected String getFieldMapping(String field) {

        if (mappingProperties.containsKey(field)) {
            String fieldId = (String) mappingProperties.get(field);
            if (fieldId != null && !fieldId.isEmpty()) {
                return fieldId;
            }
        }
        return field;
    }

    /**
     * A null primary key or an unrecognised type returns an empty row set. Otherwise the per-kind
     * loader returns at most one row, and returns none when the record does not exist.
     */
    @Override
    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        if (primaryKey != null) {
            String objectType = getType();
            if (TYPE_USER.equals(objectType)) {
                return loadUser(element, primaryKey, formData);
            } else if (TYPE_GROUP.equals(objectType)) {
                return loadGroup(element, primaryKey, formData);
            } else if (TYPE_ORGANIZATION.equals(objectType)) {
                return loadOrganization(element, primaryKey, formData);
            } else if (TYPE_DEPARTMENT.equals(objectType)) {
                return loadDepartment(element, primaryKey, formData);
            } else if (TYPE_GRADE.equals(objectType)) {
                return loadGrade(element, primaryKey, formData);
            }
        }
        return new FormRowSet();
    }

    /**
     * Null or empty rows are returned unchanged and the directory is not touched. An unrecognised
     * type does the same. Each per-kind store method also hands back the same rows it was given.
     */
    @Override
    public FormRowSet store(Element element, FormRowSet rows, FormData formData) {
        if (rows != null && !rows.isEmpty()) {
            String objectType = getType();
            if (TYPE_USER.equals(objectType)) {
                return storeUser(element, rows, formData);
            } else if (TYPE_GROUP.equals(objectType)) {
                return storeGroup(element, rows, formData);
            } else if (TYPE_ORGANIZATION.equals(objectType)) {
                return storeOrganization(element, rows, formData);
            } else if (TYPE_DEPARTMENT.equals(objectType)) {
                return storeDepartment(element, rows, formData);
            } else if (TYPE_GRADE.equals(objectType)) {
                return storeGrade(element, rows, formData);
            }
        }
        return rows;
    }

    /**
     * Builds one row for the user with the given username. Null text fields become "" so the form
     * shows blanks rather than missing values. The row's "id" always holds the username, whatever
     * the mapping says.
     */
    protected FormRowSet loadUser(Element element, String primaryKey, FormData formData) {
        FormRowSet rows = new FormRowSet();

        UserDao userDao = (UserDao) FormUtil.getApplicationContext().getBean("userDao");
        User user = userDao.getUser(primaryKey);
        if (user != null) {
            FormRow row = new FormRow();
            row.put("id", user.getUsername());
            row.put(getFieldMapping("username"), user.getUsername());
            row.put(getFieldMapping("firstName"), (user.getFirstName() != null) ? user.getFirstName() : "");
            row.put(getFieldMapping("lastName"), (user.getLastName() != null) ? user.getLastName() : "");
            row.put(getFieldMapping("email"), (user.getEmail() != null) ? user.getEmail() : "");
            // A null active flag is written as "0". Any other stored integer is written as its
            // decimal string.
            row.put(getFieldMapping("active"), Integer.toString((user.getActive() != null) ? user.getActive() : 0));
            row.put(getFieldMapping("timeZone"), (user.getTimeZone() != null) ? user.getTimeZone() : "");
            row.put(getFieldMapping("locale"), (user.getLocale() != null) ? user.getLocale() : "");

            // Role ids are joined with a trailing separator. For example, roles R1 and R2 give
            // "R1;R2;", in the collection's iteration order. storeUser splits this same format on
            // ";" when saving.
            String roleIds = "";
            Collection<Role> roles = user.getRoles();
            if (roles != null && !roles.isEmpty()) {
                for (Role role : roles) {
                    roleIds += role.getId() + ";";
                }
            }
            row.put(getFieldMapping("userRoles"), roleIds);

            String groupIds = "";
            Collection<Group> groups = user.getGroups();
            if (groups != null && !groups.isEmpty()) {
                for (Group group : groups) {
                    groupIds += group.getId() + ";";
                }
            }
            row.put(getFieldMapping("groups"), groupIds);

            // Employment keys are added only when the user has at least one employment. Without
            // employments the row carries no employee code, dates, organization or reportTo keys
            // at all.
            if (user.getEmployments() != null && !user.getEmployments().isEmpty()) {
                // This yyyy-MM-dd pattern matches the one storeUser uses to parse dates, so a
                // loaded date can be saved back unchanged.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                // Only the first employment from the iterator supplies the single-valued fields
                // such as code, job title and dates.
                Employment employment = user.getEmployments().iterator().next();
                row.put(getFieldMapping("employeeCode"), (employment.getEmployeeCode() != null) ? employment.getEmployeeCode() : "");
                row.put(getFieldMapping("jobTitle"), (employment.getRole() != null) ? employment.getRole() : "");

                row.put(getFieldMapping("startDate"), (employment.getStartDate() != null) ? df.format(employment.getStartDate()) : "");
                row.put(getFieldMapping("endDate"), (employment.getEndDate() != null) ? df.format(employment.getEndDate()) : "");

                // Grid mode applies only when the mapping for useGridForOrgChart is literally
                // "true". With no mapping, getFieldMapping returns the name "useGridForOrgChart"
                // itself, so single-field mode is the default.
                if (!"true".equals(getFieldMapping("useGridForOrgChart"))) {
                    row.put(getFieldMapping("organization"), (employment.getOrganizationId() != null) ? employment.getOrganizationId() : "");
                    row.put(getFieldMapping("department"), (employment.getDepartmentId() != null) ? employment.getDepartmentId() : "");
                    // "1" when this employment has any HOD entries, otherwise "0".
                    row.put(getFieldMapping("isHod"), (employment.getHods() != null && !employment.getHods().isEmpty()) ? "1" : "0");
                    row.put(getFieldMapping("grade"), (employment.getGradeId() != null) ? employment.getGradeId() : "");
                } else {
                    //grid code
                    try {
                        // Each employment with a department adds one department object, so
                        // repeated departments are not merged. Grades are de-duplicated through
                        // gradeIds: two employments with grade G1 produce a single G1 entry. The
                        // object keys are the mapped field ids, which are the same keys storeUser
                        // reads back from the grid JSON.
                        JSONArray departments = new JSONArray();
                        JSONArray grades = new JSONArray();
                        Set<String> gradeIds = new HashSet<>();

                        for (Employment e : user.getEmployments()) {
                            if (e.getDepartmentId() != null) {
                                JSONObject obj = new JSONObject();
                                obj.put(getFieldMapping("organization"), e.getOrganizationId());
                                obj.put(getFieldMapping("department"), e.getDepartmentId());
                                obj.put(getFieldMapping("isHod"), (e.getHods() != null && !e.getHods().isEmpty()) ? "1" : "0");
                                departments.put(obj);
                            }
                            if (e.getGradeId() != null && !gradeIds.contains(e.getGradeId())) {
                                JSONObject obj = new JSONObject();
                                obj.put(getFieldMapping("organization"), e.getOrganizationId());
                                obj.put(getFieldMapping("grade"), e.getGradeId());
                                grades.put(obj);
                                gradeIds.add(e.getGradeId());
                            }
                        }
                        row.put(getFieldMapping("departmentGrid"), departments.toString());
                        row.put(getFieldMapping("gradeGrid"), grades.toString());

                    } catch (Exception e) {
                        LogUtil.error(getClassName(), e, "");
                    }
                }
                // When several employments have a report-to link, each one overwrites the key, so
                // the last employment in iteration order wins. The stored value is the user id
                // reached through the report-to employment.
                for (Employment e : user.getEmployments()) {
                    if (e.getEmploymentReportTo() != null) {
                        row.put(getFieldMapping("reportTo"), e.getEmploymentReportTo().getReportTo().getUser().getId());
                    }
                }
                // Guarantees the reportTo key is present, set to "", even when no employment has a
                // report-to link.
                if (!row.containsKey(getFieldMapping("reportTo"))) {
                    row.put(getFieldMapping("reportTo"), "");
                }
            }
            rows.add(row);
        }

        return rows;
    }

    /**
     * Builds one row for the group, with its organization given by id, or "" when the group has
     * none.
     */
    protected FormRowSet loadGroup(Element element, String primaryKey, FormData formData) {
        FormRowSet rows = new FormRowSet();

        GroupDao groupDao = (GroupDao) FormUtil.getApplicationContext().getBean("groupDao");
        Group group = groupDao.getGroup(primaryKey);
        if (group != null) {
            FormRow row = new FormRow();
            row.put("id", group.getId());
            row.put(getFieldMapping("groupId"), group.getId());
            row.put(getFieldMapping("groupName"), (group.getName() != null) ? group.getName() : "");
            row.put(getFieldMapping("groupDesc"), (group.getDescription() != null) ? group.getDescription() : "");
            row.put(getFieldMapping("organization"), (group.getOrganization() != null) ? group.getOrganization().getId() : "");

            rows.add(row);
        }

        return rows;
    }

    /**
     * Builds one row for the organization, with name and description blanked when null.
     */
    protected FormRowSet loadOrganization(Element element, String primaryKey, FormData formData) {
        FormRowSet rows = new FormRowSet();

        OrganizationDao orgDao = (OrganizationDao) FormUtil.getApplicationContext().getBean("organizationDao");
        Organization org = orgDao.getOrganization(primaryKey);
        if (org != null) {
            FormRow row = new FormRow();
            row.put("id", org.getId());
            row.put(getFieldMapping("organizationId"), org.getId());
            row.put(getFieldMapping("organizationName"), (org.getName() != null) ? org.getName() : "");
            row.put(getFieldMapping("organizationDesc"), (org.getDescription() != null) ? org.getDescription() : "");

            rows.add(row);
        }

        return rows;
    }

    /**
     * Builds one row for the department. parent holds the parent department's id, and hod holds
     * the head's username rather than the user id.
     */
    protected FormRowSet loadDepartment(Element element, String primaryKey, FormData formData) {
        FormRowSet rows = new FormRowSet();

        DepartmentDao deptDao = (DepartmentDao) FormUtil.getApplicationContext().getBean("departmentDao");
        Department dept = deptDao.getDepartment(primaryKey);
        if (dept != null) {
            FormRow row = new FormRow();
            row.put("id", dept.getId());
            row.put(getFieldMapping("departmentId"), dept.getId());
            row.put(getFieldMapping("departmentName"), (dept.getName() != null) ? dept.getName() : "");
            row.put(getFieldMapping("departmentDesc"), (dept.getDescription() != null) ? dept.getDescription() : "");
            row.put(getFieldMapping("organization"), (dept.getOrganization() != null) ? dept.getOrganization().getId() : "");
            row.put(getFieldMapping("parent"), (dept.getParent() != null) ? dept.getParent().getId() : "");
            row.put(getFieldMapping("hod"), (dept.getHod() != null) ? dept.getHod().getUser().getUsername() : "");

            rows.add(row);
        }

        return rows;
    }

    /**
     * Builds one row for the grade, with its organization given by id, or "" when the grade has
     * none.
     */
    protected FormRowSet loadGrade(Element element, String primaryKey, FormData formData) {
        FormRowSet rows = new FormRowSet();

        GradeDao gradeDao = (GradeDao) FormUtil.getApplicationContext().getBean("gradeDao");
        Grade grade = gradeDao.getGrade(primaryKey);
        if (grade != null) {
            FormRow row = new FormRow();
            row.put("id", grade.getId());
            row.put(getFieldMapping("gradeId"), grade.getId());
            row.put(getFieldMapping("gradeName"), (grade.getName() != null) ? grade.getName() : "");
            row.put(getFieldMapping("gradeDesc"), (grade.getDescription() != null) ? grade.getDescription() : "");
            row.put(getFieldMapping("organization"), (grade.getOrganization() != null) ? grade.getOrganization().getId() : "");

            rows.add(row);
        }

        return rows;
    }

    /**
     * Saves the user from the first row only. Any field whose mapped property is null is left
     * unchanged on an existing user, while "" is written through. The steps run in a fixed order:
     * save the user, then save its employment, then apply HOD, report-to and grade or grid
     * changes, because those later DAO calls refer to the saved user and employment.
     */
    public FormRowSet storeUser(Element element, FormRowSet rows, FormData formData) {

        UserSecurity us = DirectoryUtil.getUserSecurity();
        UserDao userDao = (UserDao) FormUtil.getApplicationContext().getBean("userDao");
        RoleDao roleDao = (RoleDao) FormUtil.getApplicationContext().getBean("roleDao");
        GroupDao groupDao = (GroupDao) FormUtil.getApplicationContext().getBean("groupDao");
        OrganizationDao orgDao = (OrganizationDao) FormUtil.getApplicationContext().getBean("organizationDao");
        DepartmentDao deptDao = (DepartmentDao) FormUtil.getApplicationContext().getBean("departmentDao");
        GradeDao gradeDao = (GradeDao) FormUtil.getApplicationContext().getBean("gradeDao");
        EmploymentDao employmentDao = (EmploymentDao) FormUtil.getApplicationContext().getBean("employmentDao");

        // Only the first row is read; any further rows are ignored but are still returned.
        FormRow row = rows.get(0);
        String username = row.getId();
        // A non-empty username field takes precedence over the row id. Example: with row id "u1",
        // a username field "jdoe" gives "jdoe", while an empty username field gives "u1".
        if (row.getProperty(getFieldMapping("username")) != null && !row.getProperty(getFieldMapping("username")).isEmpty()) {
            username = row.getProperty(getFieldMapping("username"));
        }
        String firstName = row.getProperty(getFieldMapping("firstName"));
        String lastName = row.getProperty(getFieldMapping("lastName"));
        String email = row.getProperty(getFieldMapping("email"));
        String password = row.getProperty(getFieldMapping("password"));
        // Only the exact string "1" means active; anything else, null included, gives 0.
        Integer active = "1".equals(row.getProperty(getFieldMapping("active"))) ? 1 : 0;
        String timeZone = row.getProperty(getFieldMapping("timeZone"));
        String locale = row.getProperty(getFieldMapping("locale"));
        String userRoles = row.getProperty(getFieldMapping("userRoles"));
        String groups = row.getProperty(getFieldMapping("groups"));

        String employeeCode = row.getProperty(getFieldMapping("employeeCode"));
        String jobTitle = row.getProperty(getFieldMapping("jobTitle"));
        String organization = row.getProperty(getFieldMapping("organization"));
        String department = row.getProperty(getFieldMapping("department"));
        String isHod = row.getProperty(getFieldMapping("isHod"));
        String grade = row.getProperty(getFieldMapping("grade"));
        String startDate = row.getProperty(getFieldMapping("startDate"));
        String endDate = row.getProperty(getFieldMapping("endDate"));
        String reportTo = row.getProperty(getFieldMapping("reportTo"));

        // check if user exists
        User user = userDao.getUser(username);
        Boolean isAdd = true;
        if (user == null) {
            // user not found, create new user
            user = new User();
            user.setId(username);
            user.setUsername(username);
            user.setTimeZone("0");
            user.setActive(active);
        } else {
            // On an existing user the active flag changes only when the field is present, so an
            // absent field does not deactivate the account.
            if (row.getProperty(getFieldMapping("active")) != null) {
                user.setActive(active);
            }
            isAdd = false;
        }

        if (firstName != null) {
            user.setFirstName(firstName);
        }
        if (lastName != null) {
            user.setLastName(lastName);
        }
        if (email != null) {
            user.setEmail(email);
        }

        // A non-empty password is passed through SecurityUtil.decrypt before it is hashed. A null
        // or empty value leaves the stored password unchanged.
        if (password != null && !password.isEmpty()) {
            password = SecurityUtil.decrypt(password);
        }

        if (password != null && !password.isEmpty()) {
            // When a UserSecurity is configured it produces the stored password from the username
            // and password. Otherwise an MD5 hex digest is stored. The confirm password is set to
            // the decrypted value.
            if (us != null) {
                user.setPassword(us.encryptPassword(username, password));
            } else {
                user.setPassword(StringUtil.md5Base16(password));
            }
            user.setConfirmPassword(password);
        }

        if (timeZone != null) {
            user.setTimeZone(timeZone);
        }
        if (locale != null) {
            user.setLocale(locale);
        }

        // A present roles field replaces the whole role set. Ids for which getRole returns null
        // are skipped, so a value naming only unknown roles leaves the user with no roles. The
        // trailing ";" from loadUser yields no extra element, because split drops trailing empty
        // strings.
        if (userRoles != null) {
            String roles[] = userRoles.split(";");
            Set roleSet = new HashSet();
            for (String role : roles) {
                Role r = roleDao.getRole(role);
                if (r != null) {
                    roleSet.add(r);
                }
            }
            user.setRoles(roleSet);
        }

        // Groups follow the same replace-all rule as roles. A null field keeps the current groups.
        if (groups != null) {
            String groupsList[] = groups.split(";");
            Set groupSet = new HashSet();
            for (String group : groupsList) {
                Group g = groupDao.getGroup(group);
                if (g != null) {
                    groupSet.add(g);
                }
            }
            user.setGroups(groupSet);
        }

        // The user is saved before any employment work, because the employment and assignment
        // calls below refer to the user's id.
        if (isAdd) {
            userDao.addUser(user);
            if (us != null) {
                us.insertUserPostProcessing(user);
            }
        } else {
            userDao.updateUser(user);
            if (us != null) {
                us.updateUserPostProcessing(user);
            }
        }

        // work with user employments
        String prevDepartmentId = null;
        Employment employment = null;
        // A new user always gets a fresh employment. An existing user reuses the first employment,
        // and the catch covers an empty or null collection by creating a fresh one.
        if (isAdd) {
            employment = new Employment();
            employment.setUserId(user.getId());
            employment.setUser(user);
        } else {
            try {
                employment = user.getEmployments().iterator().next();
            } catch (Exception e) {
                employment = new Employment();
                employment.setUserId(user.getId());
                employment.setUser(user);
            }
        }
        // The department is captured before this save changes it, so the HOD step below can still
        // reach the department the user is leaving.
        prevDepartmentId = employment.getDepartmentId();
        if (employeeCode != null) {
            employment.setEmployeeCode(employeeCode);
        }
        if (jobTitle != null) {
            employment.setRole(jobTitle);
        }

        // if not org chart, set org and dept from main command
        if (!"true".equals(getFieldMapping("useGridForOrgChart"))) {
            if (organization != null) {
                Organization org = orgDao.getOrganization(organization);
                if (org != null) {
                    employment.setOrganizationId(organization);
                } else {
                    employment.setOrganizationId(null);
                }
            }
            if (department != null) {
                Department dept = deptDao.getDepartment(department);
                if (dept != null) {
                    employment.setDepartmentId(department);
                } else {
                    employment.setDepartmentId(null);
                }
            }
        }

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Dates must be yyyy-MM-dd. A parse failure is logged and skips the remaining date: a bad
        // startDate also leaves endDate unset. The employment is saved either way.
        try {
            if (startDate != null && startDate.trim().length() > 0) {
                employment.setStartDate(df.parse(startDate));
            }
            if (endDate != null && endDate.trim().length() > 0) {
                employment.setEndDate(df.parse(endDate));
            }
        } catch (Exception e) {
            LogUtil.error(this.getClass().getName(), e, "Set Employee Date error");
        }
        // An employment without an id has not been persisted yet, so it is added rather than
        // updated.
        if (employment.getId() == null) {
            employment.setUser(user);
            employmentDao.addEmployment(employment);
        } else {
            employmentDao.updateEmployment(employment);
        }

        // if not org chart, make as hod from main command
        if (!"true".equals(getFieldMapping("useGridForOrgChart"))) {

            // With "1" and a non-blank department, whoever heads the previous department is
            // unassigned first, even if that is another user, and then this user becomes head of
            // the new department. Example: moving from D1, headed by user X, to D2 unassigns X
            // from D1 and assigns this user to D2.
            if ("1".equals(isHod) && department != null && department.trim().length() > 0) {
                // make user department hod
                if (prevDepartmentId != null) {
                    User prevHod = userDao.getHodByDepartmentId(prevDepartmentId);
                    if (prevHod != null) {
                        employmentDao.unassignUserAsDepartmentHOD(prevHod.getId(), prevDepartmentId);
                    }
                }
                employmentDao.assignUserAsDepartmentHOD(user.getId(), department);

            } else if ("0".equals(isHod) && prevDepartmentId != null) {

                User prevHod = userDao.getHodByDepartmentId(prevDepartmentId);
                if (prevHod != null && prevHod.getId().equals(user.getId())) {
                    employmentDao.unassignUserAsDepartmentHOD(prevHod.getId(), prevDepartmentId);
                }
            }
        }

        // assign report to
        if (reportTo != null && !reportTo.equals(username)) {
            if (!reportTo.isEmpty()) {
                employmentDao.assignUserReportTo(username, reportTo);
            } else {
                employmentDao.unassignUserReportTo(username);
            }
        }

        // if org chart, check department related from grid
        if ("true".equals(getFieldMapping("useGridForOrgChart"))) {
            //grid code
            Set<String> existingDepartments = new HashSet<String>();
            Set<String> existingHods = new HashSet<String>();
            Set<String> existingGrades = new HashSet<String>();

            if (user.getEmployments() != null && !user.getEmployments().isEmpty()) {
                for (Employment e : user.getEmployments()) {
                    if (e.getDepartmentId() != null) {
                        existingDepartments.add(e.getDepartmentId());
                    }
                    if (e.getHods() != null && !e.getHods().isEmpty()) {
                        // HOD status is tracked per department id, so the set holds the
                        // departments this user currently heads.
                        existingHods.add(e.getDepartmentId());
                    }
                    if (e.getGradeId() != null) {
                        existingGrades.add(e.getGradeId());
                    }
                }
            }

            // modify employment
            try {
                String departmentGrid = row.getProperty(getFieldMapping("departmentGrid"));
                // A missing or empty department grid skips reconciliation entirely, which keeps
                // every current department and HOD assignment. Example: current {D1,D2} with grid
                // [D2,D3] assigns D3 and unassigns D1.
                if (departmentGrid != null && !departmentGrid.isEmpty()) {
                    JSONArray departments = new JSONArray(departmentGrid);
                    for (int i = 0; i < departments.length(); i++) {
                        String deptId = departments.getJSONObject(i).getString(getFieldMapping("department"));

                        if (existingDepartments.contains(deptId)) {
                            existingDepartments.remove(deptId);
                        } else {
                            employmentDao.assignUserToDepartment(user.getId(), deptId);
                        }

                        // The value is read with get and toString, so both a numeric 1 and a
                        // string "1" in the JSON count as HOD.
                        String eIsHod = departments.getJSONObject(i).get(getFieldMapping("isHod")).toString();

                        if ("1".equalsIgnoreCase(eIsHod)) {
                            if (existingHods.contains(deptId)) {
                                existingHods.remove(deptId);
                            } else {
                                employmentDao.assignUserAsDepartmentHOD(user.getId(), deptId);
                            }
                        }
                    }

                    // remove if any previous hods
                    for (String d : existingHods) {
                        employmentDao.unassignUserAsDepartmentHOD(user.getId(), d);
                    }

                    for (String d : existingDepartments) {
                        employmentDao.unassignUserFromDepartment(user.getId(), d);
                    }
                }
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "");
            }
            try {
                // The grade grid is reconciled the same way. Example: current {G1} with grid [G2]
                // assigns G2 and unassigns G1, while an empty grid leaves grades untouched.
                String gradeGrid = row.getProperty(getFieldMapping("gradeGrid"));
                if (gradeGrid != null && !gradeGrid.isEmpty()) {
                    JSONArray grades = new JSONArray(gradeGrid);
                    for (int i = 0; i < grades.length(); i++) {
                        String gradeId = grades.getJSONObject(i).getString(getFieldMapping("grade"));
                        if (existingGrades.contains(gradeId)) {
                            existingGrades.remove(gradeId);
                        } else {
                            employmentDao.assignUserToGrade(user.getId(), gradeId);
                        }
                    }
                    for (String gradeId : existingGrades) {
                        employmentDao.unassignUserFromGrade(user.getId(), gradeId);
                    }
                }
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "");
            }
        } else {
            // assign user to grade if exists
            if (grade != null) {
                Grade g = gradeDao.getGrade(grade);
                if (g != null) {
                    employmentDao.assignUserToGrade(user.getId(), grade);
                } else if (employment.getGradeId() != null && !employment.getGradeId().isEmpty()) {
                    employmentDao.unassignUserFromGrade(user.getId(), employment.getGradeId());
                }
            }
        }

        return rows;
    }

    /**
     * Saves the group from the first row. The id comes from the groupId field when it is
     * non-empty, otherwise from the row id. A missing group is created; an existing one is
     * updated, with null fields left unchanged.
     */
    public FormRowSet storeGroup(Element element, FormRowSet rows, FormData formData) {

        GroupDao groupDao = (GroupDao) FormUtil.getApplicationContext().getBean("groupDao");
        OrganizationDao orgDao = (OrganizationDao) FormUtil.getApplicationContext().getBean("organizationDao");

        FormRow row = rows.get(0);
        String groupId = row.getId();
        if (row.getProperty(getFieldMapping("groupId")) != null && !row.getProperty(getFieldMapping("groupId")).isEmpty()) {
            groupId = row.getProperty(getFieldMapping("groupId"));
        }
        String groupName = row.getProperty(getFieldMapping("groupName"));
        String groupDesc = row.getProperty(getFieldMapping("groupDesc"));
        String organization = row.getProperty(getFieldMapping("organization"));

        // check if group exists
        Group group = groupDao.getGroup(groupId);
        Boolean isAdd = true;
        if (group == null) {
            // group not found, create new group
            group = new Group();
            group.setId(groupId);
        } else {
            isAdd = false;
        }

        if (groupName != null) {
            group.setName(groupName);
        }
        if (groupDesc != null) {
            group.setDescription(groupDesc);
        }

        // A present organization field that does not resolve to a record clears the group's
        // organization.
        if (organization != null) {
            Organization org = orgDao.getOrganization(organization);
            if (org != null) {
                group.setOrganization(org);
            } else {
                group.setOrganization(null);
            }
        }

        if (isAdd) {
            groupDao.addGroup(group);
        } else {
            groupDao.updateGroup(group);
        }

        return rows;
    }

    /**
     * Saves the organization from the first row, using the same id precedence and create-or-update
     * rule as the other store methods. Null name or description fields keep the current values.
     */
    public FormRowSet storeOrganization(Element element, FormRowSet rows, FormData formData) {

        OrganizationDao orgDao = (OrganizationDao) FormUtil.getApplicationContext().getBean("organizationDao");

        FormRow row = rows.get(0);
        String organizationId = row.getId();
        if (row.getProperty(getFieldMapping("organizationId")) != null && !row.getProperty(getFieldMapping("organizationId")).isEmpty()) {
            organizationId = row.getProperty(getFieldMapping("organizationId"));
        }
        String organizationName = row.getProperty(getFieldMapping("organizationName"));
        String organizationDesc = row.getProperty(getFieldMapping("organizationDesc"));

        // check if organization exists
        Organization org = orgDao.getOrganization(organizationId);
        Boolean isAdd = true;
        if (org == null) {
            // organization not found, create new organization
            org = new Organization();
            org.setId(organizationId);
        } else {
            isAdd = false;
        }

        if (organizationName != null) {
            org.setName(organizationName);
        }
        if (organizationDesc != null) {
            org.setDescription(organizationDesc);
        }

        if (isAdd) {
            orgDao.addOrganization(org);
        } else {
            orgDao.updateOrganization(org);
        }

        return rows;
    }

    /**
     * Saves the department from the first row, including its organization, parent and head. The
     * head is assigned only after the department itself is saved.
     */
    public FormRowSet storeDepartment(Element element, FormRowSet rows, FormData formData) {

        DepartmentDao deptDao = (DepartmentDao) FormUtil.getApplicationContext().getBean("departmentDao");
        OrganizationDao orgDao = (OrganizationDao) FormUtil.getApplicationContext().getBean("organizationDao");
        EmploymentDao employmentDao = (EmploymentDao) FormUtil.getApplicationContext().getBean("employmentDao");

        FormRow row = rows.get(0);
        String departmentId = row.getId();
        if (row.getProperty(getFieldMapping("departmentId")) != null && !row.getProperty(getFieldMapping("departmentId")).isEmpty()) {
            departmentId = row.getProperty(getFieldMapping("departmentId"));
        }
        String departmentName = row.getProperty(getFieldMapping("departmentName"));
        String departmentDesc = row.getProperty(getFieldMapping("departmentDesc"));
        String organization = row.getProperty(getFieldMapping("organization"));
        String parent = row.getProperty(getFieldMapping("parent"));
        String hod = row.getProperty(getFieldMapping("hod"));

        // check if department exists
        Department department = deptDao.getDepartment(departmentId);
        Boolean isAdd = true;
        if (department == null) {
            // department not found, create new department
            department = new Department();
            department.setId(departmentId);
        } else {
            isAdd = false;
        }

        if (departmentName != null) {
            department.setName(departmentName);
        }
        if (departmentDesc != null) {
            department.setDescription(departmentDesc);
        }

        if (organization != null) {
            Organization org = orgDao.getOrganization(organization);
            if (org != null) {
                department.setOrganization(org);
            } else {
                department.setOrganization(null);
            }
        }
        // A parent equal to the department's own id is ignored, which keeps the department from
        // becoming its own parent. An unknown parent id clears the parent.
        if (parent != null && !parent.equals(departmentId)) {
            Department dept = deptDao.getDepartment(parent);
            if (dept != null) {
                department.setParent(dept);
            } else {
                department.setParent(null);
            }
        }

        if (isAdd) {
            deptDao.addDepartment(department);
        } else {
            deptDao.updateDepartment(department);
        }

        // A non-empty hod value names the user to make head. An empty or absent value leaves the
        // current head in place.
        if (hod != null && !hod.isEmpty()) {
            employmentDao.assignUserAsDepartmentHOD(hod, departmentId);
        }

        return rows;
    }

    /**
     * Saves the grade from the first row, using the same id precedence and create-or-update rule.
     * An unknown organization id clears the grade's organization.
     */
    public FormRowSet storeGrade(Element element, FormRowSet rows, FormData formData) {

        GradeDao gradeDao = (GradeDao) FormUtil.getApplicationContext().getBean("gradeDao");
        OrganizationDao orgDao = (OrganizationDao) FormUtil.getApplicationContext().getBean("organizationDao");

        FormRow row = rows.get(0);
        String gradeId = row.getId();
        if (row.getProperty(getFieldMapping("gradeId")) != null && !row.getProperty(getFieldMapping("gradeId")).isEmpty()) {
            gradeId = row.getProperty(getFieldMapping("gradeId"));
        }
        String gradeName = row.getProperty(getFieldMapping("gradeName"));
        String gradeDesc = row.getProperty(getFieldMapping("gradeDesc"));
        String organization = row.getProperty(getFieldMapping("organization"));

        // check if grade exists
        Grade grade = gradeDao.getGrade(gradeId);
        Boolean isAdd = true;
        if (grade == null) {
            // grade not found, create new grade
            grade = new Grade();
            grade.setId(gradeId);
        } else {
            isAdd = false;
        }

        if (gradeName != null) {
            grade.setName(gradeName);
        }
        if (gradeDesc != null) {
            grade.setDescription(gradeDesc);
        }

        if (organization != null) {
            Organization org = orgDao.getOrganization(organization);
            if (org != null) {
                grade.setOrganization(org);
            } else {
                grade.setOrganization(null);
            }
        }

        if (isAdd) {
            gradeDao.addGrade(grade);
        } else {
            gradeDao.updateGrade(grade);
        }

        return rows;
    }

    /**
     * Only callers in ROLE_ADMIN get a response body; anyone else receives 401. Action getJson
     * returns the property definition for the requested type, and every other action, or no
     * action, returns 204 with no body.
     */
    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean isAdmin = WorkflowUtil.isCurrentUserInRole("ROLE_ADMIN");

        if (!isAdmin) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        String action = request.getParameter("action");
        if ("getJson".equals(action)) {
            String value = request.getParameter("value");
            String output = "";
            // A missing value writes an empty body. An empty or unrecognised value is replaced by
            // user, so the resource name is always built from one of the five type strings.
            if (value != null) {
                if (value.isEmpty() || (!TYPE_USER.equals(value)
                        && !TYPE_GROUP.equals(value)
                        && !TYPE_ORGANIZATION.equals(value)
                        && !TYPE_DEPARTMENT.equals(value)
                        && !TYPE_GRADE.equals(value))) {
                    value = TYPE_USER;
                }
                output = AppUtil.readPluginResource(this.getClass().getName(), "/properties/form/directoryUserFormBinder_" + value + ".json", null, true, null);
            }
            response.getWriter().write(output);
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * Deletes one record of the configured type for each row, using the row id. The grid, subform,
     * abort and file flags are not consulted, and null rows do nothing.
     */
    @Override
    public void delete(Element element, FormRowSet rows, FormData formData, boolean deleteGrid, boolean deleteSubform, boolean abortProcess, boolean deleteFiles) {
        if (rows != null) {
            String objectType = getType();

            for (FormRow r : rows) {
                // delete the directory object of the configured type
                if (TYPE_USER.equals(objectType)) {
                    UserDao userDao = (UserDao) FormUtil.getApplicationContext().getBean("userDao");
                    userDao.deleteUser(r.getId());
                } else if (TYPE_GROUP.equals(objectType)) {
                    GroupDao groupDao = (GroupDao) FormUtil.getApplicationContext().getBean("groupDao");
                    groupDao.deleteGroup(r.getId());
                } else if (TYPE_ORGANIZATION.equals(objectType)) {
                    OrganizationDao orgDao = (OrganizationDao) FormUtil.getApplicationContext().getBean("organizationDao");
                    orgDao.deleteOrganization(r.getId());
                } else if (TYPE_DEPARTMENT.equals(objectType)) {
                    DepartmentDao deptDao = (DepartmentDao) FormUtil.getApplicationContext().getBean("departmentDao");
                    deptDao.deleteDepartment(r.getId());
                } else if (TYPE_GRADE.equals(objectType)) {
                    GradeDao gradeDao = (GradeDao) FormUtil.getApplicationContext().getBean("gradeDao");
                    gradeDao.deleteGrade(r.getId());
                }
            }
        }
    }
}
