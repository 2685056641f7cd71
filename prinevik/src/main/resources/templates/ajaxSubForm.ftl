<script src="${(request.contextPath)!""}/plugin/${element.className}/js/jquery.ajaxsubform.js"></script>
<div class="${cellClass} ajaxsubform" id="${elementParamName}_${element.properties.formDefId!}" data-app-id="${appId!}" data-app-version="${appVersion!}" data-process-id="${processId!}"
    data-control-field="${element.properties.parentSubFormParamName!}" data-prefix="${element.properties.prefix!}" data-loaded-value="${loadedValue!}"
    data-label="${element.properties.label!?html}" data-readonly="${element.properties.readonly!?html}" data-readonly-label="${element.properties.readonlyLabel!?html}" data-noframe="${element.properties.noframe!?html}"
    data-url="${(request.contextPath)!""}/web/json/plugin/${element.className}/service?id=${element.properties.id!?url}&amp;formDefId=${element.properties.formDefId!?url}&amp;_nonce=${nonceForm?url}">
    <input type="hidden" name="${elementParamName}_${element.properties.formDefId!}_SUBMITTED" value="true"/>
    <div class="ajaxsubform-content"><#if childrenHTML??>${childrenHTML}</#if></div>
</div>
