// Stand-in for the platform core's generator utility: form metadata, userview JSON and process deployment for generators.
package org.prinevik.apps.generator.service;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.dao.PackageDefinitionDao;
import org.prinevik.apps.app.dao.UserviewDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.model.PackageDefinition;
import org.prinevik.apps.app.model.UserviewDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.service.FormService;
import org.prinevik.workflow.model.service.WorkflowManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GeneratorUtil {

    private static FormDefinition getFormDefinition(String formId, AppDefinition appDef) {
        return ((FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao")).loadById(formId, appDef);
    }

    /** The content with [formId], [formName] and [tableName] replaced by the form's. */
    public static String populateFormMeta(String content, String formId, AppDefinition appDef) {
        FormDefinition formDef = getFormDefinition(formId, appDef);
        if (content == null || formDef == null) {
            return content;
        }
        return content.replace("[formId]", formDef.getId())
                .replace("[formName]", formDef.getName() != null ? formDef.getName() : "")
                .replace("[tableName]", formDef.getTableName());
    }

    /** The id of the app's first data list whose binder reads the form, else "". */
    public static String getFirstAvailableListIdByFormId(AppDefinition appDef, String formId) {
        DatalistDefinitionDao dao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
        for (DatalistDefinition list : dao.getList(appDef)) {
            JSONObject binder = new JSONObject(list.getJson()).optJSONObject("binder");
            if (binder != null && binder.optJSONObject("properties") != null && formId.equals(binder.getJSONObject("properties").optString("formDefId"))) {
                return list.getId();
            }
        }
        return "";
    }

    /** The id of the app's first userview, else "". */
    public static String getFirstAvailableUserviewId(AppDefinition appDef) {
        UserviewDefinitionDao dao = (UserviewDefinitionDao) AppUtil.getApplicationContext().getBean("userviewDefinitionDao");
        for (UserviewDefinition userview : dao.getList(appDef)) {
            return userview.getId();
        }
        return "";
    }

    /** The form's element tree built from its definition, null when there is no such form. */
    public static Form getFormObject(String formId, AppDefinition appDef) {
        FormDefinition formDef = getFormDefinition(formId, appDef);
        if (formDef == null) {
            return null;
        }
        return (Form) ((FormService) AppUtil.getApplicationContext().getBean("formService")).createElementFromJson(formDef.getJson());
    }

    /** The JSON of an empty userview. */
    public static String createNewUserviewJson(String id, String name, String description, AppDefinition appDef) {
        JSONObject properties = new JSONObject();
        properties.put("id", id);
        properties.put("name", name);
        properties.put("description", description != null ? description : "");
        JSONObject userview = new JSONObject();
        userview.put("className", "org.prinevik.apps.userview.model.Userview");
        userview.put("properties", properties);
        userview.put("setting", new JSONObject().put("properties", new JSONObject()));
        userview.put("categories", new org.json.JSONArray());
        return userview.toString();
    }

    /** The userview JSON with the category appended to its categories. */
    public static String addCategoryJsonToUserviewJson(String categoryJson, String userviewJson) {
        JSONObject userview = new JSONObject(userviewJson);
        if (!userview.has("categories")) {
            userview.put("categories", new org.json.JSONArray());
        }
        userview.getJSONArray("categories").put(new JSONObject(categoryJson));
        return userview.toString();
    }

    /**
     * Adds the participants and the process to the app's package XPDL (a new package when the app
     * has none), deploys it as the package's next version and returns the app's package definition.
     */
    public static PackageDefinition deployProcess(AppDefinition appDef, String participantsXml, String processXml) throws Exception {
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        PackageDefinitionDao packageDefinitionDao = (PackageDefinitionDao) AppUtil.getApplicationContext().getBean("packageDefinitionDao");
        PackageDefinition packageDef = appDef.getPackageDefinition();
        String xpdl = packageDef != null
                ? new String(workflowManager.getPackageContent(packageDef.getId(), packageDef.getVersion().toString()), StandardCharsets.UTF_8)
                : "<Package Id=\"" + appDef.getAppId() + "\" Name=\"" + appDef.getAppId() + "\"><Participants/><WorkflowProcesses/></Package>";
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(xpdl)));
        append(doc, "Participants", participantsXml, builder);
        append(doc, "WorkflowProcesses", processXml, builder);
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        String version = workflowManager.processUpload(appDef.getAppId(), out.toString().getBytes(StandardCharsets.UTF_8));
        return packageDefinitionDao.createPackageDefinition(appDef, Long.valueOf(version));
    }

    private static void append(Document doc, String parent, String fragment, DocumentBuilder builder) throws Exception {
        NodeList nodes = builder.parse(new InputSource(new StringReader("<" + parent + ">" + fragment + "</" + parent + ">"))).getDocumentElement().getChildNodes();
        Node target = doc.getElementsByTagName(parent).item(0);
        for (int i = 0; i < nodes.getLength(); i++) {
            target.appendChild(doc.importNode(nodes.item(i), true));
        }
    }
}
