/*
 * Form element that shows a generated captcha image and checks the typed answer on submit, keeping
 * the current Captcha object in the HTTP session under Captcha.NAME. Rendering calls
 * buildAndSetCaptcha, which reuses the session captcha unless it is at least EXPIRE old.
 * webService streams that session image and can replace it on request. selfValidate takes the
 * captcha out of the session before comparing the submitted value, so each captcha can be checked
 * only once.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import nl.captcha.Captcha;
import nl.captcha.servlet.CaptchaServletUtil;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBuilderPaletteElement;
import org.prinevik.apps.form.model.FormContainer;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.apps.userview.model.PwaOfflineNotSupported;
import org.prinevik.commons.util.ResourceBundleUtil;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.util.WorkflowUtil;

public class CaptchaField extends Element implements FormBuilderPaletteElement, PluginWebSupport, FormContainer, PwaOfflineNotSupported {
    
    /**
     * Image size in pixels for every new captcha; the fields are static, so a change applies to
     * all instances.
     */
    protected static int _width = 200;
    protected static int _height = 50;
    /**
     * 600000 ms, that is ten minutes, measured from the captcha's own timestamp.
     */
    protected static final long EXPIRE = 10 * 60 * 1000l;

    @Override
    public String getName() {
        return "Captcha";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Captcha Form Element";
    }

    public String renderTemplate(FormData formData, Map dataModel) {
        String template = "captcha.ftl";

        // Makes sure a captcha that has not expired sits in the session before the field's HTML is
        // generated.
        buildAndSetCaptcha();

        if (!FormUtil.isReadonly(this, formData)) {
            dataModel.put("decoration", getDecorator());
        }

        // Current time in milliseconds, so the template receives a different value on each render.
        dataModel.put("timestamp", Long.toString(System.currentTimeMillis()));

        return FormUtil.generateElementHtml(this, formData, template, dataModel);
    }

    @Override
    public FormRowSet formatData(FormData formData) {
        // No row set is produced for the typed answer.
        return null;
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public String getFormBuilderTemplate() {
        return "<label class='label'>" + ResourceBundleUtil.getMessage("org.prinevik.plugin.enterprise.CaptchaField.pluginLabel") + "</label><input type='text' />";
    }

    @Override
    public String getLabel() {
        return "Captcha";
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/captcha.json", null, true, null);
    }

    @Override
    public String getFormBuilderCategory() {
        return "Enterprise";
    }

    @Override
    public int getFormBuilderPosition() {
        return 500;
    }

    @Override
    public String getFormBuilderIcon() {
        return "<i class=\"fas fa-shield-alt\"></i>";
    }
    
    @Override
    public Boolean selfValidate(FormData formData) {
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        String id = FormUtil.getElementParameterName(this);
        String value = FormUtil.getElementPropertyValue(this, formData);
        try{
            HttpSession session = request.getSession();
            Captcha captcha = (Captcha) session.getAttribute(Captcha.NAME);
            // The captcha is removed before the check, so a wrong answer cannot be retried against
            // the same image; a new one is built on the next render or reload.
            session.removeAttribute(Captcha.NAME);
            if (captcha.isCorrect(value)) {
                return true;
            }
        }catch(Exception e){}

        // Reached both on a wrong answer and on any exception, such as no captcha being in the
        // session, so both cases show the not-match error.
        formData.addFormError(id, ResourceBundleUtil.getMessage("form.captcha.error.notMatch"));
        return false;
    }

    protected String getDecorator() {
        return "*";
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // reload captcha
        if ("true".equals(request.getParameter("reload"))) {
            HttpSession session = request.getSession();
            // Removing the captcha first makes buildAndSetCaptcha build a new one even when the
            // old one has not expired.
            session.removeAttribute(Captcha.NAME);
            buildAndSetCaptcha();
        }
        HttpSession session = request.getSession();
        Captcha captcha = (Captcha) session.getAttribute(Captcha.NAME);
        CaptchaServletUtil.writeImage(response, captcha.getImage());
    }
    
    protected void buildAndSetCaptcha(){
        HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
        HttpSession session = request.getSession();
        
        Captcha captcha = null;
        boolean exist = false;
        if(session.getAttribute(Captcha.NAME) != null){
            exist = true;
            captcha = (Captcha) session.getAttribute(Captcha.NAME);
        }
        
        if(exist){
            // Example: a captcha stamped at time t is reused up to t+599999 ms and replaced from
            // t+600000 ms on, because shouldExpire uses >=.
            if(shouldExpire(captcha)){
                exist = false;
            }
        }

        if(!exist){
            captcha = new Captcha.Builder(_width, _height)
            .addText()
            .addBorder()
            .addNoise()
            .addBackground()
            .build();
            session.setAttribute(Captcha.NAME, captcha);
        }
    }
    
    protected boolean shouldExpire(Captcha captcha){
        long ts = captcha.getTimeStamp().getTime();
        long now  = (new Date()).getTime();
        long diff = now - ts;
        if(diff >= EXPIRE){
            return true;
        }
        return false;
    }

}
