package org.prinevik.plugin.enterprise;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.prinevik.apps.form.lib.SubForm;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;

/**
 * One page of a MultiPagedForm: the form named by formDefId, shown as a sub form. In AJAX mode a
 * page that is not current renders only a placeholder that carries the nonce its content is
 * fetched with (MultiPagedForm's webService, _a=getpage).
 */
public class MultiPagedFormChild extends SubForm {

    @Override
    public String getName() {
        return "Multi Paged Form Page";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "A page of the Multi Paged Form";
    }

    /** The record id sent with the AJAX page request, else the sub form's own key. */
    @Override
    public String getPrimaryKeyValue(FormData formData) {
        String recordId = getPropertyString("AJAX_RECORD_ID");
        return !recordId.isEmpty() ? recordId : super.getPrimaryKeyValue(formData);
    }

    /** In AJAX mode a page other than the current one is only a placeholder: its fields are neither shown nor posted. */
    protected boolean isPlaceholder(FormData formData) {
        return getParent() instanceof MultiPagedForm && "true".equals(getParent().getPropertyString("ajaxMode"))
                && !"true".equals(getPropertyString("ajaxFormLoading")) && !getPropertyString("pageNum").equals(String.valueOf(((MultiPagedForm) getParent()).getCurrentPageNumber(formData)));
    }

    /** A placeholder page posted no values, so it stores nothing and its record stays as it is. */
    @Override
    public FormRowSet formatData(FormData formData) {
        return isPlaceholder(formData) ? null : super.formatData(formData);
    }

    @Override
    public String renderTemplate(FormData formData, Map dataModel) {
        String pageNum = getPropertyString("pageNum");
        String readonly = "true".equalsIgnoreCase(getPropertyString("readonly")) ? "true" : "false";
        StringBuilder html = new StringBuilder("<div class=\"multipagedform-page" + ("true".equals(readonly) ? " readonly" : "")
                + "\" id=\"" + StringEscapeUtils.escapeHtml(FormUtil.getElementParameterName(this)) + "\" data-page=\"" + pageNum + "\"");
        if (isPlaceholder(formData)) {
            MultiPagedForm mpf = (MultiPagedForm) getParent();
            String recordId = getPrimaryKeyValue(formData);
            html.append(" data-form-def-id=\"").append(StringEscapeUtils.escapeHtml(getPropertyString("formDefId")))
                    .append("\" data-record-id=\"").append(StringEscapeUtils.escapeHtml(recordId != null ? recordId : ""))
                    .append("\" data-readonly=\"").append(readonly)
                    .append("\" data-nonce=\"").append(mpf.generatePageNonce(getPropertyString("formDefId"), recordId, readonly, pageNum)).append("\"></div>");
            return html.toString();
        }
        html.append(">");
        if (!getPropertyString("label").isEmpty()) {
            html.append("<span class=\"page-title\">").append(getPropertyString("label")).append("</span>");
        }
        Collection<Element> children = getChildren(formData);
        if (children != null && !children.isEmpty()) {
            org.prinevik.apps.form.service.FormService formService = (org.prinevik.apps.form.service.FormService) org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("formService");
            for (Element child : children) {
                if (child instanceof org.prinevik.apps.form.model.Form) {
                    formService.loadFormData((org.prinevik.apps.form.model.Form) child, formData);
                }
                html.append(child.renderTemplate(formData, dataModel));
            }
        }
        return html.append("</div>").toString();
    }
}
