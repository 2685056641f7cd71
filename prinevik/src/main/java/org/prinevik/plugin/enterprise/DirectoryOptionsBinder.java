package org.prinevik.plugin.enterprise;

import java.util.Collection;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadOptionsBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.directory.model.service.ExtDirectoryManager;

/**
 * Options binder over directory entries: the empty option first when addEmptyOption is set, then one
 * option for each entry that has a value, in the order the directory gives them.
 */
public abstract class DirectoryOptionsBinder<T> extends FormBinder implements FormLoadOptionsBinder {

    /** The entries to offer. */
    protected abstract Collection<T> getEntries(ExtDirectoryManager directoryManager);

    /** The entry's option value; an entry without one is skipped. */
    protected abstract String getOptionValue(T entry);

    protected abstract String getOptionLabel(T entry);

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        FormRowSet results = new FormRowSet();
        results.setMultiRow(true);
        ExtDirectoryManager directoryManager = (ExtDirectoryManager) AppUtil.getApplicationContext().getBean("directoryManager");
        Collection<T> entries = getEntries(directoryManager);

        if ("true".equals(getPropertyString("addEmptyOption"))) {
            FormRow emptyRow = new FormRow();
            emptyRow.setProperty("value", "");
            emptyRow.setProperty("label", getPropertyString("emptyLabel"));
            results.add(emptyRow);
        }

        if (entries != null) {
            for (T entry : entries) {
                if (getOptionValue(entry) != null) {
                    FormRow r = new FormRow();
                    r.setProperty("value", getOptionValue(entry));
                    r.setProperty("label", getOptionLabel(entry));
                    results.add(r);
                }
            }
        }
        return results;
    }

    /** The property's value, or null (no filter) when it is empty. */
    protected String filter(String property) {
        String value = getPropertyString(property);
        return value.isEmpty() ? null : value;
    }
}
