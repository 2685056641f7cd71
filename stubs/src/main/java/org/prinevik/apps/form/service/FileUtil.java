// Stand-in for the platform core's form file utility: uploaded files are named in rows as "name|tempPath".
package org.prinevik.apps.form.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;

public class FileUtil {

    /** The folder files of a record are kept in: {wflow.home}/app_formuploads/{table}/{id}. */
    static File folder(String tableName, String primaryKey) {
        return new File(System.getProperty("wflow.home", System.getProperty("java.io.tmpdir")), "app_formuploads/" + tableName + "/" + primaryKey);
    }

    /** Values "name|tempPath" of uploaded files become the plain file name. */
    public static void checkAndUpdateFileName(FormRowSet rows, String tableName, String primaryKey) {
        for (FormRow row : rows != null ? rows : new FormRowSet()) {
            for (String field : row.stringPropertyNames()) {
                String value = row.getProperty(field);
                if (value.contains("|") && new File(value.substring(value.indexOf('|') + 1)).isFile()) {
                    row.setProperty(field, value.substring(0, value.indexOf('|')));
                    row.put("_temp_" + field, value.substring(value.indexOf('|') + 1));
                }
            }
        }
    }

    /** Moves the rows' uploaded files into the record's folder. */
    public static void storeFileFromFormRowSet(FormRowSet rows, String tableName, String primaryKey) {
        for (FormRow row : rows != null ? rows : new FormRowSet()) {
            for (Object key : row.keySet().toArray()) {
                if (key.toString().startsWith("_temp_")) {
                    File target = new File(folder(tableName, row.getId() != null ? row.getId() : primaryKey), row.getProperty(key.toString().substring(6)));
                    try {
                        target.getParentFile().mkdirs();
                        Files.move(new File(row.getProperty(key.toString())).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    row.remove(key);
                }
            }
        }
    }
}
