// Stand-in for the platform core's form row set: a list of form rows.
package org.prinevik.apps.form.model;

import java.util.ArrayList;

public class FormRowSet extends ArrayList<FormRow> {

    private boolean multiRow = false;

    public boolean isMultiRow() {
        return multiRow;
    }

    public void setMultiRow(boolean multiRow) {
        this.multiRow = multiRow;
    }
}
