/*
 * Tests JasperReportsMenu on a JRXML report, held in a constant, that lists the staff of one
 * department. It checks the report as HTML, as a PDF written to the response, and through a JDBC
 * datasource given by JasperReportsJdbcOptions. start() starts the context and Felix, sets app
 * "reports" as current and fills app_fd_jr_staff with three people. menu() always supplies the
 * same report and dept=Sales, and changes only the datasource and request parameters.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

class JasperReportsMenuTest {

    static GenericApplicationContext context;
    static Felix felix;

    /** Staff of the department named by the parameter "dept", one line each. */
    static final String JRXML = """
            <jasperReport name="staff" language="java" pageWidth="595" pageHeight="842" columnWidth="555"
                          leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
              <parameter name="dept" class="java.lang.String"/>
              <query language="sql"><![CDATA[SELECT c_name FROM app_fd_jr_staff WHERE c_dept = $P{dept} ORDER BY c_name]]></query>
              <field name="c_name" class="java.lang.String"/>
              <title height="30">
                <element kind="staticText" x="0" y="0" width="100" height="30">
                  <text><![CDATA[Staff of]]></text>
                </element>
                <element kind="textField" x="100" y="0" width="455" height="30">
                  <expression><![CDATA[$P{dept}]]></expression>
                </element>
              </title>
              <detail>
                <band height="20">
                  <element kind="textField" x="0" y="0" width="555" height="20">
                    <expression><![CDATA[$F{c_name}]]></expression>
                  </element>
                </band>
              </detail>
            </jasperReport>
            """;

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        AppDefinition appDef = new AppDefinition();
        appDef.setAppId("reports");
        appDef.setVersion(1L);
        AppUtil.setCurrentAppDefinition(appDef);
        JdbcTemplate db = new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class));
        db.execute("DROP TABLE IF EXISTS app_fd_jr_staff");
        db.execute("CREATE TABLE app_fd_jr_staff (id VARCHAR(255) PRIMARY KEY, c_name LONGTEXT, c_dept LONGTEXT)");
        // Two people are in Sales and one is in IT, so every output must show Ann Berg and Bo Lind
        // and leave out Cy Holm.
        db.update("INSERT INTO app_fd_jr_staff VALUES ('1', 'Ann Berg', 'Sales'), ('2', 'Bo Lind', 'Sales'), ('3', 'Cy Holm', 'IT')");
    }

    @AfterAll
    static void stop() throws Exception {
        felix.stop();
    }

    static JasperReportsMenu menu(Map<String, Object> datasource, Map<String, Object> request) {
        // Fetched from the plugin manager bean by class name; the result is cast to
        // JasperReportsMenu.
        JasperReportsMenu menu = (JasperReportsMenu) context.getBean("pluginManager", PluginManager.class).getPlugin(JasperReportsMenu.class.getName());
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", "staffReport");
        props.put("jrxml", JRXML);
        // Parameters are an array of name/value maps. Here dept becomes "Sales" in both the
        // query's $P{dept} and the title text field.
        props.put("parameters", new Object[] {new HashMap<String, Object>(Map.of("name", "dept", "value", "Sales"))});
        // The first test passes null here and still gets rows. The second passes a
        // className/properties map naming a datasource plugin.
        props.put("datasource", datasource);
        menu.setProperties(props);
        menu.setRequestParameters(request);
        return menu;
    }

    @Test
    void theReportShowsTheDepartmentsRowsInHtmlAndAsPdf() throws Exception {
        String html = menu(null, new HashMap<String, Object>()).getRenderPage();
        assertTrue(html.contains("Staff of") && html.contains("Sales") && html.contains("Ann Berg") && html.contains("Bo Lind"), html);
        assertFalse(html.contains("Cy Holm"));
        // The query's ORDER BY c_name puts Ann Berg before Bo Lind.
        assertTrue(html.indexOf("Ann Berg") < html.indexOf("Bo Lind"));

        MockHttpServletResponse response = new MockHttpServletResponse();
        WorkflowUtil.setHttpServletResponse(response);
        try {
            // With export=pdf the menu writes the PDF to the thread-bound response and
            // getRenderPage returns null.
            assertNull(menu(null, new HashMap<String, Object>(Map.of("export", "pdf"))).getRenderPage());
        } finally {
            // Cleared in finally so later renders go back to returning HTML.
            WorkflowUtil.setHttpServletResponse(null);
        }
        assertEquals("application/pdf", response.getContentType());
        // Reads the text of the PDF's first page so its content can be checked.
        String pdf = new PdfTextExtractor(new PdfReader(response.getContentAsByteArray())).getTextFromPage(1);
        assertTrue(pdf.contains("Staff of") && pdf.contains("Sales") && pdf.contains("Ann Berg") && pdf.contains("Bo Lind") && !pdf.contains("Cy Holm"), pdf);
    }

    @Test
    void theJdbcOptionsGiveTheReportItsConnection() {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("jdbcDriver", "org.mariadb.jdbc.Driver");
        // System properties can override the connection; otherwise a local MariaDB database is
        // used.
        options.put("jdbcUrl", System.getProperty("wflow.db.url", "jdbc:mariadb://127.0.0.1:3306/prinevik"));
        options.put("jdbcUser", System.getProperty("wflow.db.user", "prinevik"));
        options.put("jdbcPassword", System.getProperty("wflow.db.password", "prinevik"));
        Map<String, Object> datasource = new HashMap<String, Object>(Map.of("className", JasperReportsJdbcOptions.class.getName(), "properties", options));
        String html = menu(datasource, new HashMap<String, Object>()).getRenderPage();
        assertTrue(html.contains("Ann Berg") && html.contains("Bo Lind") && !html.contains("Cy Holm"), html);

        // A bad password must produce the failure message on the page instead of an exception.
        options.put("jdbcPassword", "wrong");
        assertTrue(menu(datasource, new HashMap<String, Object>()).getRenderPage().contains("The report could not be made."));
    }
}
