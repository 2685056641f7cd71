<#ftl output_format="HTML">
<select name="${name}" title="${label!}"<#if multiple> multiple</#if>>
<#if !multiple><option value="">${label!}</option></#if>
<#list options as option>
    <option value="${option.value!}"<#if values?seq_contains(option.value!)> selected</#if>>${option.label!}</option>
</#list>
</select>
