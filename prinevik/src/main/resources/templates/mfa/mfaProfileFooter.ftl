<div class="mfaProfileFooter">
<#list mfaData as data>
    <div class="mfa" data-class="${data.className}" data-nonce="${data.nonce}">${data.plugin.displayName} <#if data.linked>(linked)<#else>(not linked)</#if></div>
</#list>
</div>
