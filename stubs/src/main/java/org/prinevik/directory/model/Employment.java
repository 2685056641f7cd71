// Stand-in for the platform core's directory model.
package org.prinevik.directory.model;

import java.util.Date;
import java.util.Set;

/**
 * Plain bean tying a user to an organization, department and grade, each held both as an id and as
 * an object, set independently. EmploymentDao fills the id fields, hods with the departments it
 * assigns, and employmentReportTo on the subordinate side of a report-to link.
 */
public class Employment {
    private String id;
    private String userId;
    private User user;
    private String employeeCode;
    private String role;
    private Date startDate;
    private Date endDate;
    private String organizationId;
    private String departmentId;
    private String gradeId;
    private Organization organization;
    private Department department;
    private Grade grade;
    private Set<Department> hods;
    private Set<EmploymentReportTo> subordinates;
    private EmploymentReportTo employmentReportTo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getGradeId() {
        return gradeId;
    }

    public void setGradeId(String gradeId) {
        this.gradeId = gradeId;
    }

    public Organization getOrganization() {
        return organization;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public Grade getGrade() {
        return grade;
    }

    public void setGrade(Grade grade) {
        this.grade = grade;
    }

    public Set<Department> getHods() {
        return hods;
    }

    public void setHods(Set<Department> hods) {
        this.hods = hods;
    }

    public Set<EmploymentReportTo> getSubordinates() {
        return subordinates;
    }

    public void setSubordinates(Set<EmploymentReportTo> subordinates) {
        this.subordinates = subordinates;
    }

    public EmploymentReportTo getEmploymentReportTo() {
        return employmentReportTo;
    }

    public void setEmploymentReportTo(EmploymentReportTo employmentReportTo) {
        this.employmentReportTo = employmentReportTo;
    }
}
