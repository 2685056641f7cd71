// Stand-in for the platform core's list menu: shows the data list (property datalistId) of the current app.
package org.prinevik.apps.userview.lib;

import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.apps.userview.model.UserviewMenu;

public class DataListMenu extends UserviewMenu {

    public String getName() {
        return "Data List Menu";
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

    /** The menu's data list, read with the menu's request parameters; null when the app has no such list. */
    protected DataList getDataList() {
        DatalistDefinitionDao datalistDefinitionDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
        DatalistDefinition def = datalistDefinitionDao.loadById(getPropertyString("datalistId"), AppUtil.getCurrentAppDefinition());
        if (def == null) {
            return null;
        }
        DataList dataList = ((DataListService) AppUtil.getApplicationContext().getBean("dataListService")).fromJson(def.getJson());
        dataList.setRequestParamMap(getRequestParameters());
        return dataList;
    }
}
