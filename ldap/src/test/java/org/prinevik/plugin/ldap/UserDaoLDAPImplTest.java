/*
 * Starts an in-memory UnboundID directory loaded from an LDIF fixture, builds a settings map in
 * the key format that LDAPUtil reads, and checks UserDaoLDAPImpl and DirectoryManagerLDAPImpl
 * against the fixture's entries. The server, the settings and the dao are static and set up once
 * in start; the tests only read them, and a few build their own DirectoryManagerLDAPImpl from the
 * same settings. The expected usernames and ids are those the fixture is expected to hold.
 */
package org.prinevik.plugin.ldap;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.Role;
import org.prinevik.directory.model.User;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** UserDaoLDAPImpl against an in-memory LDAP server on 127.0.0.1 loaded from directory.ldif. */
class UserDaoLDAPImplTest {

    static InMemoryDirectoryServer server;
    static Map<String, String> settings = new HashMap<>();
    static UserDaoLDAPImpl dao;

    @BeforeAll
    static void start() throws Exception {
        // The server's base DN has to match the baseDn setting below, since every per-type base DN
        // sits under it.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Registers the bind account that the username and password settings name, so the LDAP
        // template binds with it instead of falling back to anonymous read-only access.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // A null schema turns off schema checking, so the entries can carry attributes that no
        // standard schema defines, such as the hod and accountActive attributes mapped below.
        config.setSchema(null);
        // Port 0 lets the system pick a free port; the url below reads the chosen port back.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // The true flag clears any existing entries before the import.
        server.importFromLDIF(true, UserDaoLDAPImplTest.class.getResource("/directory.ldif").getPath());
        // The server has to be listening before getListenPort is read for the url.
        server.startListening();

        settings.put("url", "ldap://127.0.0.1:" + server.getListenPort());
        settings.put("username", "cn=admin");
        settings.put("password", "secret");
        settings.put("baseDn", "dc=example,dc=com");
        // A per-type base DN overrides baseDn, so user searches run only under the users branch.
        settings.put("user-baseDn", "ou=users,dc=example,dc=com");
        // Each search filter becomes the first term of the AND filter that
        // LDAPUtil.getSearchFilter builds.
        settings.put("user-searchFilter", "(objectClass=inetOrgPerson)");
        settings.put("user-attr-username", "uid");
        settings.put("user-attr-firstName", "givenName");
        settings.put("user-attr-lastName", "sn");
        settings.put("user-attr-email", "mail");
        settings.put("user-attr-employeeCode", "employeeNumber");
        settings.put("user-attr-departments", "departmentNumber");
        settings.put("user-attr-mappedToDepartmentAttr", "ou");
        settings.put("user-attr-reportTo", "manager");
        settings.put("user-attr-mappedToReportToAttr", "uid");
        settings.put("department-baseDn", "ou=departments,dc=example,dc=com");
        settings.put("department-searchFilter", "(objectClass=organizationalUnit)");
        settings.put("department-attr-id", "ou");
        settings.put("department-attr-name", "description");
        settings.put("department-attr-hod", "hod");
        settings.put("department-attr-mappedToUserAttr", "uid");
        settings.put("grade-baseDn", "ou=grades,dc=example,dc=com");
        // Grades and groups share one search filter, so only their different base DNs keep the two
        // types apart.
        settings.put("grade-searchFilter", "(objectClass=posixGroup)");
        settings.put("grade-attr-id", "cn");
        settings.put("grade-attr-name", "description");
        // These keys have the same shape as the role keys that LDAPUtil.getRoleUsers reads: the
        // memberUid values are uid values of users.
        settings.put("grade-attr-users", "memberUid");
        settings.put("grade-attr-mappedToUserAttr", "uid");
        settings.put("group-baseDn", "ou=groups,dc=example,dc=com");
        settings.put("group-searchFilter", "(objectClass=posixGroup)");
        settings.put("group-attr-id", "cn");
        settings.put("group-attr-users", "memberUid");
        settings.put("group-attr-mappedToUserAttr", "uid");
        // The activeZeroListsOnlyTheInactive test expects this attribute to mark bob as inactive.
        settings.put("user-attr-active", "accountActive");
        // Only the admin role is configured, so getRoleUsers returns an empty list for the system
        // manager and app creator types.
        settings.put("roleAdmin-baseDn", "ou=roles,dc=example,dc=com");
        settings.put("roleAdmin-searchFilter", "(cn=admins)");
        settings.put("roleAdmin-attr-users", "memberUid");
        settings.put("roleAdmin-attr-mappedToUserAttr", "uid");
        // The dao is built only after every setting is in place.
        dao = new UserDaoLDAPImpl(settings);
    }

