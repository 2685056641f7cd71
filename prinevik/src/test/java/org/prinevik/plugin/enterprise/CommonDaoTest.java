/*
 * Tests a generic entity DAO that finds and counts entities by name, with a condition that refers
 * to the entity as e and uses positional parameters. start saves three settings once and stop
 * closes the context after all tests. The tests check sorting, paging, counting and the refusal of
 * an unknown entity or an unaccepted condition.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class CommonDaoTest {

    static GenericApplicationContext context;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        SetupManager setupManager = context.getBean("setupManager", SetupManager.class);
        // Three settings in total, two of them under the mail. prefix.
        for (String[] s : new String[][] {{"mail.host", "smtp"}, {"mail.port", "25"}, {"theme", "dark"}}) {
            Setting setting = new Setting();
            setting.setProperty(s[0]);
            setting.setValue(s[1]);
            setupManager.saveSetting(setting);
        }
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void findsAndCountsEntitiesByCondition() {
        CommonDao dao = new CommonDao();
        // The arguments are sort by property with true, start 0 and at most 10 rows. The uppercase
        // pattern still matches in this database, and the expected order mail.port, mail.host
        // shows that true sorts descending.
        List<String> found = ((List<?>) dao.find("Setting", "where e.property like ?", new Object[] {"MAIL.%"}, "property", true, 0, 10))
                .stream().map(s -> ((Setting) s).getProperty()).collect(Collectors.toList());
        assertEquals(List.of("mail.port", "mail.host"), found);
        assertEquals(2L, dao.count("Setting", "where e.property like ?", new Object[] {"mail.%"}));
        // Excluding the value 25 leaves only mail.host.
        assertEquals(1L, dao.count("Setting", "where e.property like ? and e.value <> ?", new Object[] {"mail.%", "25"}));
        // No condition, start 1 and at most 1 row gives exactly one setting.
        assertEquals(1, dao.find("Setting", null, null, "property", false, 1, 1).size());
        // Sort, direction, start and row count may all be null.
        assertEquals("dark", ((Setting) dao.find("Setting", "where e.property = ?", new Object[] {"theme"}, null, null, null, null)
                .iterator().next()).getValue());
        // An empty condition counts every setting, which is 3 here only if no others exist.
        assertEquals(3L, dao.count("Setting", "", null));
    }

    @Test
    void unknownEntityOrConditionIsRefused() {
        CommonDao dao = new CommonDao();
        // An unknown entity name and a condition using "in (?)" are both expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dao.count("Nothing", null, null));
        assertThrows(IllegalArgumentException.class, () -> dao.count("Setting", "where e.property in (?)", new Object[] {"x"}));
    }
}
