<div class="crud-menu" id="crud-${element.getPropertyString("id")}">
<#if message??>
  <p class="crud-message"><#if message == "saved">@@crud.saved@@<#elseif message == "deleted">@@crud.deleted@@<#elseif message == "recordNotFound">@@crud.recordNotFound@@<#else>@@crud.formNotFound@@</#if></p>
</#if>
<#if formHtml??>
  ${formHtml}
  <#if !readonly><button type="submit" form="${formId?html}">@@crud.save@@</button> </#if><a class="crud-cancel" href="${url?html}">@@crud.cancel@@</a>
<#elseif error??>
  <p class="crud-error">@@crud.listNotFound@@</p>
<#else>
  <#if addUrl??><a class="crud-add" href="${addUrl?html}">@@crud.add@@</a></#if>
  <form id="crud-list-${element.getPropertyString("id")}" method="post" action="${deleteUrl?html}">
  <table class="crud-list">
    <thead><tr><#if showDelete><th></th></#if><#list columns as column><th>${column.label?html}</th></#list><th></th></tr></thead>
    <tbody>
    <#list rows as row>
      <tr data-id="${row.id?html}"><#if showDelete><td><input type="checkbox" name="id" value="${row.id?html}"/></td></#if><#list columns as column><td>${(row.cells[column.name]!"")?html}</td></#list><td><#if editUrl??><a class="crud-edit" href="${editUrl?html}${row.id?url}"><#if editLabel?has_content>${editLabel?html}<#else>@@crud.edit@@</#if></a></#if></td></tr>
    </#list>
    </tbody>
  </table>
  <#if showDelete><button type="submit">@@crud.delete@@</button></#if>
  </form>
</#if>
</div>
