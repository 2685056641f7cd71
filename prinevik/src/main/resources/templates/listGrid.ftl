<div class="form-cell listgrid">
    <label class="label">${element.properties.label!?html} <span class="form-cell-validator">${decoration!}${customDecorator!}</span></label>
    <div class="form-cell-value">
        <table class="listgrid-table">
            <tr><th></th><#list headers?values as h><th>${(h.label!h.value)?html}</th></#list></tr>
            <#list listRows as row>
            <tr><td><input type="checkbox" name="${elementParamName}" value="${row._key?html}"<#if picked?seq_contains(row._key)> checked="checked"</#if><#if readonly> disabled="disabled"</#if>/></td><#list headers?keys as k><td>${(row[k]!"")?html}</td></#list></tr>
            </#list>
        </table>
        <#if error??><span class="form-error-message">${error?html}</span></#if>
    </div>
</div>
