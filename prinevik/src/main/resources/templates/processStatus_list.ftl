<#assign pluginUrl = ((request.contextPath)!"") + "/plugin/org.prinevik.plugin.enterprise.ProcessStatusMenu/">
<link rel="stylesheet" href="${pluginUrl}css/processStatus_list.css"/>
<script src="${pluginUrl}js/processStatusList.js"></script>
<div class="process_status_list">
<#if data??>
<#list 0..<data.length() as i>
<#assign d = data.getJSONObject(i)>
<#assign p = d.getJSONObject("process")>
<#assign label = p.optString("name")>
<#list pmessages as m><#if m.messageKey == "plabel." + p.optString("id")><#assign label = m.message></#if></#list>
<div class="process" data-id="${p.optString("instanceId")?html}" data-state="${p.optString("state")?html}">
<#if element.getPropertyString("showProcessName") != "false"><h4>${label?html}</h4></#if>
<div class="requester">${p.optString("requesterId")?html} ${p.optString("createdTime")?html} ${p.optString("finishedTime")?html}</div>
<ol class="activities">
<#assign acts = d.getJSONArray("activities")>
<#list 0..<acts.length() as j>
<#assign a = acts.getJSONObject(j)>
<li class="activity" data-state="${a.optString("state")?html}">
<span class="name">${a.optString("name")?html}</span>
<span class="created">${a.optString("createdTime")?html}</span>
<span class="finished">${a.optString("finishTime")?html}</span>
<span class="performer">${a.optString("acceptedUser")?html}</span>
<span class="assignees"><#list a.opt("assignmentUsers") as u>${u?html}<#sep>, </#list></span>
<#if a.has("duedate")><span class="due">${a.optString("duedate")?html}</span></#if>
<#if a.has("serviceLevelMonitor")>${a.optString("serviceLevelMonitor")}</#if>
<#if a.has("delay")><span class="delay">${a.optString("delay")?html}</span></#if>
<#if a.has("custom")><span class="custom">${a.optString("custom")?html}</span></#if>
</li>
</#list>
</ol>
</div>
</#list>
</#if>
</div>
