/*
 * Parses CSV text into form rows and saves them as a single multi-row set against a form
 * definition of the current app. execute expands hash variables in the data and maps each CSV
 * column by position onto the configured field list. Rows without an "id" column get a generated
 * UUID, and every row is stamped with creation and modification times. The set goes to the app
 * service only after every line has been parsed.
 */
package org.prinevik.plugin.enterprise;

import au.com.bytecode.opencsv.CSVReader;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.UuidGenerator;
import org.prinevik.plugin.base.DefaultApplicationPlugin;
import org.prinevik.workflow.model.WorkflowAssignment;

public class PresetFormDataTool extends DefaultApplicationPlugin {
 
    public String getName() {
        return "Preset Form Data Tool";
    }

    public String getVersion() {
        return "5.0.0";
    }

    public String getDescription() {
        return "Create or fill form data in advance of its use.";
    }

    public String getLabel() {
        return "Preset Form Data Tool";
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public String getPropertyOptions() {
       return AppUtil.readPluginResource(getClass().getName(), "/properties/app/presetFormDataTool.json", null, true, "message/app/presetFormDataTool");
    }

    /**
     * Reads formDefId, fields, data, appDef and workflowAssignment from the plugin properties, and
     * always returns null, so callers get no result value.
     */
    public Object execute(Map properties) {
        
        String formDefId = (String) properties.get("formDefId");
        WorkflowAssignment wfAssignment = (WorkflowAssignment) properties.get("workflowAssignment");
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        AppDefinition appDef = (AppDefinition) properties.get("appDef");
        String data = (String) properties.get("data");
        // Hash variables are expanded against the current assignment before parsing, so
        // substituted values that contain commas or line breaks change the CSV shape.
        data = AppUtil.processHashVariable(data, wfAssignment, null, null);
        
        try {
            Object[] fields = (Object[]) properties.get("fields");
            
            // Without a field mapping, nothing is parsed or stored.
            if (fields != null && fields.length > 0) {
                FormRowSet rowSet = new FormRowSet();
                rowSet.setMultiRow(true);
                // Each parsed CSV line becomes one FormRow.
                CSVReader reader = new CSVReader(new StringReader(data));
                
                String[] nextLine;
                while ((nextLine = reader.readNext()) != null) {
                    // parse row
                    FormRow row = new FormRow();
                    boolean idExist = false;
                    
                    int colNum = 0;
                    for (Object o: fields) {
                        Map fieldRow = (HashMap)o;
                        // Columns are matched by position. With fields [id, name, age] and the
                        // line "a,b", id becomes a, name becomes b and age is not set. CSV columns
                        // past the last field are ignored.
                        if (colNum < nextLine.length) {
                            String field = fieldRow.get("field").toString();
                            // A field named "id" sets the row's identifier instead of adding a
                            // data column.
                            if ("id".equals(field)) {
                                row.setId(nextLine[colNum]);
                                idExist = true;
                            }else {
                                row.put(field, nextLine[colNum]);
                            }
                        }
                        colNum++;
                    }
                    
                    // A UUID is generated only when no "id" field was mapped for this line.
                    if (!idExist) {
                        row.setId(UuidGenerator.getInstance().getUuid());
                    }
                    
                    // set date modified
                    Date currentDate = new Date();
                    row.setDateModified(currentDate);
                    
                    // set date created
                    row.setDateCreated(currentDate);
                    
                    rowSet.add(row);
                }

                // Storing happens once, after the loop, so an exception on any line leaves nothing
                // stored. appDef must be present here, or the call fails and the error ends up in
                // the log.
                if (rowSet.size() > 0 && formDefId != null) {
                    // store rows
                    appService.storeFormData(appDef.getId(), appDef.getVersion().toString(), formDefId, rowSet, null);
                }
            }
        } catch (Exception e) {
            // Every failure, whether in parsing or storing, is logged and swallowed, and execute
            // still returns null.
            LogUtil.error(getClass().getName(), e, "");
        }
        return null;
    }

    public String getPluginIcon() {
        return "<i class=\"fas fa-database\"></i>";
    }    
    
}
