/*
 * Each render of the page calls fillReport. fillReport compiles the JRXML, builds the parameter
 * map, takes a connection from getConnection, fills the report and closes the connection. Only
 * after that does getRenderPage look at the request: it either streams a PDF to the response or
 * exports an HTML fragment into the model. The model is then rendered by the plugin's FreeMarker
 * template. Because filling comes first, a failure to compile, resolve a parameter or connect ends
 * in the same error path for both output formats.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.pdf.JRPdfExporter;

import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Userview menu that compiles its JRXML report, fills it from the platform database or from the
 * selected JasperReportsJdbcOptions with the configured parameters, and shows it as HTML. The same
 * menu requested with export=pdf sends the report as a PDF download instead.
 */
public class JasperReportsMenu extends UserviewMenu {
    /**
     * One message bundle serves the label, the description, the property options and the page
     * template.
     */
    private static final String MESSAGE_PATH = "message/userview/jasperReportsMenu";

    @Override
    public String getName() {
        return "JasperReports Menu";
    }

    @Override
    public String getVersion() {
        return "6.0.0";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getLabel() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.JasperReportsMenu.pluginLabel", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.JasperReportsMenu.pluginDesc", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/jasperReportsMenu.json", null, true, MESSAGE_PATH);
    }

    @Override
    public String getCategory() {
        return "Enterprise";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-file-invoice\"></i>";
    }

    @Override
    public boolean isHomePageSupported() {
        return true;
    }

    @Override
    public String getDecoratedMenu() {
        return null;
    }

    /**
     * The report as HTML with a link to its PDF; with the request parameter export=pdf the PDF is
     * written to the response and nothing is returned. A report that fails shows an error.
     */
    @Override
    public String getRenderPage() {
        Map<String, Object> model = new HashMap<String, Object>();
        // The template gets the menu itself as "element", so it can read the menu's properties
        // next to the report or the error flag.
        model.put("element", this);
        try {
            // Filling happens before the format is chosen, so the PDF and HTML paths use the same
            // filled report and share one catch.
            JasperPrint print = fillReport();
            // The match is exact: "pdf" gives the download, while "PDF" or any other value renders
            // HTML.
            if ("pdf".equals(getRequestParameterString("export"))) {
                HttpServletResponse response = WorkflowUtil.getHttpServletResponse();
                response.setContentType("application/pdf");
                // The download name comes from the report's name in the JRXML; a report named
                // "Sales" is sent as "Sales.pdf".
                response.setHeader("Content-Disposition", "attachment; filename=\"" + print.getName() + ".pdf\"");
                JRPdfExporter exporter = new JRPdfExporter();
                exporter.setExporterInput(new SimpleExporterInput(print));
                exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(response.getOutputStream()));
                exporter.exportReport();
                // The response body has already been written, so null is returned and no page
                // template is rendered.
                return null;
            }
            StringBuilder html = new StringBuilder();
            HtmlExporter exporter = new HtmlExporter();
            exporter.setExporterInput(new SimpleExporterInput(print));
            // The HTML exporter writes into the StringBuilder and not into the response, so the
            // report can be placed in the template model.
            exporter.setExporterOutput(new SimpleHtmlExporterOutput(html));
            // a fragment inside the userview page, not a document of its own
            SimpleHtmlExporterConfiguration configuration = new SimpleHtmlExporterConfiguration();
            configuration.setHtmlHeader("");
            configuration.setHtmlFooter("");
            exporter.setConfiguration(configuration);
            exporter.exportReport();
            // "report" is set only on success and "error" only on failure, and the template
            // chooses what to show from which key is present.
            model.put("report", html.toString());
        } catch (Exception e) {
            // The menu id in the log tells which menu's report failed.
            LogUtil.error(getClassName(), e, "Cannot render the report of menu " + getPropertyString("id"));
            model.put("error", true);
        }
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        // The template is read from this plugin's own resources with the same message bundle.
        return pluginManager.getPluginFreeMarkerTemplate(model, getClassName(), "/templates/jasperReportsMenu.ftl", MESSAGE_PATH);
    }

    /** Compiles the "jrxml" property and fills it with the "parameters" grid (hash variables resolved) from the datasource. */
    protected JasperPrint fillReport() throws Exception {
        // The JRXML text is compiled again on every call. Its string is handed to the compiler as
        // UTF-8 bytes.
        JasperReport report = JasperCompileManager.compileReport(new ByteArrayInputStream(getPropertyString("jrxml").getBytes(StandardCharsets.UTF_8)));

        Map<String, Object> parameters = new HashMap<String, Object>();
        // When "parameters" is not an array, the map stays empty and the report gets no
        // parameters. Each grid row must be a map with a non-null "name"; a failure here is caught
        // by getRenderPage and shows the error.
        if (getProperty("parameters") instanceof Object[]) {
            for (Object o : (Object[]) getProperty("parameters")) {
                Map parameter = (Map) o;
                String value = parameter.get("value") != null ? parameter.get("value").toString() : null;
                // Every parameter value reaches the report as a String after hash variables are
                // resolved; a row without a value passes null in.
                parameters.put(parameter.get("name").toString(), AppUtil.processHashVariable(value, null, null, null));
            }
        }

        // Try-with-resources closes the connection as soon as filling ends. The filled JasperPrint
        // holds the report's pages, so exporting works after the connection is closed.
        try (Connection con = getConnection()) {
            return JasperFillManager.fillReport(report, parameters, con);
        }
    }

    /** The selected datasource option's connection, else one to the platform database. */
    protected Connection getConnection() throws Exception {
        Object datasource = getProperty("datasource");
        // Only a Map with a non-empty className selects an option. A missing or non-map value, or
        // an empty className, falls through to the platform database.
        if (datasource instanceof Map && ((Map) datasource).get("className") != null && !((Map) datasource).get("className").toString().isEmpty()) {
            Map selected = (Map) datasource;
            PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
            // The selected plugin must be a JasperReportsJdbcOptions; any other class throws here,
            // and getRenderPage then shows the error.
            JasperReportsJdbcOptions options = (JasperReportsJdbcOptions) pluginManager.getPlugin(selected.get("className").toString());
            // The selection's saved properties are set on the plugin instance before getConnection
            // reads its jdbc settings from them.
            options.setProperties((Map<String, Object>) selected.get("properties"));
            return options.getConnection();
        }
        // The platform database connection comes from the application context's setupDataSource
        // bean.
        return ((DataSource) AppUtil.getApplicationContext().getBean("setupDataSource")).getConnection();
    }
}
