<#ftl output_format="HTML">
<#setting number_format="computer">
<ul class="dataList simpleList" id="${(dataList.id)!}">
<#list rows as row>
    <li><#list columns as column><span class="${column.name}">${(row[column.name])!}</span><#sep> </#sep></#list></li>
</#list>
</ul>
