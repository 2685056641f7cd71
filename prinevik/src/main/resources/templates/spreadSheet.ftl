<link rel="stylesheet" href="${(request.contextPath)!""}/plugin/${element.className}/js/handsontable/handsontable.full.min.css"/>
<div class="form-cell spreadsheet">
    <label class="label">${element.properties.label!?html} <span class="form-cell-validator">${decoration!}${customDecorator!}</span></label>
    <div class="form-cell-value">
        <div id="${elementParamName}_grid" class="spreadsheet-grid"></div>
        <textarea id="${elementParamName}_settings" style="display:none">${settings?html}</textarea>
        <input type="hidden" id="${elementParamName}_JSON_DATA" name="${elementParamName}_JSON_DATA" value=""/>
        <#if error??><span class="form-error-message">${error?html}</span></#if>
    </div>
</div>
