<#ftl output_format="HTML">
<#setting number_format="computer">
<#-- a column's value as the list's formatters give it, in their order; markup when formatted -->
<#function shown row column><#local value = (row[column.name])!><#list (column.formats)![] as f><#local value = (f.format(dataList, column, row, value))!></#list><#return (column.formats)?has_content?then(value?no_esc, value)></#function>
<div class="dataList columnDataList" id="${(dataList.id)!}">
<#list rows as row>
    <div class="column-data-row ${element.properties.actionsStyle}">
    <#list columns as column>
        <div class="column-data-field"><span class="label">${column.label!}</span> <span class="value">${shown(row, column)}</span></div>
    </#list>
    </div>
<#else>
    <div class="no-record">-</div>
</#list>
</div>
