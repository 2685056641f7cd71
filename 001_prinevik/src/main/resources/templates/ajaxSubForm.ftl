<div class="${cellClass} ajaxsubform" id="${elementParamName}_${element.properties.formDefId!}" data-app-id="${appId!}" data-app-version="${appVersion!}" data-process-id="${processId!}"
    data-control-field="${element.properties.parentSubFormParamName!}" data-prefix="${element.properties.prefix!}" data-loaded-value="${loadedValue!}"
    data-url="/web/json/plugin/${element.className}/service?id=${element.properties.id!?url}&amp;formDefId=${element.properties.formDefId!?url}&amp;_nonce=${nonceForm?url}">
    <input type="hidden" name="${elementParamName}_${element.properties.formDefId!}_SUBMITTED" value="true"/>
    <div class="ajaxsubform-content"><#if childrenHTML??>${childrenHTML}</#if></div>
</div>
