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

    /** Values "name|tempPath" of uploaded files become the plain file name; the temp path is kept in the row's temp file map. */
    public static void checkAndUpdateFileName(FormRowSet rows, String tableName, String primaryKey) {
        for (FormRow row : rows != null ? rows : new FormRowSet()) {
            for (String field : row.stringPropertyNames()) {
                String value = row.getProperty(field);
                if (value.contains("|") && new File(value.substring(value.indexOf('|') + 1)).isFile()) {
                    row.setProperty(field, value.substring(0, value.indexOf('|')));
                    if (row.getTempFilePathMap() == null) {
                        row.setTempFilePathMap(new java.util.HashMap<String, String[]>());
                    }
                    row.getTempFilePathMap().put(field, new String[] {value.substring(value.indexOf('|') + 1)});
                }
            }
        }
    }

    /** Moves the rows' uploaded files, and the thumbnails made beside them, into the record's folder. */
    public static void storeFileFromFormRowSet(FormRowSet rows, String tableName, String primaryKey) {
        for (FormRow row : rows != null ? rows : new FormRowSet()) {
            if (row.getTempFilePathMap() == null) {
                continue;
            }
            for (java.util.Map.Entry<String, String[]> e : row.getTempFilePathMap().entrySet()) {
                for (String path : e.getValue()) {
                    File target = new File(folder(tableName, row.getId() != null ? row.getId() : primaryKey), row.getProperty(e.getKey()));
                    try {
                        target.getParentFile().mkdirs();
                        Files.move(new File(path).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        File thumbnail = new File(path + ".thumb.jpg");
                        if (thumbnail.isFile()) {
                            Files.move(thumbnail.toPath(), new File(target.getPath() + ".thumb.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (IOException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
            row.setTempFilePathMap(null);
        }
    }
}
