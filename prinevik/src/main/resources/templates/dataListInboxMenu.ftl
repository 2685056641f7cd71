<div class="datalist_inbox">
<#if formHtml??>
${formHtml}
<button type="submit" form="${formId?html}">Complete</button>
<#elseif dataList??>
<table class="inbox" data-list="${dataList.id?html}">
<tr><th>Task</th><#list dataList.columns as column><th>${column.label?html}</th></#list></tr>
<#list rows as row>
<tr><td><a class="assignment" href="?_mode=assignment&amp;activityId=${row.activityId?url}">${(row.activityName!"")?html}</a></td><#list row.values as value><td>${value?html}</td></#list></tr>
</#list>
</table>
</#if>
</div>
