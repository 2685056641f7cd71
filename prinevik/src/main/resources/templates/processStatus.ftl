<#assign pluginUrl = ((request.contextPath)!"") + "/plugin/org.prinevik.plugin.enterprise.ProcessStatusMenu/">
<link rel="stylesheet" href="${pluginUrl}css/processStatus.css"/>
<script src="${pluginUrl}js/dagre.min.js"></script>
<script src="${pluginUrl}js/processStatus.js"></script>
<div class="process_status" data-id="${element.getPropertyString("id")?html}">
<#if data??>
<script type="application/json" class="process_status_data">${data.toString()?replace("</", "<\\/")}</script>
<#list xpdls?keys as key>
<script type="application/xml" class="process_status_xpdl" data-key="${key?html}">${(xpdls[key]!"")?replace("</script", "<\\/script")}</script>
</#list>
</#if>
</div>
