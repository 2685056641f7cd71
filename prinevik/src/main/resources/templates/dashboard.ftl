<#assign pluginUrl = ((request.contextPath)!"") + "/plugin/org.prinevik.plugin.enterprise.DashboardMenu/">
<link rel="stylesheet" href="${pluginUrl}js/gridstack/gridstack.css"/>
<link rel="stylesheet" href="${pluginUrl}css/dashboardMenu.css"/>
<script src="${pluginUrl}js/gridstack/gridstack-all.js"></script>
<script src="${pluginUrl}js/dashboardMenu.js"></script>
<div class="dashboard-menu" id="dashboard-${element.properties.id!}" data-storage-key="${localStorageKey?html}">
<#if error>
  <p class="dashboard-error">@@dashboard.error@@</p>
<#else>
  <div class="grid-stack">
  <#list portlets as portlet>
    <div class="grid-stack-item" id="${portlet.menuID!}" gs-w="${portlet.width!}" gs-h="${portlet.height!}" gs-x="${portlet.x!}" gs-y="${portlet.y!}" data-resizable="${portlet.resizable!}" data-auto-height="${portlet.autoHeight!}" data-fixed="${portlet.fixed!}" data-auto-reload="${portlet.autoReload!}">
      <div class="portlet-title">${(portlet.label!"")?html}</div>
      <iframe class="portlet-content" src="${(portlet.url!"")?html}"></iframe>
    </div>
  </#list>
  </div>
</#if>
</div>