    @AfterAll
    static void stop() {
        server.shutDown(true);
    }

    /**
     * Sorting makes the assertions independent of the order in which the directory returns its
     * entries.
     */
    static List<String> names(Collection<User> users) {
        return users.stream().map(User::getUsername).sorted().collect(Collectors.toList());
    }

    @Test
    void signInBindsAsTheFoundEntry() {
        // Wrong password, unknown username and empty password must each fail; the empty password
        // must not count as an unauthenticated bind.
        assertTrue(dao.authenticate("alice", "alicepass"));
        assertFalse(dao.authenticate("alice", "bobpass"));
        assertFalse(dao.authenticate("nobody", "alicepass"));
        assertFalse(dao.authenticate("alice", ""));
    }

    @Test
    void configuredAdminAccountSignsInWithItsPassword() {
        // The configured bind account signs in even though it is not an entry under the users
        // branch.
        assertTrue(dao.authenticate("cn=admin", "secret"));
        assertFalse(dao.authenticate("cn=admin", "wrong"));
    }

    @Test
    void configuredAdminAccountTakesNeitherAnotherCaseNorItsLoginHash() {
        // The password check is case-sensitive, and the MD5 login hash built by
        // LDAPUtil.getMockAdminUser must not be accepted as a password.
        assertFalse(dao.authenticate("cn=admin", "SECRET"));
        assertFalse(dao.authenticate("cn=admin", dao.getUser("cn=admin").getLoginHash()));
    }

    @Test
    void userLookupMapsAttributesAndLoadsEmploymentLazily() {
        // Each field comes from the attribute mapped to it in the settings, for example firstName
        // from givenName.
        User user = dao.getUserById("alice");
        assertEquals("alice", user.getId());
        assertEquals("Alice", user.getFirstName());
        assertEquals("Smith", user.getLastName());
        assertEquals("alice@example.com", user.getEmail());
        assertEquals(1, user.getActive());

        Employment employment = user.getEmployments().iterator().next();
        assertEquals("E2", employment.getEmployeeCode());
        assertEquals("finance", employment.getDepartment().getId());
        assertEquals("Finance", employment.getDepartment().getName());
        assertEquals("junior", employment.getGrade().getId());
        assertEquals("boss", employment.getEmploymentReportTo().getReportTo().getUser().getUsername());
        assertEquals("boss", employment.getDepartment().getHod().getUser().getUsername());
        // An unknown username yields null, not an empty user.
        assertNull(dao.getUser("nobody"));
    }

    @Test
    void managerEmploymentListsSubordinatesAndHeadedDepartment() {
        Employment boss = dao.getUser("boss").getEmployments().iterator().next();
        List<String> subordinates = boss.getSubordinates().stream()
                .map(ert -> ert.getSubordinate().getUser().getUsername()).sorted().collect(Collectors.toList());
        assertEquals(List.of("alice", "bob"), subordinates);
        assertEquals(1, boss.getHods().size());
        // boss reports to no one, so his employment has no report-to.
        assertNull(boss.getEmploymentReportTo());
    }

    @Test
    void usersAreListedAndCountedByTermDepartmentGradeAndGroup() {
        // The eleven arguments are the filter term, organization, department, grade, group, role,
        // active, sort, desc, start and rows.
        assertEquals(List.of("alice", "bob", "boss"), names(dao.getUsers(null, null, null, null, null, null, null, null, null, null, null)));
        assertEquals(List.of("alice"), names(dao.getUsers("smi", null, null, null, null, null, null, null, null, null, null)));
        assertEquals(List.of("alice", "boss"), names(dao.getUsers(null, null, "finance", null, null, null, null, null, null, null, null)));
        assertEquals(List.of("bob", "boss"), names(dao.getUsers(null, null, null, "senior", null, null, null, null, null, null, null)));
        assertEquals(List.of("alice", "bob"), names(dao.getUsers(null, null, null, null, "auditors", null, null, null, null, null, null)));
        // Conditions combine: senior gives bob and boss, auditors gives alice and bob, and both
        // together leave only bob.
        assertEquals(List.of("bob"), names(dao.getUsers(null, null, null, "senior", "auditors", null, null, null, null, null, null)));

        // Each count is expected to equal the size of the matching list.
        assertEquals(3L, dao.getTotalUsers(null, null, null, null, null, null, null));
        assertEquals(2L, dao.getTotalUsers(null, null, "finance", null, null, null, null));
        assertEquals(1L, dao.getTotalUsers("jones", null, null, null, null, null, null));
    }

