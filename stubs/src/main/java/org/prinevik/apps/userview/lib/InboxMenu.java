// Stand-in for the platform core's inbox menu: the current user's open assignments (of the process processId when set).
package org.prinevik.apps.userview.lib;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.workflow.model.service.WorkflowManager;

public class InboxMenu extends UserviewMenu {

    public String getName() {
        return "Inbox";
    }

    public String getVersion() {
        return "8.0";
    }

    public String getDescription() {
        return "";
    }

    public String getCategory() {
        return "Basic";
    }

    public String getIcon() {
        return "";
    }

    public String getRenderPage() {
        return "";
    }

    public boolean isHomePageSupported() {
        return true;
    }

    public String getDecoratedMenu() {
        return null;
    }

    /** The stand-in's inbox lists the assignments themselves, not through a data list: null. */
    protected DataList getDataList() {
        return null;
    }

    /** The number of the current user's open assignments in the inbox. */
    protected Integer getDataTotalRowCount() {
        WorkflowManager workflowManager = (WorkflowManager) AppUtil.getApplicationContext().getBean("workflowManager");
        return workflowManager.getAssignmentList(getPropertyString("processId")).size();
    }
}
