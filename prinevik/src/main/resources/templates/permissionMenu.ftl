<div class="permission-menu" data-submission-url="${submissionUrl}" data-nonce="${nonce}">
<#if permissionsCatgory??>
<#list permissionsCatgory?keys as category>
  <h3>${category}</h3>
  <table>
  <#list permissionsCatgory[category]?keys as pkey>
    <tr data-key="${pkey}"><td>${permissionsCatgory[category][pkey]}</td><td><#if pluginEnabled>${(references[permissionsValue[pkey]!""])!(permissionsValue[pkey]!"")}<#else><#list (permissionsValue[pkey]!"")?split(";") as u><#if u?has_content><span class="user">${u}</span></#if></#list></#if></td></tr>
  </#list>
  </table>
</#list>
</#if>
</div>
