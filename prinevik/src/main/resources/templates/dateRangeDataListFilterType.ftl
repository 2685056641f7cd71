<#ftl output_format="HTML">
<span class="date-range" title="${label!}"><input type="date" name="${name}_from" value="${from}"/> - <input type="date" name="${name}_to" value="${to}"/></span>
