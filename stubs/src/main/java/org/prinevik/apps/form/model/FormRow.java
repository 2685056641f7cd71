// Stand-in for the platform core's form row: a record's field values as a Properties map.
package org.prinevik.apps.form.model;

import java.util.Date;
import java.util.Properties;

public class FormRow extends Properties {

    public static final String FORM_ROW_ID = "id";

    private Date dateCreated;
    private Date dateModified;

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
