/*
 * Loads one record of form formDefId, writes it as two CSV lines, and mails it through SMTP
 * settings taken from the plugin properties. execute first resolves the record id, then builds the
 * CSV in memory, then sets up a mail session and sends a two-part message: the resolved text body
 * and the CSV attachment. The to address, subject and body may hold hash variables, which are
 * resolved against the current assignment. Any failure after the id is resolved is logged and
 * swallowed, so execute always returns null.
 */
package org.prinevik.plugin.enterprise;

import au.com.bytecode.opencsv.CSVWriter;
import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.DefaultApplicationPlugin;
import org.prinevik.workflow.model.WorkflowAssignment;

/**
 * Sends a form record by email with the record attached as a CSV export (a header line of the
 * field ids, then their values). The record is recordId, else the running process's record.
 */
public class ExportFormEmailTool extends DefaultApplicationPlugin {

    @Override
    public String getName() {
        return "Export Form Email Tool";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Sends a form record by email as an attached export.";
    }

    @Override
    public String getLabel() {
        return "Export Form Email Tool";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/app/exportFormEmailTool.json", null, true, "message/app/exportFormEmailTool");
    }

    @Override
    public Object execute(Map properties) {
        AppDefinition appDef = (AppDefinition) properties.get("appDef");
        WorkflowAssignment wfAssignment = (WorkflowAssignment) properties.get("workflowAssignment");
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        String formDefId = (String) properties.get("formDefId");
        // Hash variables in recordId are resolved first. Only an empty result with a running
        // assignment falls back to the origin process id; without an assignment the empty id goes
        // to the load as it is.
        String recordId = AppUtil.processHashVariable((String) properties.get("recordId"), wfAssignment, null, null);
        if ((recordId == null || recordId.isEmpty()) && wfAssignment != null) {
            recordId = appService.getOriginProcessId(wfAssignment.getProcessId());
        }
        try {
            FormRowSet rows = appService.loadFormData(appDef.getId(), appDef.getVersion().toString(), formDefId, recordId);
            // When no record matches, a warning is logged and nothing is sent.
            if (rows.isEmpty()) {
                LogUtil.warn(getClassName(), "No record " + recordId + " in form " + formDefId);
                return null;
            }
            FormRow row = rows.get(0);
            // The TreeSet sorts the field ids, so columns come out in alphabetical order whatever
            // the row's order; fields name and age give the header age,name.
            List<String> fields = new ArrayList<String>(new TreeSet<String>(row.stringPropertyNames()));
            List<String> values = new ArrayList<String>();
            // Values are read in the same sorted order, so each value sits under its own header.
            for (String f : fields) {
                values.add(row.getProperty(f));
            }
            StringWriter csv = new StringWriter();
            CSVWriter writer = new CSVWriter(csv);
            writer.writeNext(fields.toArray(new String[0]));
            writer.writeNext(values.toArray(new String[0]));
            // Closing flushes the writer into the StringWriter, and that must happen before its
            // text is read for the attachment.
            writer.close();

            Properties smtp = new Properties();
            smtp.put("mail.smtp.host", getPropertyString("host"));
            smtp.put("mail.smtp.port", getPropertyString("port"));
            // The security property picks the mode: TLS turns on STARTTLS, SSL turns on SSL, and
            // any other value enables neither.
            smtp.put("mail.smtp.starttls.enable", Boolean.toString("TLS".equals(getPropertyString("security"))));
            smtp.put("mail.smtp.ssl.enable", Boolean.toString("SSL".equals(getPropertyString("security"))));
            // Authentication is requested exactly when a username is set, which matches the choice
            // between the two Transport.send calls below.
            smtp.put("mail.smtp.auth", Boolean.toString(!getPropertyString("username").isEmpty()));
            Session session = Session.getInstance(smtp);

            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(getPropertyString("from")));
            // InternetAddress.parse splits a comma-separated list, so toEmail may name several
            // recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(AppUtil.processHashVariable(getPropertyString("toEmail"), wfAssignment, null, null)));
            message.setSubject(AppUtil.processHashVariable(getPropertyString("subject"), wfAssignment, null, null), "UTF-8");
            MimeBodyPart text = new MimeBodyPart();
            text.setText(AppUtil.processHashVariable(getPropertyString("message"), wfAssignment, null, null), "UTF-8");
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(csv.toString().getBytes(StandardCharsets.UTF_8), "text/csv")));
            // The file is named from the form and record ids; for example, form order and record
            // 42 give order_42.csv.
            attachment.setFileName(formDefId + "_" + recordId + ".csv");
            MimeMultipart content = new MimeMultipart(text, attachment);
            message.setContent(content);
            if (getPropertyString("username").isEmpty()) {
                Transport.send(message);
            } else {
                Transport.send(message, getPropertyString("username"), getPropertyString("password"));
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Cannot send record " + recordId + " of form " + formDefId);
        }
        return null;
    }
}
