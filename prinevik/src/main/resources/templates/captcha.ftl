<div class="form-cell captcha">
    <label class="label" for="${elementParamName}">${element.properties.label!?html} <span class="form-cell-validator">${decoration!}</span></label>
    <div class="form-cell-value">
        <img id="${elementParamName}_img" src="/web/json/plugin/${element.className}/service?t=${timestamp}" alt="captcha"/>
        <a href="#" onclick="document.getElementById('${elementParamName}_img').src='/web/json/plugin/${element.className}/service?reload=true&amp;t='+new Date().getTime();return false;">&#8635;</a>
        <input id="${elementParamName}" name="${elementParamName}" type="text" value="" autocomplete="off"/>
        <#if error??><span class="form-error-message">${error?html}</span></#if>
    </div>
</div>
