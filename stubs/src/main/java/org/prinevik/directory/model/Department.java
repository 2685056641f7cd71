// Stand-in for the platform core's directory model.
package org.prinevik.directory.model;

import java.util.Set;

/**
 * Plain bean for a department: its organization, parent, hod employment and employments, with no
 * logic beyond getters and setters.
 */
public class Department {
    private String id;
    private String name;
    private String description;
    private Organization organization;
    private Department parent;
    private Employment hod;
    private Set<Employment> employments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Department getParent() {
        return parent;
    }

    public void setParent(Department parent) {
        this.parent = parent;
    }

    public Employment getHod() {
        return hod;
    }

    public void setHod(Employment hod) {
        this.hod = hod;
    }

    public Set<Employment> getEmployments() {
        return employments;
    }

    public void setEmployments(Set<Employment> employments) {
        this.employments = employments;
    }
}
