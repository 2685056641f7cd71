<div class="idpLoginFooter">
<#list plugins as plugin>
    <a class="idp" data-uuid="${plugin.uuid}" href="${plugin.authorizationEndpoint!}">${plugin.name}</a>
</#list>
</div>
