/*
 * Workflow tool that resolves hash variables in the configured request, POSTs it as UTF-8 text/xml
 * to the endpoint and parses the reply with a namespace-aware DOM parser. Each mapping names a
 * local element name. The text of its first match goes into an activity variable, or into a field
 * of one form row keyed by the origin process id, with variable mappings applied first. Any
 * exception is logged with the endpoint and ends the run, so variables set before a later failure
 * stay set. The method returns null in every case.
 */
package org.prinevik.plugin.enterprise;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.DefaultApplicationPlugin;
import org.prinevik.workflow.model.WorkflowAssignment;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Posts a SOAP request (hash variables resolved) to a web service and maps elements of the
 * response, by local name, into workflow variables of the activity or fields of the process's
 * form record.
 */
public class SoapTool extends DefaultApplicationPlugin {

    @Override
    public String getName() {
        return "SOAP Tool";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Calls a SOAP web service and maps the response into workflow variables or form fields.";
    }

    @Override
    public String getLabel() {
        return "SOAP Tool";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/app/soapTool.json", null, true, "message/app/soapTool");
    }

    @Override
    public Object execute(Map properties) {
        WorkflowAssignment wfAssignment = (WorkflowAssignment) properties.get("workflowAssignment");
        AppDefinition appDef = (AppDefinition) properties.get("appDef");
        try {
            // Hash variables are resolved against the current assignment, which may be null; the
            // variable mappings and form storing below then do nothing.
            String request = AppUtil.processHashVariable((String) properties.get("request"), wfAssignment, null, null);
            HttpURLConnection connection = (HttpURLConnection) new URL((String) properties.get("endpoint")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            // The SOAPAction header is always sent and always quoted; without a soapAction
            // property its value is an empty pair of quotes.
            connection.setRequestProperty("SOAPAction", "\"" + (properties.get("soapAction") != null ? properties.get("soapAction") : "") + "\"");
            // Closing the stream in try-with-resources finishes the request body before the
            // response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            // For an HTTP error status, such as a SOAP fault returned with 500, getInputStream
            // throws, so the catch logs it and no mapping is applied.
            byte[] response = connection.getInputStream().readAllBytes();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives each element a local name, which elementText needs for its
            // wildcard namespace lookup.
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response));

            Object[] variables = (Object[]) properties.get("variableMapping");
            // Variables are set on the assignment's activity, so without an assignment they are
            // skipped.
            if (variables != null && wfAssignment != null) {
                WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
                for (Object o : variables) {
                    Map mapping = (Map) o;
                    String value = elementText(doc, (String) mapping.get("element"));
                    // A mapping whose element is absent leaves the variable as it was rather than
                    // clearing it.
                    if (value != null) {
                        workflowManager.activityVariable(wfAssignment.getActivityId(), (String) mapping.get("variable"), value);
                    }
                }
            }
            Object[] fields = (Object[]) properties.get("fieldMapping");
            String formDefId = (String) properties.get("formDefId");
            // Form storing needs field mappings, a non-empty formDefId and an assignment whose
            // process id can be traced to its origin process.
            if (fields != null && formDefId != null && !formDefId.isEmpty() && wfAssignment != null) {
                AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
                FormRow row = new FormRow();
                // The row id is the origin process id, and the same id is passed again as the
                // primary key when the row set is stored.
                row.setId(appService.getOriginProcessId(wfAssignment.getProcessId()));
                for (Object o : fields) {
                    Map mapping = (Map) o;
                    String value = elementText(doc, (String) mapping.get("element"));
                    // Only elements found in the response become fields; absent ones are not set
                    // on the row.
                    if (value != null) {
                        row.setProperty((String) mapping.get("field"), value);
                    }
                }
                FormRowSet rowSet = new FormRowSet();
                rowSet.add(row);
                // appDef is required here; its id and version pick the app version the form data
                // is stored in.
                appService.storeFormData(appDef.getId(), appDef.getVersion().toString(), formDefId, rowSet, row.getId());
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "SOAP call to " + properties.get("endpoint") + " failed");
        }
        return null;
    }

    /** The text of the first response element with the local name, in any namespace, or null. */
    private static String elementText(Document doc, String localName) {
        // Example: a local name "Result" matches both <ns:Result> and <Result>, whichever comes
        // first in document order. An empty element gives "" rather than null.
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
