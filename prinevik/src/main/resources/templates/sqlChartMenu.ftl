<div class="sql-chart-menu">
<#if title?has_content><h3>${title?html}</h3></#if>
<#if error??><p class="alert alert-danger">@@userview.sqlChartMenu.failed@@</p><#else>
<table class="sql-chart">
<#list categories as category>
  <tr>
    <th>${category?html}</th>
    <td><#list series as s><div class="bar series${s?index}" style="width:${s.percents[category?index]?c}%" title="${s.name?html}: ${s.values[category?index]?c}">${s.values[category?index]?c}</div></#list></td>
  </tr>
</#list>
</table>
<ul class="legend"><#list series as s><li class="series${s?index}">${s.name?html}</li></#list></ul>
</#if>
</div>
