/*
 * Starts an in-memory LDAP server loaded from an LDIF file and points the platform's directory
 * settings at it. It then checks what ExternalDirectoryDatalistBinder returns for users,
 * departments and employments: columns, rows, totals and primary key. Each test first saves the
 * directoryManagerImpl and directoryManagerImplProperties settings through the setupManager bean,
 * then takes a binder from the pluginManager bean and queries it. The server, the Spring context
 * and the LDAP property object are static and built once in start. The AfterEach hook blanks both
 * settings, so each test begins on the built-in directory. Authentication, UserOptionsBinder and
 * the fallback after a failed bind are covered through the same settings.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.Department;
import org.prinevik.directory.model.Employment;
import org.prinevik.directory.model.User;
import org.prinevik.directory.model.service.DirectoryManager;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.directory.SecureDirectoryManagerImpl;
import org.prinevik.plugin.ldap.DirectoryManagerLDAPImpl;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** The binder lists the LDAP directory's records through the platform's directoryManager and its settings. */
class ExternalDirectoryDatalistBinderTest {

    /**
     * Started once in start and shut down in stop, so all tests read the same directory entries.
     */
    static InMemoryDirectoryServer server;
    static GenericApplicationContext context;
    /**
     * Filled in start and never modified afterwards; tests either nest it under the "dm1" key for
     * SecureDirectoryManagerImpl or pass it flat to DirectoryManagerLDAPImpl, and the
     * wrong-password test copies it through toMap so the shared password stays intact.
     */
    static JSONObject ldap = new JSONObject();

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // With a null schema the in-memory server does no schema checking, so the LDIF entries are
        // accepted as they are.
        config.setSchema(null);
        // Port 0 lets the system choose a free port; the url below reads the chosen one back with
        // getListenPort, which only works once startListening has run.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // the entries of the ldap module's test: users alice, bob, boss; departments finance, sales; grades; group auditors
        server.importFromLDIF(true, "../ldap/src/test/resources/directory.ldif");
        server.startListening();
        // The "user-" and "department-" prefixes group the search base, filter and attribute
        // mapping for each record type, for example uid becoming username and description becoming
        // a department's name.
        ldap.put("url", "ldap://127.0.0.1:" + server.getListenPort()).put("username", "cn=admin").put("password", "secret")
            .put("baseDn", "dc=example,dc=com")
            .put("user-baseDn", "ou=users,dc=example,dc=com").put("user-searchFilter", "(objectClass=inetOrgPerson)")
            .put("user-attr-username", "uid").put("user-attr-firstName", "givenName").put("user-attr-lastName", "sn")
            .put("user-attr-employeeCode", "employeeNumber").put("user-attr-departments", "departmentNumber")
            .put("user-attr-mappedToDepartmentAttr", "ou")
            .put("department-baseDn", "ou=departments,dc=example,dc=com").put("department-searchFilter", "(objectClass=organizationalUnit)")
            .put("department-attr-id", "ou").put("department-attr-name", "description");
        // One context serves every test, so a saved setting stays in force until the AfterEach
        // hook resets it.
        context = Host.createContext();
    }

    @AfterAll
    static void stop() {
        server.shutDown(true);
    }

    @AfterEach
    void builtInDirectory() {
        // Blank values select the built-in directory again;
        // noExternalDirectoryOrUnknownTypeGivesNothing relies on this to start without an external
        // directory.
        setting("directoryManagerImpl", "");
        setting("directoryManagerImplProperties", "");
    }

    /**
     * Goes through the setupManager bean rather than setting fields, so the binder and
     * directoryManager see the change on their next call.
     */
    static void setting(String property, String value) {
        Setting setting = new Setting();
        setting.setProperty(property);
        setting.setValue(value);
        context.getBean("setupManager", SetupManager.class).saveSetting(setting);
    }

    /**
     * The request parameter map becomes the list's filters, keyed "fn_" plus a column name, such
     * as "fn_name" with value "sal"; tests hand the list back through getDatalist, so the binder
     * must be attached here.
     */
    static ExternalDirectoryDatalistBinder binder(String type, Map<String, String[]> params) {
        ExternalDirectoryDatalistBinder binder = (ExternalDirectoryDatalistBinder) context.getBean("pluginManager", PluginManager.class)
            .getPlugin(ExternalDirectoryDatalistBinder.class.getName());
        binder.setProperty("type", type);
        DataList dataList = new DataList();
        dataList.setRequestParamMap(params);
        dataList.setBinder(binder);
        return binder;
    }

    /**
     * Reduces each row to one sortable key: the username for a User, the employee's username for
     * an Employment, otherwise the Department id. Sorting makes the comparison independent of
     * directory order, and a row of any other type fails the cast.
     */
    static List<Object> ids(Collection<?> rows) {
        return rows.stream().map(r -> r instanceof User ? ((User) r).getUsername()
                : r instanceof Employment ? ((Employment) r).getUser().getUsername() : ((Department) r).getId())
            .sorted().collect(Collectors.toList());
    }

    @Test
    void listsTheLdapRecordsOfExternalDirectoryOne() {
        setting("directoryManagerImpl", SecureDirectoryManagerImpl.class.getName());
        setting("directoryManagerImplProperties", new JSONObject().put("dm1", ldap).toString());

        ExternalDirectoryDatalistBinder users = binder("org.prinevik.directory.model.User", Map.of());
        List<String> columns = Arrays.stream(users.getColumns()).map(DataListColumn::getName).collect(Collectors.toList());
        // The plain user fields are offered as columns, while the roles and employments
        // collections are left out.
        assertTrue(columns.containsAll(List.of("id", "username", "firstName", "lastName", "email", "active")));
        assertTrue(columns.stream().noneMatch(c -> c.equals("roles") || c.startsWith("employments")));
        assertEquals(List.of("alice", "bob", "boss"), ids(users.getData(users.getDatalist(), null, null, null, null, null, null)));
        assertEquals(3, users.getDataTotalRowCount(users.getDatalist(), null, null));
        assertEquals("id", users.getPrimaryKeyColumnName());

        // The filter value "sal" keeps only the department whose name contains it, and the total
        // row count agrees with the filtered rows (1).
        ExternalDirectoryDatalistBinder departments = binder("org.prinevik.directory.model.Department", Map.of("fn_name", new String[] {"sal"}));
        assertEquals(List.of("sales"), ids(departments.getData(departments.getDatalist(), null, null, null, null, null, null)));
        assertEquals(1, departments.getDataTotalRowCount(departments.getDatalist(), null, null));

        // Filtering on the nested column department.id keeps the two users employed in finance,
        // and the employment's key column is the user's username.
        ExternalDirectoryDatalistBinder employments = binder("org.prinevik.directory.model.Employment", Map.of("fn_department.id", new String[] {"finance"}));
        assertEquals(List.of("alice", "boss"), ids(employments.getData(employments.getDatalist(), null, null, null, null, null, null)));
        assertEquals(2, employments.getDataTotalRowCount(employments.getDatalist(), null, null));
        assertEquals("user.username", employments.getPrimaryKeyColumnName());
        List<String> employmentColumns = Arrays.stream(employments.getColumns()).map(DataListColumn::getName).collect(Collectors.toList());
        assertTrue(employmentColumns.containsAll(List.of("employeeCode", "user.username", "department.name", "grade.id")));
        // Internal or sensitive nested fields such as the user's id and password and the
        // department head are not offered as columns.
        assertTrue(employmentColumns.stream().noneMatch(c -> c.equals("user.id") || c.equals("user.password") || c.startsWith("department.hod")));
    }

    @Test
    void aCustomDirectoryManagerIsUsedItself() {
        // The LDAP manager class is set directly, with the flat property object, not nested under
        // "dm1".
        setting("directoryManagerImpl", DirectoryManagerLDAPImpl.class.getName());
        setting("directoryManagerImplProperties", ldap.toString());
        ExternalDirectoryDatalistBinder users = binder("org.prinevik.directory.model.User", Map.of("fn_username", new String[] {"jones"}));
        assertEquals(List.of("bob"), ids(users.getData(users.getDatalist(), null, null, null, null, null, null)));
        assertEquals(1, users.getDataTotalRowCount(users.getDatalist(), null, null));
    }

    @Test
    void noExternalDirectoryOrUnknownTypeGivesNothing() {
        // After the AfterEach reset no external directory is configured, and the binder then
        // returns no rows even though the built-in directory exists.
        ExternalDirectoryDatalistBinder builtIn = binder("org.prinevik.directory.model.User", Map.of());
        assertTrue(builtIn.getData(builtIn.getDatalist(), null, null, null, null, null, null).isEmpty());
        assertEquals(0, builtIn.getDataTotalRowCount(builtIn.getDatalist(), null, null));

        // SecureDirectoryManagerImpl is selected but there are no properties, so there is no "dm1"
        // entry and nothing is counted.
        setting("directoryManagerImpl", SecureDirectoryManagerImpl.class.getName());
        ExternalDirectoryDatalistBinder noDm1 = binder("org.prinevik.directory.model.User", Map.of());
        assertEquals(0, noDm1.getDataTotalRowCount(noDm1.getDatalist(), null, null));

        setting("directoryManagerImplProperties", new JSONObject().put("dm1", ldap).toString());
        // Role is not among the three listable types, so it gives zero rows; an unknown class name
        // and an empty type both give no columns at all.
        ExternalDirectoryDatalistBinder unknown = binder("org.prinevik.directory.model.Role", Map.of());
        assertEquals(0, unknown.getDataTotalRowCount(unknown.getDatalist(), null, null));
        assertEquals(0, binder("no.such.Type", Map.of()).getColumns().length);
        assertEquals(0, binder("", Map.of()).getColumns().length);
    }

    @Test
    void anLdapUserSignsInAndIsListedByUserOptionsBinderThroughTheSettings() {
        setting("directoryManagerImpl", SecureDirectoryManagerImpl.class.getName());
        setting("directoryManagerImplProperties", new JSONObject().put("dm1", ldap).toString());
        DirectoryManager directoryManager = context.getBean("directoryManager", DirectoryManager.class);
        // Sign-in is checked against the LDAP entry's password, so the right password passes and
        // another user's fails.
        assertTrue(directoryManager.authenticate("alice", "alicepass"));
        assertFalse(directoryManager.authenticate("alice", "bobpass"));
        // UserOptionsBinder reaches the LDAP users through the same two settings, without its own
        // configuration.
        UserOptionsBinder options = (UserOptionsBinder) context.getBean("pluginManager", PluginManager.class).getPlugin(UserOptionsBinder.class.getName());
        assertTrue(options.load(new HiddenField(), null, new FormData()).stream().anyMatch(r -> "alice".equals(r.getProperty("value"))));
    }

    @Test
    void aWrongBindPasswordStillListsTheBuiltInUsers() {
        // A user created only in the built-in userDao, which is what must come back when the LDAP
        // bind fails.
        User carol = new User();
        carol.setId("carol");
        carol.setUsername("carol");
        context.getBean("userDao", UserDao.class).addUser(carol);
        setting("directoryManagerImpl", SecureDirectoryManagerImpl.class.getName());
        // Copies the shared properties and replaces only the password, so the bind for "dm1" fails
        // and getUserList returns only the built-in user.
        setting("directoryManagerImplProperties", new JSONObject().put("dm1", new JSONObject(ldap.toMap()).put("password", "wrong")).toString());
        assertEquals(List.of("carol"), ids(context.getBean("directoryManager", DirectoryManager.class).getUserList(null, null, null, null, null)));
    }
}
