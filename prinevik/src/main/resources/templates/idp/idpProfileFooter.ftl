<div class="idpProfileFooter">
<#list idpData as data>
    <div class="idp ${data.buttonState}" data-uuid="${data.plugin.uuid}" data-nonce="${data.nonce}"><a href="${data.actionUrl}">${data.plugin.name}</a> (${data.buttonState})</div>
</#list>
</div>
