<#ftl output_format="HTML">
<input type="date" name="${name}" value="${value}" placeholder="${label!}" title="${label!}"/>
