<#ftl output_format="HTML">
<#setting number_format="computer">
<div class="dataList columnDataList" id="${(dataList.id)!}">
<#list rows as row>
    <div class="column-data-row ${element.properties.actionsStyle}">
    <#list columns as column>
        <div class="column-data-field"><span class="label">${column.label!}</span> <span class="value">${(row[column.name])!}</span></div>
    </#list>
    </div>
<#else>
    <div class="no-record">-</div>
</#list>
</div>
