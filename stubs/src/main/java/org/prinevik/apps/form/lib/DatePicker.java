// Stand-in for the platform core's date picker element: only the calendar question the grid asks.
package org.prinevik.apps.form.lib;

public class DatePicker {

    /** True when dates use the Buddhist Era calendar (a Thai system locale). */
    public static boolean isBE() {
        org.prinevik.commons.util.SetupManager setupManager = (org.prinevik.commons.util.SetupManager) org.prinevik.apps.app.service.AppUtil.getApplicationContext().getBean("setupManager");
        return "th_TH".equals(setupManager.getSettingValue("systemLocale"));
    }
}
