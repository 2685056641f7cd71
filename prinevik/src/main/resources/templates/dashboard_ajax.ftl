<#assign pluginUrl = ((request.contextPath)!"") + "/plugin/org.prinevik.plugin.enterprise.DashboardMenu/">
<link rel="stylesheet" href="${pluginUrl}js/gridstack/gridstack.css"/>
<link rel="stylesheet" href="${pluginUrl}css/dashboardMenu.css"/>
<script src="${pluginUrl}js/gridstack/gridstack-all.js"></script>
<script src="${pluginUrl}js/dashboardMenu.js"></script>
<div class="dashboard-menu dashboard-plugins" data-storage-key="${localStorageKey?html}">
<#if error>
  <p class="dashboard-error">@@dashboard.error@@</p>
<#else>
  <div class="grid-stack">
  <#list portlets as portlet>
    <div class="grid-stack-item" gs-w="${portlet.getPropertyString("PORTLET_width")}" gs-h="${portlet.getPropertyString("PORTLET_height")}" gs-x="${portlet.getPropertyString("PORTLET_x")}" gs-y="${portlet.getPropertyString("PORTLET_y")}">
      <div class="portlet-title">${portlet.getPropertyString("label")?html}</div>
      ${portlet.render(portlet.getPropertyString("id"), "portlet-content", "", "", false)}
    </div>
  </#list>
  </div>
</#if>
</div>
