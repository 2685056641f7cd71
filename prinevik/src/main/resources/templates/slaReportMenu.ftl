<div class="sla_report">
<#list processes as process>
<table class="process" data-id="${process.instanceId?html}">
<caption>${(process.name!"")?html} (${process.instanceId?html}) ${(process.requester!"")?html}</caption>
<tr><th>Activity</th><th>State</th><th>Created</th><th>Finished</th><th>Due</th><th>Service level</th></tr>
<#list process.activities as a>
<tr><td>${(a.name!"")?html}</td><td>${(a.state!"")?html}</td><td>${a.createdTime?html}</td><td>${a.finishTime?html}</td><td>${a.due?html}</td><td>${a.serviceLevel}</td></tr>
</#list>
</table>
</#list>
</div>
