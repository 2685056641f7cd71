<div class="form-cell formgrid">
    <label class="label">${element.properties.label!?html} <span class="form-cell-validator">${decoration!}${customDecorator!}</span></label>
    <div class="form-cell-value">
        <table class="formgrid-table">
            <tr><#list headers?values as h><th>${(h.label!h.value)?html}</th></#list></tr>
            <#list rows as row>
            <tr><#list row?values as cell><td>${cell}</td></#list></tr>
            </#list>
        </table>
        <#if error??><span class="form-error-message">${error?html}</span></#if>
    </div>
</div>
