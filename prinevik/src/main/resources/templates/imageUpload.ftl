<div class="form-cell imageupload">
    <label class="label" for="${elementParamName}">${element.properties.label!?html} <span class="form-cell-validator">${decoration!}</span></label>
    <div class="form-cell-value">
        <#if thumbnailUrl??><a href="${imageUrl?html}" target="_blank"><img src="${thumbnailUrl?html}" alt="${value?html}"/></a></#if>
        <#if !readonly><input id="${elementParamName}" name="${elementParamName}" type="file" accept="image/*"/></#if>
        <#if error??><span class="form-error-message">${error?html}</span></#if>
    </div>
</div>
