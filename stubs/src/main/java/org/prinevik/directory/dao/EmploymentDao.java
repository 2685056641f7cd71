// Stand-in for the platform core's employment DAO: employments kept on the users, in memory.
package org.prinevik.directory.dao;

import java.util.HashSet;

import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.EmploymentReportTo;
import org.prinevik.directory.model.User;

/**
 * Employments are kept in each user's employments set, mostly found through UserDao, and changed
 * in place. The private employment helper returns the user's employment in the given department,
 * else the first one the set yields, else a new one registered by addEmployment, which links it to
 * the user and gives it a UuidGenerator id. assignUserToDepartment starts a second employment when
 * the picked one already has another department, and copies the department's organization id onto
 * it. HOD assignment links the department and the employment both ways.
 */
public class EmploymentDao {

    private final UserDao userDao;
    private final DepartmentDao departmentDao;

    public EmploymentDao(UserDao userDao, DepartmentDao departmentDao) {
        this.userDao = userDao;
        this.departmentDao = departmentDao;
    }

    public Boolean addEmployment(Employment employment) {
        User user = employment.getUser() != null ? employment.getUser() : userDao.getUserById(employment.getUserId());
        if (user == null) {
            return false;
        }
        employment.setId(UuidGenerator.getInstance().getUuid());
        employment.setUser(user);
        employment.setUserId(user.getId());
        if (user.getEmployments() == null) {
            user.setEmployments(new HashSet<Employment>());
        }
        return user.getEmployments().add(employment);
    }

    public Boolean updateEmployment(Employment employment) {
        User user = userDao.getUserById(employment.getUserId());
        return user != null && user.getEmployments() != null && user.getEmployments().contains(employment);
    }

    /** The user's employment in the department, else the first one, else a new one. */
    private Employment employment(String userId, String departmentId) {
        User user = userDao.getUserById(userId);
        if (user == null) {
            return null;
        }
        if (user.getEmployments() != null && !user.getEmployments().isEmpty()) {
            for (Employment e : user.getEmployments()) {
                if (departmentId != null && departmentId.equals(e.getDepartmentId())) {
                    return e;
                }
            }
            return user.getEmployments().iterator().next();
        }
        Employment employment = new Employment();
        employment.setUser(user);
        addEmployment(employment);
        return employment;
    }

    public Boolean assignUserToGrade(String userId, String gradeId) {
        Employment employment = employment(userId, null);
        if (employment == null) {
            return false;
        }
        employment.setGradeId(gradeId);
        return true;
    }

    public Boolean unassignUserFromGrade(String userId, String gradeId) {
        User user = userDao.getUserById(userId);
        boolean found = false;
        for (Employment e : user != null && user.getEmployments() != null ? user.getEmployments() : new HashSet<Employment>()) {
            if (gradeId != null && gradeId.equals(e.getGradeId())) {
                e.setGradeId(null);
                found = true;
            }
        }
        return found;
    }

    /** Puts the user in the department: in an employment without one, else in a new employment. */
    public Boolean assignUserToDepartment(String userId, String departmentId) {
        Department department = departmentDao.getDepartment(departmentId);
        Employment employment = employment(userId, departmentId);
        if (department == null || employment == null) {
            return false;
        }
        if (employment.getDepartmentId() != null && !departmentId.equals(employment.getDepartmentId())) {
            employment = new Employment();
            employment.setUserId(userId);
            addEmployment(employment);
        }
        employment.setDepartmentId(departmentId);
        employment.setOrganizationId(department.getOrganization() != null ? department.getOrganization().getId() : null);
        return true;
    }

    public Boolean unassignUserFromDepartment(String userId, String departmentId) {
        User user = userDao.getUserById(userId);
        return user != null && user.getEmployments() != null
                && user.getEmployments().removeIf(e -> departmentId.equals(e.getDepartmentId()));
    }

    public Boolean assignUserAsDepartmentHOD(String userId, String departmentId) {
        Department department = departmentDao.getDepartment(departmentId);
        Employment employment = employment(userId, departmentId);
        if (department == null || employment == null) {
            return false;
        }
        if (employment.getHods() == null) {
            employment.setHods(new HashSet<Department>());
        }
        employment.getHods().add(department);
        department.setHod(employment);
        return true;
    }

    public Boolean unassignUserAsDepartmentHOD(String userId, String departmentId) {
        Department department = departmentDao.getDepartment(departmentId);
        Employment employment = employment(userId, departmentId);
        if (department == null || employment == null || department.getHod() != employment) {
            return false;
        }
        employment.getHods().remove(department);
        department.setHod(null);
        return true;
    }

    public Boolean assignUserReportTo(String username, String reportToUsername) {
        User user = userDao.getUser(username);
        User reportTo = userDao.getUser(reportToUsername);
        if (user == null || reportTo == null) {
            return false;
        }
        EmploymentReportTo link = new EmploymentReportTo();
        link.setSubordinate(employment(user.getId(), null));
        link.setReportTo(employment(reportTo.getId(), null));
        link.getSubordinate().setEmploymentReportTo(link);
        return true;
    }

    public Boolean unassignUserReportTo(String username) {
        User user = userDao.getUser(username);
        if (user == null || user.getEmployments() == null) {
            return false;
        }
        user.getEmployments().forEach(e -> e.setEmploymentReportTo(null));
        return true;
    }
}
