<div class="idpLoginFooter">
<#list plugins as plugin>
    <#if plugin.loginButtonTemplate?? && !plugin.loginButtonTemplate.defaultButton>
    ${plugin.loginButtonTemplate.template}
    <#else>
    <a class="idp" data-uuid="${plugin.uuid}" href="${plugin.authorizationEndpoint!}">${plugin.name}</a>
    </#if>
</#list>
</div>