    @Test
    void subordinatesAreTheUsersReportingToTheManager() {
        assertEquals(List.of("alice", "bob"), names(dao.getUsersSubordinate("boss", null, null, null, null)));
        assertEquals(2L, dao.getTotalUsersSubordinate("boss"));
        // Sorted by username in descending order the subordinates are bob, alice; start 0 with
        // rows 1 keeps only bob.
        assertEquals(List.of("bob"), names(dao.getUsersSubordinate("boss", "username", true, 0, 1)));
        // alice manages no one, so both the list and the count are empty.
        assertTrue(dao.getUsersSubordinate("alice", null, null, null, null).isEmpty());
        assertEquals(0L, dao.getTotalUsersSubordinate("alice"));
    }

    @Test
    void directoryManagerAnswersFromTheLdapEntries() {
        DirectoryManagerLDAPImpl dm = new DirectoryManagerLDAPImpl(settings);
        assertTrue(dm.authenticate("bob", "bobpass"));
        assertEquals("Bob", dm.getUserByUsername("bob").getFirstName());
        assertEquals(List.of("alice", "bob"), names(dm.getUserByGroupId("auditors")));
        assertEquals(List.of("auditors"), dm.getGroupByUsername("alice").stream().map(g -> g.getId()).collect(Collectors.toList()));
        assertTrue(dm.getGroupByUsername("boss").isEmpty());
        assertEquals(List.of("bob", "boss"), names(dm.getUserByGradeId("senior")));
        assertTrue(dm.getUserByGradeId("nosuchgrade").isEmpty());
        assertEquals("Finance", dm.getDepartmentByName("Finance").getName());
        assertEquals(List.of("finance"), dm.getDepartmentsByOrganizationId("fin", null, null, null, null, null).stream().map(d -> d.getId()).collect(Collectors.toList()));
        // With no organizationId setting, the one organization's id falls back to the baseDn
        // value, so any other id counts no grades.
        assertEquals(2L, dm.getTotalGradesByOrganizationId(null, "dc=example,dc=com"));
        assertEquals(0L, dm.getTotalGradesByOrganizationId(null, "other"));
        assertEquals(1L, dm.getTotalEmployments(null, null, "sales", null));
        assertEquals(3L, dm.getTotalUsers());
        // With no organizationName setting the name is the base DN, which contains the term
        // example.
        assertEquals(1L, dm.getTotalOrganizationsByFilter("example"));
    }

    @Test
    void anIdThatNamesNothingListsNoOne() {
        DirectoryManagerLDAPImpl dm = new DirectoryManagerLDAPImpl(settings);
        // An id that matches no entry must give an empty result instead of being ignored and
        // listing everyone.
        assertTrue(dm.getUsers(null, null, "nosuchdept", null, null, null, null, null, null, null, null).isEmpty());
        assertEquals(0L, dm.getTotalUsers(null, null, "nosuchdept", null, null, null, null));
        assertTrue(dm.getEmployments(null, null, "nosuchdept", null, null, null, null, null).isEmpty());
        assertTrue(dm.getUserByGroupId("visitors").isEmpty());
    }

    @Test
    void activeZeroListsOnlyTheInactive() {
        // An active value of 0 keeps only the inactive users and 1 only the active ones.
        assertEquals(List.of("bob"), names(dao.getUsers(null, null, null, null, null, null, "0", null, null, null, null)));
        assertEquals(1L, dao.getTotalUsers(null, null, null, null, null, null, "0"));
        assertEquals(List.of("alice", "boss"), names(dao.getUsers(null, null, null, null, null, null, "1", null, null, null, null)));
    }

    @Test
    void ldapAdminGetsRoleAdmin() {
        DirectoryManagerLDAPImpl dm = new DirectoryManagerLDAPImpl(settings);
        // Every LDAP user gets ROLE_USER; boss also gets ROLE_ADMIN because the admins entry lists
        // his uid.
        assertEquals(Set.of("ROLE_ADMIN", "ROLE_USER"), dm.getUserRoles("boss").stream().map(Role::getId).collect(Collectors.toSet()));
        assertEquals(Set.of("ROLE_USER"), dm.getUserRoles("alice").stream().map(Role::getId).collect(Collectors.toSet()));
        // Filtering by role id lists only the users whose uid appears in that role's entries.
        assertEquals(List.of("boss"), names(dm.getUsers(null, null, null, null, null, "ROLE_ADMIN", null, null, null, null, null)));
    }
}
