<div class="form-cell richtexteditor">
    <label class="label" for="${elementParamName}">${element.properties.label!?html} <span class="form-cell-validator">${decoration!}</span></label>
    <div class="form-cell-value">
    <#if readonly>
        <div class="richtext-value">${value!}</div>
    <#else>
        <textarea id="${elementParamName}" name="${elementParamName}" class="richtext-editor" rows="10">${value!?html}</textarea>
    </#if>
        <#if error??><span class="form-error-message">${error?html}</span></#if>
    </div>
</div>
