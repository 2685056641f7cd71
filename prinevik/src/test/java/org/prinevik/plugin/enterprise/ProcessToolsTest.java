/*
 * Runs process tools through the plugin manager the way the platform does, against one host
 * context and the app definition tools version 1. execute() fetches the tool by class name, adds
 * the app definition to the property map, sets the properties and passes the same map to execute.
 * The tests cover a counter kept in an environment variable or a process variable, CSV text and
 * CSV files stored as form rows, a field update on a process record, a record mailed as CSV to a
 * local GreenMail server, and a SOAP answer mapped into a record. formTable registers a form
 * definition and drops its table first, so tools that store rows create it afresh.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prinevik.workflow.model.WorkflowActivity;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.WorkflowProcess;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.prinevik.apps.app.dao.EnvironmentVariableDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.plugin.base.DefaultApplicationPlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class ProcessToolsTest {

    static GenericApplicationContext context;
    /**
     * Shared by every test; records and environment variables are stored against this app.
     */
    static AppDefinition appDef;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        appDef = new AppDefinition();
        appDef.setAppId("tools");
        appDef.setVersion(1L);
    }

    /** Runs a process tool as the platform does: the plugin by class name, its properties plus the app. */
    static Object execute(String className, Map<String, Object> properties) {
        DefaultApplicationPlugin tool = (DefaultApplicationPlugin) context.getBean("pluginManager", PluginManager.class).getPlugin(className);
        // appDef goes into the same map before setProperties, so the tool sees it both as a
        // property and in the execute argument.
        properties.put("appDef", appDef);
        tool.setProperties(properties);
        return tool.execute(properties);
    }

    @Test
    void counterIncrementToolCountsInAnEnvironmentVariableAndResets() {
        EnvironmentVariableDao dao = context.getBean("environmentVariableDao", EnvironmentVariableDao.class);
        List<String> seen = new ArrayList<String>();
        // All four runs use identical properties, and the stored value is read back after each run
        // to record the progression.
        for (int i = 0; i < 4; i++) {
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("type", "environmentVariable");
            props.put("variableName", "counter");
            props.put("initValue", "10");
            props.put("incrementValue", "5");
            props.put("resetValue", "20");
            execute(CounterIncrementTool.class.getName(), props);
            seen.add(dao.loadById("counter", appDef).getValue());
        }
        // 10+5, 15+5, 20+5, then 25 is above 20: back to 10, +5
        assertEquals(List.of("15", "20", "25", "15"), seen);
    }

    /**
     * The process proc5 and its activity act5 are registered with the workflow manager, and the
     * assignment points at both. With resetValue empty no reset happens, so starting from 0 and
     * adding 1 twice gives 2.
     */
    @Test
    void counterIncrementToolCountsInTheProcessVariableItWritesThroughTheActivity() {
        WorkflowManager wm = context.getBean("workflowManager", WorkflowManager.class);
        WorkflowProcess process = new WorkflowProcess();
        process.setInstanceId("proc5");
        wm.addProcess(process);
        WorkflowActivity activity = new WorkflowActivity();
        activity.setId("act5");
        activity.setProcessId("proc5");
        wm.addActivity(activity);
        WorkflowAssignment assignment = new WorkflowAssignment();
        assignment.setProcessId("proc5");
        assignment.setActivityId("act5");
        for (int i = 0; i < 2; i++) {
            Map<String, Object> props = new HashMap<String, Object>(Map.of("type", "workflowVariable", "variableName", "count",
                    "initValue", "0", "incrementValue", "1", "resetValue", ""));
            props.put("workflowAssignment", assignment);
            execute(CounterIncrementTool.class.getName(), props);
        }
        assertEquals("2", wm.getProcessVariable("proc5", "count"));
    }

    @Test
    void presetFormDataToolStoresCsvLinesAsFormRows() {
        JdbcTemplate db = formTable("preset", "preset_test");

        Map<String, Object> props = new HashMap<String, Object>();
        props.put("formDefId", "preset");
        props.put("fields", new Object[] {field("id"), field("name"), field("city")});
        // The quoted "Bo, Jr" keeps its comma as one value. The second line has only two values,
        // so its city stays NULL and shows as null through IFNULL. The trailing newline adds no
        // row.
        props.put("data", "a1,Ann,Oslo\na2,\"Bo, Jr\"\n");
        execute(PresetFormDataTool.class.getName(), props);

        // The id column is stored as-is, while the other fields get the c_ column prefix.
        assertEquals(List.of("a1 Ann Oslo", "a2 Bo, Jr null"), db.queryForList(
                "SELECT CONCAT_WS(' ', id, c_name, IFNULL(c_city, 'null')) FROM app_fd_preset_test ORDER BY id", String.class));
    }

    /**
     * Each field entry is a map that holds only its field name.
     */
    static Map<String, String> field(String name) {
        Map<String, String> column = new HashMap<String, String>();
        column.put("field", name);
        return column;
    }

    /**
     * Registers formId as a form of this app backed by app_fd_ plus the table name, and drops that
     * table so each test starts without it. The preset and CSV tests rely on the tool to create
     * the table.
     */
    static JdbcTemplate formTable(String formId, String table) {
        FormDefinition form = new FormDefinition();
        form.setId(formId);
        form.setTableName(table);
        form.setAppDefinition(appDef);
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(form);
        // Queries go to the setupDataSource bean from the host context.
        JdbcTemplate db = new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class));
        db.execute("DROP TABLE IF EXISTS app_fd_" + table);
        return db;
    }

    /**
     * With firstRowHeader true, the name,city line is skipped and the two data lines become rows,
     * ordered here by c_name.
     */
    @Test
    void csvImportToolStoresTheFilesRowsAfterItsHeader(@TempDir Path dir) throws Exception {
        JdbcTemplate db = formTable("imported", "csv_test");
        Path csv = Files.writeString(dir.resolve("people.csv"), "name,city\nAnn,Oslo\nBo,Rome\n");
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("formDefId", "imported");
        props.put("csvFile", csv.toString());
        props.put("firstRowHeader", "true");
        props.put("fields", new Object[] {field("name"), field("city")});
        execute(CsvImportTool.class.getName(), props);
        assertEquals(List.of("Ann Oslo", "Bo Rome"), db.queryForList("SELECT CONCAT_WS(' ', c_name, c_city) FROM app_fd_csv_test ORDER BY c_name", String.class));
    }

    /**
     * The file is a single header line with no newline, so there is nothing to store. Since no
     * rows are written the tool never creates the table, and SHOW TABLES finds nothing.
     */
    @Test
    void csvImportToolStoresNothingFromAFileThatIsOnlyAHeader(@TempDir Path dir) throws Exception {
        JdbcTemplate db = formTable("headonly", "csv_head_test");
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("formDefId", "headonly");
        props.put("csvFile", Files.writeString(dir.resolve("head.csv"), "name,city").toString());
        props.put("firstRowHeader", "true");
        props.put("fields", new Object[] {field("name"), field("city")});
        execute(CsvImportTool.class.getName(), props);
        assertEquals(List.of(), db.queryForList("SHOW TABLES LIKE 'app_fd_csv_head_test'", String.class));
    }

    @Test
    void formDataUpdateToolChangesOnlyTheNamedFieldsOfTheProcessRecord() {
        JdbcTemplate db = formTable("request", "update_test");
        // Unlike the preset and CSV tests, this table is created by hand with id, dateCreated,
        // dateModified and c_ columns, and the record's id is the process id proc1.
        db.execute("CREATE TABLE app_fd_update_test (id VARCHAR(255) PRIMARY KEY, dateCreated DATETIME, dateModified DATETIME, c_title LONGTEXT, c_status LONGTEXT)");
        db.update("INSERT INTO app_fd_update_test (id, c_title, c_status) VALUES (?, ?, ?)", "proc1", "Laptop", "new");
        WorkflowAssignment assignment = new WorkflowAssignment();
        assignment.setProcessId("proc1");
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("formDefId", "request");
        props.put("workflowAssignment", assignment);
        props.put("fields", new Object[] {Map.of("field", "status", "value", "approved")});
        execute(FormDataUpdateTool.class.getName(), props);
        // Only status appears in fields, so c_title keeps Laptop.
        assertEquals("Laptop approved", db.queryForObject("SELECT CONCAT_WS(' ', c_title, c_status) FROM app_fd_update_test WHERE id = ?", String.class, "proc1"));
    }

    @Test
    void exportFormEmailToolMailsTheRecordAsACsvAttachment() throws Exception {
        JdbcTemplate db = formTable("order", "email_test");
        db.execute("CREATE TABLE app_fd_email_test (id VARCHAR(255) PRIMARY KEY, dateCreated DATETIME, dateModified DATETIME, c_item LONGTEXT, c_qty LONGTEXT)");
        // The item holds a comma, which the CSV attachment must keep inside quotes.
        db.update("INSERT INTO app_fd_email_test (id, c_item, c_qty) VALUES (?, ?, ?)", "o1", "Pens, blue", "3");
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("formDefId", "order");
            props.put("recordId", "o1");
            props.put("toEmail", "ann@example.com");
            props.put("subject", "Order o1");
            props.put("message", "Attached");
            props.put("from", "tools@example.com");
            props.put("host", "127.0.0.1");
            props.put("port", Integer.toString(smtp.getSmtp().getPort()));
            execute(ExportFormEmailTool.class.getName(), props);

            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("Order o1", mails[0].getSubject());
            MimeMultipart parts = (MimeMultipart) mails[0].getContent();
            // The CSV is the second body part and is named formId_recordId.csv, here order_o1.csv.
            assertEquals("order_o1.csv", parts.getBodyPart(1).getFileName());
            // Every value is quoted, the header uses field names without the c_ prefix, and CRLF
            // line ends are turned into \n before comparing.
            assertEquals("\"id\",\"item\",\"qty\"\n\"o1\",\"Pens, blue\",\"3\"\n", new String(parts.getBodyPart(1).getInputStream().readAllBytes()).replace("\r\n", "\n"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    void soapToolMapsTheServicesAnswerIntoTheProcessRecord() throws Exception {
        JdbcTemplate db = formTable("quote", "soap_test");
        // Port 0 binds a free local port; the endpoint is built from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> actions = new ArrayList<String>();
        server.createContext("/calc", exchange -> {
            actions.add(exchange.getRequestHeaders().getFirst("SOAPAction"));
            String body = new String(exchange.getRequestBody().readAllBytes());
            // Each replaceAll matches the whole body with (?s) so line breaks are crossed, leaving
            // only the captured digits: <a>2</a> and <b>40</b> give 42.
            int sum = Integer.parseInt(body.replaceAll("(?s).*<a>(\\d+)</a>.*", "$1")) + Integer.parseInt(body.replaceAll("(?s).*<b>(\\d+)</b>.*", "$1"));
            byte[] answer = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><AddResponse xmlns=\"urn:calc\">"
                    + "<AddResult>" + sum + "</AddResult></AddResponse></s:Body></s:Envelope>").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            WorkflowAssignment assignment = new WorkflowAssignment();
            assignment.setProcessId("proc9");
            assignment.setActivityId("act9");
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/calc");
            props.put("request", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><Add xmlns=\"urn:calc\"><a>2</a><b>40</b></Add></s:Body></s:Envelope>");
            props.put("workflowAssignment", assignment);
            props.put("formDefId", "quote");
            props.put("fieldMapping", new Object[] {Map.of("element", "AddResult", "field", "total")});
            execute(SoapTool.class.getName(), props);
            // The answer's AddResult element is mapped to the field total and stored as c_total in
            // the row whose id is the process id proc9.
            assertEquals("42", db.queryForObject("SELECT c_total FROM app_fd_soap_test WHERE id = ?", String.class, "proc9"));
            // no action set: an empty one
            assertEquals(List.of("\"\""), actions);
        } finally {
            // A delay of 0 stops the server at once.
            server.stop(0);
        }
    }
}
