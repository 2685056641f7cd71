<div class="form-cell spreadsheet">
    <label class="label">${element.properties.label!?html}</label>
    <table class="spreadsheet-pdf">
        <tr><#list headers?values as h><th>${(h.label!h.value)?html}</th></#list></tr>
        <#list rows as row>
        <tr><#list headers?keys as k><td>${element.formatColumn(k, headers[k], row.id!, row[k]!, appId, appVersion, "")}</td></#list></tr>
        </#list>
    </table>
</div>
