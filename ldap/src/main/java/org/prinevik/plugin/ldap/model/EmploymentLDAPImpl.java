/*
 * An Employment whose grade, department, subordinates, heads of department and manager are looked
 * up in LDAP on first access and then cached through the inherited setters. Each lookup starts
 * from the base search filter LDAPUtil gives for the target type, adds an equality condition
 * joining a value from the user's raw attributes to an attribute of the target entries, and maps
 * hits with the matching attribute mapper. The user must be a UserLDAPImpl, as set by the
 * employment mappers, because the lookups read its attributes.
 */
package org.prinevik.plugin.ldap.model;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attribute;

import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.EmploymentReportTo;
import org.prinevik.directory.model.Grade;
import org.prinevik.directory.model.Organization;
import org.prinevik.plugin.ldap.LDAPUtil;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;

public class EmploymentLDAPImpl extends Employment {

    private Map properties;

    public EmploymentLDAPImpl(Map properties) {
        this.properties = properties;
    }

    /**
     * Casts the user set by the mapper; a user of another type would throw ClassCastException.
     */
    public UserLDAPImpl getUserLDAPImpl() {
        return (UserLDAPImpl) this.getUser();
    }

    @Override
    public Grade getGrade() {
        // The cast expects any cached grade to be a GradeLDAPImpl; null means not loaded yet.
        GradeLDAPImpl grade = (GradeLDAPImpl) super.getGrade();
        if (grade == null) {
            // Load grade from LDAP
            Map gradeAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_GRADE);
            Map userAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);
            try {
                LdapTemplate lTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_GRADE);
                if (lTemplate != null) {
                    LDAPUtil.debug(properties, this.getClass().getName(), "Load grade for user:" + this.getUser().getUsername());
                    AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_GRADE);
                    // Two join directions are supported: the user entry's grade attribute matched
                    // against the grade entries' mappedToGradeAttr, or else the grade entries'
                    // users attribute matched against the user's mappedToUserAttr value. If
                    // neither pair is configured only the base filter applies.
                    if (userAttr.get("grade") != null && userAttr.get("mappedToGradeAttr") != null) {
                        filter.and(new EqualsFilter(userAttr.get("mappedToGradeAttr").toString(), this.getUserLDAPImpl().getAttributes().get(userAttr.get("grade").toString()).get().toString()));
                    } else if (gradeAttr.get("users") != null && gradeAttr.get("mappedToUserAttr") != null) {
                        filter.and(new EqualsFilter(gradeAttr.get("users").toString(), this.getUserLDAPImpl().getAttributes().get(gradeAttr.get("mappedToUserAttr").toString()).get().toString()));
                    }
                    LDAPUtil.debug(properties, this.getClass().getName(), "filter: " + filter.encode());
                    List<GradeLDAPImpl> gradeList = LDAPUtil.getList(properties, lTemplate, filter, new GradeAttributeMapper(properties));
                    // Only the first hit is kept and cached; with none, null is returned and the
                    // next call searches again.
                    if (gradeList.size() > 0) {
                        grade = gradeList.get(0);

                        // set into cache
                        this.setGrade(grade);
                    }
                }
            } catch (Exception ex) {
                // A user entry lacking the joined attribute makes get() return null and the
                // chained call throw; that and any search error end here, logged, leaving the
                // grade null.
                LDAPUtil.log(properties, this.getClass().getName(), "", ex);
            }
        }
        return grade;
    }

    @Override
    public Department getDepartment() {
        // Mirrors getGrade for departments: the user's departments attribute joins to
        // mappedToDepartmentAttr, or the department's users attribute to the user's
        // mappedToUserAttr value.
        DepartmentLDAPImpl department = (DepartmentLDAPImpl) super.getDepartment();
        if (department == null) {
            // Load department from LDAP
            Map departmentAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_DEPARTMENT);
            Map userAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);
            try {
                LdapTemplate lTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_DEPARTMENT);
                if (lTemplate != null) {
                    LDAPUtil.debug(properties, this.getClass().getName(), "Load department for user:" + this.getUser().getUsername());
                    AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_DEPARTMENT);
                    if (userAttr.get("departments") != null && userAttr.get("mappedToDepartmentAttr") != null) {
                        filter.and(new EqualsFilter(userAttr.get("mappedToDepartmentAttr").toString(), this.getUserLDAPImpl().getAttributes().get(userAttr.get("departments").toString()).get().toString()));
                    } else if (departmentAttr.get("users") != null && departmentAttr.get("mappedToUserAttr") != null) {
                        filter.and(new EqualsFilter(departmentAttr.get("users").toString(), this.getUserLDAPImpl().getAttributes().get(departmentAttr.get("mappedToUserAttr").toString()).get().toString()));
                    }
                    LDAPUtil.debug(properties, this.getClass().getName(), "filter: " + filter.encode());
                    List<DepartmentLDAPImpl> departmentList = LDAPUtil.getList(properties, lTemplate, filter, new DepartmentAttributeMapper(properties));
                    // The first hit is cached, which also lets getHods reuse it without a second
                    // search.
                    if (departmentList.size() > 0) {
                        department = departmentList.get(0);

                        // set into cache
                        this.setDepartment(department);
                    }
                }
            } catch (Exception ex) {
                LDAPUtil.log(properties, this.getClass().getName(), "", ex);
            }
        }
        return department;
    }

    @Override
    public Set getSubordinates() {
        // Subordinates are the user entries whose reportTo attribute equals this user's
        // mappedToReportToAttr value; with reportTo mapped to manager and mappedToReportToAttr to
        // uid, a user with uid mgr01 gets the entries matching the base filter whose manager is
        // mgr01.
        Set<EmploymentReportTo> subordinates = super.getSubordinates();
        if (subordinates == null) {
            // Load subordinates from LDAP
            subordinates = new HashSet<EmploymentReportTo>();
            Map userAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);
            // Without both mappings an empty set is returned and nothing is cached.
            if (userAttr.get("reportTo") != null && userAttr.get("mappedToReportToAttr") != null) {
                try {
                    LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER);
                    if (ldapTemplate != null) {
                        LDAPUtil.debug(properties, this.getClass().getName(), "Load subordinates for user:" + this.getUser().getUsername());
                        AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_USER);
                        filter.and(new EqualsFilter(userAttr.get("reportTo").toString(), this.getUserLDAPImpl().getAttributes().get(userAttr.get("mappedToReportToAttr").toString()).get().toString()));
                        // false makes this employment the reportTo side and each hit the
                        // subordinate of the EmploymentReportTo.
                        List<EmploymentReportTo> ertList = LDAPUtil.getList(properties, ldapTemplate, filter, new EmploymentReportToAttributeMapper(properties, this, false));
                        // The set is cached only after a successful search, so errors leave it
                        // uncached and the empty set is returned.
                        if (ertList != null) {
                            subordinates.addAll(ertList);

                            // set into cache
                            this.setSubordinates(subordinates);
                        }
                    }
                } catch (Exception ex) {
                    LDAPUtil.log(properties, this.getClass().getName(), "", ex);
                }
            }
        }
        return subordinates;
    }

    @Override
    public Set getHods() {
        // Yields this employment's department when the user is its head, else an empty set.
        Set<Department> hods = super.getHods();
        if (hods == null) {
            // Load hods from LDAP
            hods = new HashSet<Department>();
            Map departmentAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_DEPARTMENT);
            try {
                // getDepartment may itself search LDAP here; the second call reuses the cached
                // department when the first found one.
                if (departmentAttr.get("hod") != null && departmentAttr.get("mappedToUserAttr") != null && this.getDepartment() != null) {
                    DepartmentLDAPImpl ldapDepartment = (DepartmentLDAPImpl) this.getDepartment();
                    if (ldapDepartment.getAttributes().get(departmentAttr.get("hod").toString()) != null && this.getUserLDAPImpl().getAttributes().get(departmentAttr.get("mappedToUserAttr").toString()) != null) {
                        String hodValue = ldapDepartment.getAttributes().get(departmentAttr.get("hod").toString()).get(0).toString();
                        String userAttrValue = this.getUserLDAPImpl().getAttributes().get(departmentAttr.get("mappedToUserAttr").toString()).get(0).toString();
                        // First values are compared ignoring case, so a hod value "MGR01" matches
                        // a user value "mgr01".
                        if (hodValue.equalsIgnoreCase(userAttrValue)) {
                            hods.add(ldapDepartment);
                        }
                    }
                }
            } catch (Exception ex) {
                LDAPUtil.log(properties, this.getClass().getName(), "", ex);
            }
            // Unlike the other getters the result is cached even when empty or after an error, so
            // the check runs once.
            super.setHods(hods);
        }
        return hods;
    }

    @Override
    public EmploymentReportTo getEmploymentReportTo() {
        // The reverse of getSubordinates: this user's reportTo value is matched against the
        // mappedToReportToAttr of other users, so with the mappings above a user whose manager is
        // mgr01 finds the entry with uid mgr01.
        EmploymentReportTo employmentReportTo = super.getEmploymentReportTo();
        if (employmentReportTo == null) {
            // Load employment report to from LDAP
            Map userAttr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_USER);
            if (userAttr.get("reportTo") != null && userAttr.get("mappedToReportToAttr") != null) {
                try {
                    LdapTemplate ldapTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER);
                    if (ldapTemplate != null) {
                        LDAPUtil.debug(properties, this.getClass().getName(), "Load report to for user:" + this.getUser().getUsername());
                        Attribute reportToAttrib = this.getUserLDAPImpl().getAttributes().get(userAttr.get("reportTo").toString());
                        // A user without a reportTo value has no manager and nothing is searched
                        // or cached.
                        if (reportToAttrib != null) {
                            AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_USER);
                            filter.and(new EqualsFilter(userAttr.get("mappedToReportToAttr").toString(), reportToAttrib.get().toString()));
                            // true makes the hit the reportTo side and this employment the
                            // subordinate; only the first hit is used.
                            List<EmploymentReportTo> ertList = LDAPUtil.getList(properties, ldapTemplate, filter, new EmploymentReportToAttributeMapper(properties, this, true));
                            if (ertList != null && ertList.size() > 0) {
                                employmentReportTo = ertList.get(0);

                                // set into cache
                                this.setEmploymentReportTo(employmentReportTo);
                            }

                        }
                    }
                } catch (Exception ex) {
                    LDAPUtil.log(properties, this.getClass().getName(), "", ex);
                }
            }
        }
        return employmentReportTo;
    }

    // for LDAP, we simply use MockOrganization directly
    public Organization getOrganization() {
        // Each call delegates to LDAPUtil; nothing is stored on this object.
        return LDAPUtil.getMockOrganization(properties);
    }
}
