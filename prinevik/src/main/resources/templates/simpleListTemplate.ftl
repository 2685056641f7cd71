<#ftl output_format="HTML">
<#setting number_format="computer">
<#-- a column's value as the list's formatters give it, in their order; markup when formatted -->
<#function shown row column><#local value = (row[column.name])!><#list (column.formats)![] as f><#local value = (f.format(dataList, column, row, value))!></#list><#return (column.formats)?has_content?then(value?no_esc, value)></#function>
<ul class="dataList simpleList" id="${(dataList.id)!}">
<#list rows as row>
    <li><#list columns as column><span class="${column.name}">${shown(row, column)}</span><#sep> </#sep></#list></li>
</#list>
</ul>
