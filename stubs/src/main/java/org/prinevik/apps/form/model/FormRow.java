// Stand-in for the platform core's form row: a record's field values as a Properties map.
package org.prinevik.apps.form.model;

import java.util.Date;
import java.util.Properties;

public class FormRow extends Properties {

    public static final String FORM_ROW_ID = "id";

    private Date dateCreated;
    private Date dateModified;
    private java.util.Map<String, String[]> tempFilePathMap;
    private java.util.Map<String, String[]> deleteFilePathMap;

    /** Uploaded files not yet stored, per field. */
    public java.util.Map<String, String[]> getTempFilePathMap() {
        return tempFilePathMap;
    }

    public void setTempFilePathMap(java.util.Map<String, String[]> tempFilePathMap) {
        this.tempFilePathMap = tempFilePathMap;
    }

    /** Stored files to delete, per field. */
    public java.util.Map<String, String[]> getDeleteFilePathMap() {
        return deleteFilePathMap;
    }

    public String getId() {
        return getProperty(FORM_ROW_ID);
    }

    public void setId(String id) {
        if (id != null) {
            setProperty(FORM_ROW_ID, id);
        } else {
            remove(FORM_ROW_ID);
        }
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }
}
