// Stand-in for the platform core's interface of binders that describe their table for the ERD.
package org.prinevik.apps.form.model;

import org.prinevik.apps.form.service.FormERD;

public interface FormERDEntityRetriever {

    String getEntityTable();

    String getForeignKey();

    FormERD.Entity getEntity();
}
