/*
 * A Department backed by one LDAP entry whose raw attributes it keeps, so that employments and
 * head of department are fetched from the directory only when first asked for. Both lazy getters
 * read the same properties map for connection and attribute-mapping settings, and store what they
 * find through the inherited setters so later calls return the cached value.
 */
package org.prinevik.plugin.ldap.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attributes;

import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.plugin.ldap.EmploymentDaoLDAPImpl;
import org.prinevik.plugin.ldap.LDAPUtil;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;

public class DepartmentLDAPImpl extends Department {

    private Map properties;
    /**
     * Raw entry attributes; getHod reads the hod attribute from them, and
     * EmploymentLDAPImpl.getHods compares against them.
     */
    private Attributes attributes;

    public DepartmentLDAPImpl(Map properties, Attributes attributes) {
        this.properties = properties;
        this.attributes = attributes;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public Set<Department> getChildrens() {
        return null;
    }

    @Override
    public Department getParent() {
        return null;
    }

    @Override
    public Set getEmployments() {
        Set<Employment> employments = super.getEmployments();
        // Null means not yet loaded; the loaded set is cached even when empty, so the DAO is
        // queried once. Errors from the DAO are not caught here.
        if (employments == null) {
            employments = new HashSet<Employment>();

            // Load employments from LDAP
            EmploymentDaoLDAPImpl employmentDao = new EmploymentDaoLDAPImpl(properties);
            // Only the department id is given as a criterion; the other criteria are left null.
            Collection<Employment> employmentsList = employmentDao.getEmployments(null, null, this.getId(), null, null, null, null, null);
            employments.addAll(employmentsList);

            // set into cache
            this.setEmployments(employments);
        }
        return employments;
    }

    @Override
    public Employment getHod() {
        Employment hod = super.getHod();
        if (hod == null) {
            // Load hod from LDAP
            Map attr = LDAPUtil.getAttributesMapping(properties, LDAPUtil.TYPE_DEPARTMENT);
            // The hod attribute holds a value of some user attribute; the user whose
            // mappedToUserAttr equals its first value is taken as head.
            if (attr.get("hod") != null && attributes.get(attr.get("hod").toString()) != null) {
                try {
                    LdapTemplate lTemplate = LDAPUtil.getLdapTemplate(properties, LDAPUtil.TYPE_USER);
                    if (lTemplate != null && attr.get("mappedToUserAttr") != null) {
                        LDAPUtil.debug(properties, this.getClass().getName(), "Load hod information of department:" + this.getName());
                        AndFilter filter = LDAPUtil.getSearchFilter(properties, LDAPUtil.TYPE_USER);
                        if (attributes.get(attr.get("hod").toString()).size() > 0) {
                            filter.and(new EqualsFilter(attr.get("mappedToUserAttr").toString(), attributes.get(attr.get("hod").toString()).get(0).toString()));
                        }
                        LDAPUtil.debug(properties, this.getClass().getName(), "filter: " + filter.encode());
                        List<Employment> employmentList = LDAPUtil.getList(properties, lTemplate, filter, new EmploymentAttributeMapper(properties));
                        // Only a found head is cached, so a miss repeats the search on the next
                        // call; any failure is logged and null returned.
                        if (employmentList.size() > 0) {
                            hod = employmentList.get(0);

                            // set into cache
                            this.setHod(hod);
                        }
                    }
                } catch (Exception ex) {
                    LDAPUtil.log(properties, this.getClass().getName(), "", ex);
                }
            }
        }
        return hod;
    }
}
