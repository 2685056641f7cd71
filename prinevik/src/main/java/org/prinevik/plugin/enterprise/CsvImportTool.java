package org.prinevik.plugin.enterprise;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;

/**
 * Imports the lines of a CSV file into a form's data: the file's content is stored as the preset
 * data of PresetFormDataTool, columns mapped to the configured fields by position.
 */
public class CsvImportTool extends PresetFormDataTool {

    @Override
    public String getName() {
        return "CSV Import Tool";
    }

    @Override
    public String getDescription() {
        return "Imports the rows of a CSV file into a form's data.";
    }

    @Override
    public String getLabel() {
        return "CSV Import Tool";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/app/csvImportTool.json", null, true, "message/app/csvImportTool");
    }

    /**
     * Reads the file named by csvFile (relative to the base directory unless absolute), drops its
     * first line when firstRowHeader is true, and stores the rest as form rows.
     */
    @Override
    public Object execute(Map properties) {
        String path = (String) properties.get("csvFile");
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(SetupManager.getBaseDirectory(), path);
        }
        try {
            String data = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if ("true".equals(properties.get("firstRowHeader"))) {
                data = data.indexOf('\n') < 0 ? "" : data.substring(data.indexOf('\n') + 1);
            }
            Map presetProperties = new HashMap(properties);
            presetProperties.put("data", data);
            return super.execute(presetProperties);
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "Cannot import " + file);
            return null;
        }
    }
}
