package org.prinevik.plugin.enterprise;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppPluginUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.dao.FormDataDao;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.commons.util.FileStore;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.plugin.base.PluginManager;
import org.springframework.web.multipart.MultipartFile;

/**
 * Userview menu that takes an uploaded CSV file and imports its rows into a form's data, with the
 * columns mapped to the configured fields by position (as CsvImportTool does for a file on disk).
 */
public class CsvImportMenu extends UserviewMenu {
    private static final String MESSAGE_PATH = "message/userview/csvImportMenu";

    @Override
    public String getName() {
        return "CSV Import Menu";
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
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.CsvImportMenu.pluginLabel", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getDescription() {
        return AppPluginUtil.getMessage("org.prinevik.plugin.enterprise.CsvImportMenu.pluginDesc", getClassName(), MESSAGE_PATH);
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/userview/csvImportMenu.json", null, true, MESSAGE_PATH);
    }

    @Override
    public String getCategory() {
        return "Enterprise";
    }

    @Override
    public String getIcon() {
        return "<i class=\"fas fa-file-import\"></i>";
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
     * Shows the upload form; when the request carries a file in "csvFile", its rows are imported
     * through CsvImportTool into the configured form first and the result is shown above the form:
     * imported when rows of the form were stored since the import began, else failed.
     */
    @Override
    public String getRenderPage() {
        PluginManager pluginManager = (PluginManager) AppUtil.getApplicationContext().getBean("pluginManager");
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("element", this);

        MultipartFile upload = FileStore.getFile("csvFile");
        if (FileStore.getFileErrorList().contains("csvFile")) {
            model.put("result", "tooLarge");
        } else if (upload != null && !upload.isEmpty()) {
            File file = null;
            try {
                file = File.createTempFile("csvImport", ".csv");
                upload.transferTo(file);

                Map<String, Object> properties = new HashMap<String, Object>(getProperties());
                properties.put("csvFile", file.getAbsolutePath());
                properties.put("appDef", AppUtil.getCurrentAppDefinition());

                CsvImportTool tool = (CsvImportTool) pluginManager.getPlugin(CsvImportTool.class.getName());
                tool.setProperties(properties);
                Timestamp start = new Timestamp(System.currentTimeMillis() / 1000 * 1000);
                tool.execute(properties);
                model.put("result", stored(start) ? "imported" : "failed");
            } catch (Exception e) {
                LogUtil.error(getClassName(), e, "Cannot import " + upload.getOriginalFilename());
                model.put("result", "failed");
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }

        return pluginManager.getPluginFreeMarkerTemplate(model, getClassName(), "/templates/csvImportMenu.ftl", MESSAGE_PATH);
    }

    /** Whether the form formDefId has rows modified since then (its table keeps whole seconds); false when there is no such form. */
    private boolean stored(Timestamp since) {
        FormDefinitionDao formDefinitionDao = (FormDefinitionDao) AppUtil.getApplicationContext().getBean("formDefinitionDao");
        FormDefinition formDef = formDefinitionDao.loadById(getPropertyString("formDefId"), AppUtil.getCurrentAppDefinition());
        FormDataDao formDataDao = (FormDataDao) AppUtil.getApplicationContext().getBean("formDataDao");
        return formDef != null && !formDataDao.find(formDef.getId(), formDef.getTableName(), "WHERE e.dateModified >= ?", new Object[] {since}, null, null, 0, 1).isEmpty();
    }
}
