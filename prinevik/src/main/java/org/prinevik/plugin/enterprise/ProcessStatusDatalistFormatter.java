/*
 * Turns a datalist column value into an HTML placeholder span that carries a signed service URL
 * and the row's primary key, and serves the process status HTML for that span through webService.
 * format adds the plugin stylesheet and script tags once per request, then calls getServiceUrl,
 * which builds the URL once and keeps it in the url field. webService checks the app and the
 * nonce, then sets up a ProcessStatusMenu in path layout from the request parameters. It renders
 * that menu through UserviewUtil, reading and writing the userview cache first when a cache scope
 * and a positive duration are set. The rendered HTML is then forwarded to the popup JSP.
 */
package org.prinevik.plugin.enterprise;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.cache.Cache;

import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListColumnFormatDefault;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.apps.userview.model.PwaOfflineNotSupported;
import org.prinevik.apps.userview.model.PwaOfflineResources;
import org.prinevik.apps.userview.model.UserviewMenu;
import org.prinevik.apps.userview.service.UserviewUtil;
import org.prinevik.commons.util.DynamicCacheElement;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.SecurityUtil;
import org.prinevik.commons.util.StringUtil;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;

public class ProcessStatusDatalistFormatter extends DataListColumnFormatDefault implements PluginWebSupport, PwaOfflineResources, PwaOfflineNotSupported {
    /**
     * Null until the first getServiceUrl call; after that the same string is returned for every
     * later call on this instance, whatever listId and columnName are passed.
     */
    public String url;
    
    @Override
    public String getName() {
        return "Process Status Formatter";
    }

    @Override
    public String getVersion() {
        return "6.0.0";
    }

    @Override
    public String getDescription() {
        return "Display the process completion percentage and process path of the records.";
    }

    @Override
    public String getLabel() {
        return "Process Status Formatter";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        // The JSON resource defines the configurable properties that the getPropertyString calls
        // below read, such as showProcessName, viewPermission and userviewCacheScope.
        return AppUtil.readPluginResource(getClass().getName(), "/properties/datalist/processStatusFormatter.json", null, true, null);
    }

