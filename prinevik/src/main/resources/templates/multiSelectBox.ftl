<div class="form-cell multiselectbox">
    <label class="label" for="${elementParamName}">${element.properties.label!?html} <span class="form-cell-validator">${decoration!}</span></label>
    <div class="form-cell-value">
        <select id="${elementParamName}" name="${elementParamName}" multiple="multiple"<#if readonly> disabled="disabled"</#if>>
        <#list options as option>
            <option value="${(option.value!"")?html}"<#if values?seq_contains(option.value!"")> selected="selected"</#if>>${(option.label!"")?html}</option>
        </#list>
        </select>
        <#if error??><span class="form-error-message">${error?html}</span></#if>
    </div>
</div>
