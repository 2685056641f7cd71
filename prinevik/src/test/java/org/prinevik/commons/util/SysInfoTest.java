/*
 * Tests SysInfo's reports: system and JVM values, licence values with no licence, the directory
 * manager taken from a saved setting, the plugin jar list under wflow.home, and the datasource
 * profile. A separate test compares the CPU core count with lscpu's output. wflow.home is saved
 * when the context starts and put back after all tests.
 */
package org.prinevik.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.directory.dao.UserDao;
import org.prinevik.directory.model.User;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class SysInfoTest {

    static GenericApplicationContext context;
    static String home;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        // The original value is kept so stop can restore it, since the first test points the
        // property at a temporary directory.
        home = System.getProperty("wflow.home");
    }

    @AfterAll
    static void stop() {
        // Clearing rather than setting avoids leaving a property that was never there before.
        if (home == null) {
            System.clearProperty("wflow.home");
        } else {
            System.setProperty("wflow.home", home);
        }
        context.close();
    }

    @Test
    void reportsSystemJvmLicencePluginsAndDatasource(@TempDir Path dir) throws Exception {
        Map<String, String> system = SysInfo.getSystemProperties();
        assertEquals(System.getProperty("java.version"), system.get("java.version"));
        assertEquals(Integer.toString(Runtime.getRuntime().availableProcessors()), system.get("platform.jvm.processors"));
        // The JVM maximum is reported in megabytes with a " MB" suffix.
        assertTrue(system.get("platform.jvm.max").endsWith(" MB"));

        // A user is added before reading, and the count below comes from getTotalUsers with every
        // filter null, so the report must count all users.
        User user = new User();
        user.setId("sysinfo1");
        user.setUsername("sysinfo1");
        UserDao userDao = context.getBean("userDao", UserDao.class);
        userDao.addUser(user);
        Map<String, String> licence = SysInfo.getLicenseProperties();
        // the licence service refuses: no licence, no key
        assertEquals("", licence.get("platform.license.subject"));
        assertEquals("0", licence.get("platform.license.users"));
        assertEquals("", licence.get("platform.license.appLimit"));
        assertEquals("false", licence.get("platform.license.runtime"));
        assertEquals("", licence.get("platform.systemKey"));
        assertEquals("" + userDao.getTotalUsers(null, null, null, null, null, null, null), licence.get("platform.directory.users"));
        // With no saved setting, the default manager class is reported.
        assertEquals("org.prinevik.directory.model.service.DirectoryManagerImpl", licence.get("platform.directory.manager"));
        assertEquals(Integer.toString(SysInfo.getCpuCores()), licence.get("platform.cpu.core"));

        // Saving directoryManagerImpl changes the next report, so the manager name is read from
        // settings each time.
        Setting setting = new Setting();
        setting.setProperty("directoryManagerImpl");
        setting.setValue("org.example.LdapDirectory");
        context.getBean("setupManager", SetupManager.class).saveSetting(setting);
        assertEquals("org.example.LdapDirectory", SysInfo.getLicenseProperties().get("platform.directory.manager"));

        // Plugins are looked up under app_plugins in wflow.home, here the temporary directory.
        System.setProperty("wflow.home", dir.toString());
        File plugins = dir.resolve("app_plugins").toFile();
        plugins.mkdirs();
        // 1536 bytes is 1.5 KB, and 10 bytes stays in bytes as "10 B".
        Files.write(new File(plugins, "b.jar").toPath(), new byte[1536]);
        Files.write(new File(plugins, "A.jar").toPath(), new byte[10]);
        // The subdirectory is not listed, so the list has two entries, with A.jar first.
        new File(plugins, "sub").mkdir();
        List<Map<String, String>> list = SysInfo.getPluginsInfo();
        assertEquals(2, list.size());
        assertEquals("A.jar", list.get(0).get("name"));
        assertEquals("10 B", list.get(0).get("size"));
        // String.format uses the default locale, so the expected decimal separator matches the
        // report's.
        assertEquals(String.format("%.1f KB", 1.5), list.get(1).get("size"));

        // The profile comes from the file name, so app_datasource-default.properties gives
        // "default".
        Files.writeString(dir.resolve("app_datasource-default.properties"),
                "workflowDriver=org.mariadb.jdbc.Driver\nworkflowUrl=jdbc:mariadb://127.0.0.1/prinevik\n");
        Map<String, String> ds = SysInfo.getDatasourceProperties();
        // Copying the key set checks the report's order (profile, driver, url), not just its
        // contents.
        assertEquals(List.of("datasource.profile", "datasource.driver", "datasource.url"), List.copyOf(ds.keySet()));
        assertEquals("default", ds.get("datasource.profile"));
        assertEquals("jdbc:mariadb://127.0.0.1/prinevik", ds.get("datasource.url"));
    }

    @Test
    void cpuCoresAreCoresPerSocketTimesSockets() throws Exception {
        // lscpu must be on the PATH. The last token of the "Core(s) per socket:" and "Socket(s):"
        // lines is taken, so 4 cores per socket on 2 sockets must give 8.
        Process p = new ProcessBuilder("lscpu").start();
        String out = new String(p.getInputStream().readAllBytes());
        int cores = 0, sockets = 0;
        for (String line : out.split("\n")) {
            String[] t = line.trim().split("\\s+");
            if (line.contains("Core(s) per socket:")) cores = Integer.parseInt(t[t.length - 1]);
            if (line.contains("Socket(s):")) sockets = Integer.parseInt(t[t.length - 1]);
        }
        assertEquals(cores * sockets, SysInfo.getCpuCores());
        // Both counts stay 0 when a line is missing, so this checks that lscpu gave both lines.
        assertFalse(cores * sockets == 0);
    }
}