    @Override
    public String format(DataList dataList, DataListColumn column, Object row, Object value) {
        // Stays empty when value is null, so rows without a value render nothing.
        String result = "";
        
        if (value != null) {
            // Return the raw value when both datalist parameters are present
            if (dataList.getDataListParam("e") != null && dataList.getDataListParam("6578706f7274") != null) {
                result = value.toString();
            } else {
                try {
                    HttpServletRequest request = WorkflowUtil.getHttpServletRequest();
                    // The request attribute named after this class marks that the tags were
                    // already written, so only the first formatted cell in a request gets the link
                    // and script tags and later cells get only the span.
                    if (request != null && request.getAttribute(getClassName()) == null) {
                        result = "<link rel=\"stylesheet\" href=\"" + request.getContextPath() + "/plugin/" + getClassName() + "/css/processStatusFormatter.css\" />\n";
                        result += "<script src=\"" + request.getContextPath() + "/plugin/" + getClassName() + "/js/processStatusFormatter.js\"></script>\n";
                        request.setAttribute(getClassName(), true);
                    }
                    
                    // The record id comes from the binder's primary key column of the row, not
                    // from the column value; if it is null, toString throws, the catch below
                    // swallows it, and the cell keeps only what was built so far.
                    Object recordId =  DataListService.evaluateColumnValueFromRow(row, dataList.getBinder().getPrimaryKeyColumnName());
                    // The record id is HTML-escaped because it is placed inside a double-quoted
                    // attribute.
                    result += "<span class=\"process_status_dl_container\" data-url=\"" + getServiceUrl(dataList.getId(), column.getLabel()) + "\" data-record-id=\"" + StringUtil.escapeString(recordId.toString(), "html", null) + "\"></span>";
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        
        return result;
    }
    
    public String getServiceUrl(String listId, String columnName) {
        // The context path is read from the current request, so the first call needs an active
        // request.
        if (url == null) {
            url = WorkflowUtil.getHttpServletRequest().getContextPath() + "/web/json/plugin/" + getClassName() + "/service";
            
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();
            // The nonce covers the class name, app id, app version, list id and the four
            // permission properties; webService rebuilds the same array from the request, so it
            // must list the same values in the same order.
            String nonce = SecurityUtil.generateNonce(new String[]{"ProcessStatusDatalistFormatter", appDef.getAppId(), appDef.getVersion().toString(), listId
                    , getPropertyString("viewPermission"), getPropertyString("orgId"), getPropertyString("groupIds"), getPropertyString("departmentIds")}, 1);
            try {
                // Each value is URL-encoded so ids or property values containing characters such
                // as & or = cannot break the query string.
                url += "?_nonce=" + URLEncoder.encode(nonce, "UTF-8") + "&_lid=" + URLEncoder.encode(listId, "UTF-8") + "&_appId=" + URLEncoder.encode(appDef.getAppId(), "UTF-8") + "&_appVersion=" + URLEncoder.encode(appDef.getVersion().toString(), "UTF-8");
                url += "&_cn=" + URLEncoder.encode(columnName, "UTF-8");
                url += "&_spn=" + URLEncoder.encode(getPropertyString("showProcessName"), "UTF-8");
                url += "&_ska=" + URLEncoder.encode(getPropertyString("showSkippedActivities"), "UTF-8");
                url += "&_sfa=" + URLEncoder.encode(getPropertyString("showFutureActivities"), "UTF-8");
                url += "&_unf=" + URLEncoder.encode(getPropertyString("usernameFormat"), "UTF-8");
                // The click event, cache settings and permission properties are sent encrypted and
                // are decrypted in webService, while the display flags travel as plain encoded
                // text.
                url += "&_cec=" + URLEncoder.encode(SecurityUtil.encrypt(getPropertyString("eventClick")), "UTF-8");
                url += "&_ccs=" + URLEncoder.encode(SecurityUtil.encrypt(getPropertyString("userviewCacheScope")), "UTF-8");
                url += "&_ccd=" + URLEncoder.encode(SecurityUtil.encrypt(getPropertyString("userviewCacheDuration")), "UTF-8");
                url += "&_vp=" + URLEncoder.encode(SecurityUtil.encrypt(getPropertyString("viewPermission")), "UTF-8");
                url += "&_oid=" + URLEncoder.encode(SecurityUtil.encrypt(getPropertyString("orgId")), "UTF-8");
                url += "&_gid=" + URLEncoder.encode(SecurityUtil.encrypt(getPropertyString("groupIds")), "UTF-8");
                url += "&_did=" + URLEncoder.encode(SecurityUtil.encrypt(getPropertyString("departmentIds")), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
            }
        }
        
        return url;
    }

    @Override
    public void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // App id, version and list id are passed through validateStringInput before they are used
        // for the lookup and the nonce check.
        String appId = SecurityUtil.validateStringInput(request.getParameter("_appId"));
        String appVersion = SecurityUtil.validateStringInput(request.getParameter("_appVersion"));
        String listId = SecurityUtil.validateStringInput(request.getParameter("_lid"));
        AppService appService = (AppService) AppUtil.getApplicationContext().getBean("appService");
        AppDefinition appDef = appService.getAppDefinition(appId, appVersion);
        
        if (appDef == null) {
            // invalid app, just return 404 
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        // NONCE verification
        String viewPermission = SecurityUtil.decrypt(request.getParameter("_vp"));
        String orgId = SecurityUtil.decrypt(request.getParameter("_oid"));
        String groupIds = SecurityUtil.decrypt(request.getParameter("_gid"));
        String departmentIds = SecurityUtil.decrypt(request.getParameter("_did"));
        String nonce = request.getParameter("_nonce");
        // The decrypted permission values take part in the check, so a changed _vp, _oid, _gid or
        // _did gives a different array and the request is answered with 403.
        if (!SecurityUtil.verifyNonce(nonce, new String[]{"ProcessStatusDatalistFormatter", appDef.getAppId(), appDef.getVersion().toString(), listId, viewPermission, orgId, groupIds, departmentIds})) {
            // invalid nonce
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        
        ProcessStatusMenu psmenu = new ProcessStatusMenu();
        
        String recordId = SecurityUtil.validateStringInput(request.getParameter("_rid"));
        
        // All request parameters plus contextPath are given to the menu; getCacheKey later builds
        // the cache key from this same parameter map.
        Map params = new HashMap();
        params.putAll(request.getParameterMap());
        params.put("contextPath", request.getContextPath());
        psmenu.setRequestParameters(params);
        
        psmenu.setProperty("id", recordId);
        psmenu.setProperty("layout", "path");
        psmenu.setProperty("recordId", recordId);
        // The extra roles are always appended: an empty _vp gives "requester;performers;admin",
        // and "role1" gives "role1;requester;performers;admin".
        String permission = SecurityUtil.decrypt(psmenu.getRequestParameterString("_vp"));
        if (!permission.isEmpty()) {
            permission += ";";
        }
        permission += "requester;performers;admin";
        psmenu.setProperty("viewPermission", permission);
        
        psmenu.setProperty("showProcessName", SecurityUtil.validateStringInput(request.getParameter("_spn")));
        psmenu.setProperty("showFutureActivities", SecurityUtil.validateStringInput(request.getParameter("_sfa")));
        psmenu.setProperty("showSkippedActivities", SecurityUtil.validateStringInput(request.getParameter("_ska")));
        psmenu.setProperty("usernameFormat", SecurityUtil.validateStringInput(request.getParameter("_unf")));
        psmenu.setProperty("eventClick", SecurityUtil.decrypt(request.getParameter("_cec")));
        // These property names are the ones getCachedContent and setCachedContent read, so the
        // cache settings sent by the formatter control caching here.
        psmenu.setProperty("cacheScope", SecurityUtil.decrypt(request.getParameter("_ccs")));
        psmenu.setProperty("cacheDuration", SecurityUtil.decrypt(request.getParameter("_ccd")));
        psmenu.setProperty("orgId", orgId);
        psmenu.setProperty("groupIds", groupIds);
        psmenu.setProperty("departmentIds", departmentIds);
        
        response.setContentType("text/html");
        
        // get cached content
        String content = getCachedContent(psmenu);
        // Rendering happens only on a cache miss; when caching is off getCachedContent returns
        // null, so every request renders.
        if (content == null) {
            content = UserviewUtil.getUserviewMenuHtml(psmenu);
            
            // cache content
            setCachedContent(psmenu, content);
        }
        
        request.setAttribute("content", content);
        // The popup template receives the HTML through the "content" request attribute set just
        // before.
        request.getRequestDispatcher("/WEB-INF/jsp/userview/popupTemplate.jsp").forward(request, response);
    }

    @Override
    public Set<String> getOfflineStaticResources() {
        // Lists the same two plugin files that format writes into the page, so they can be stored
        // for offline use.
        Set<String> urls = new HashSet<String>();
        String contextPath = AppUtil.getRequestContextPath();
        
        urls.add(contextPath+"/plugin/"+getClassName()+"/css/processStatusFormatter.css");

        urls.add(contextPath+"/plugin/"+getClassName()+"/js/processStatusFormatter.js");
        
        return urls;
    }

    /**
     * Stores nothing unless the cache exists, cacheScope is non-empty and cacheDuration parses to
     * a positive long; "60" stores the entry for that duration, while "0", "-5", "abc" or an empty
     * value skip storing without error.
     */
    public static void setCachedContent(UserviewMenu userviewMenu, String content) {
        Cache cache = AppUtil.getCache("org.prinevik.cache.USERVIEW_CACHE");

        if (cache != null) {
            String scope = userviewMenu.getPropertyString("cacheScope");
            if (scope == null || scope.isEmpty()) {
                return;
            }
            Long duration = null;
            String durationStr = userviewMenu.getPropertyString("cacheDuration");
            if (durationStr != null && !durationStr.isEmpty()) {
                try {
                    duration = Long.valueOf(durationStr);
                } catch (Exception e) {
                }
            }
            String cacheKey = getCacheKey(userviewMenu, scope);
            if (duration != null && duration > 0) {
                DynamicCacheElement element = new DynamicCacheElement(content, duration);
                cache.put(cacheKey, element);
            }
        }
    }

    /**
     * Returns null when there is no cache, no scope or no entry for the key, which tells
     * webService to render the menu.
     */
    public static String getCachedContent(UserviewMenu userviewMenu) {
        String content = null;

        Cache cache = AppUtil.getCache("org.prinevik.cache.USERVIEW_CACHE");
        if (cache != null) {
            String scope = userviewMenu.getPropertyString("cacheScope");
            if (scope == null || scope.isEmpty()) {
                return null;
            }
            String cacheKey = getCacheKey(userviewMenu, scope);
            DynamicCacheElement cacheElement = (DynamicCacheElement) cache.get(cacheKey);
            if (cacheElement != null) {
                content = (String) cacheElement.getValue();
            }
        }
        return content;
    }

    /**
     * Builds keys such as "USERVIEW:p1:app1:bob:<query>" for profile p1, app app1 and user bob.
     * Because the request parameters, including _rid, are part of the key, each record gets its
     * own entry.
     */
    public static String getCacheKey(UserviewMenu menu, String scope) {
        String profile = DynamicDataSourceManager.getCurrentProfile();
        AppDefinition appDef = AppUtil.getCurrentAppDefinition();

        Map paramsMap = menu.getRequestParameters();
        // The nonce is taken out of the parameters so its value does not become part of the key.
        paramsMap.remove("_nonce");
        String params = StringUtil.constructUrlQueryString(paramsMap);
        WorkflowUserManager workflowUserManager = (WorkflowUserManager) AppUtil.getApplicationContext().getBean("workflowUserManager");
        // Only the scope "application" gives one entry shared by every user; any other non-empty
        // scope is replaced by the current username, so entries are kept per user.
        scope = "application".equals(scope) ? "application" : workflowUserManager.getCurrentUsername();
        return "USERVIEW:" + profile + ":" + appDef.getAppId() + ":" + scope + ":" + params;
    }
}
