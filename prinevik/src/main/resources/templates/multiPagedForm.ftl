<link rel="stylesheet" href="${(request.contextPath)!""}/plugin/${element.className}/css/multiPagedForm.css"/>
<script src="${(request.contextPath)!""}/plugin/${element.className}/js/jquery.multiPagedForm.js"></script>
<div class="form-cell multipagedform" id="${elementParamName}" data-options="${options?html}">
    <input type="hidden" name="${elementParamName}_c_page_num" value="${cPageNum}"/>
    <input type="hidden" name="${elementParamName}_change_page" value=""/>
    <#if errorPage??><input type="hidden" name="${elementParamName}_errorPage" value="${errorPage?html}"/></#if>
    <ul class="multipagedform-tabs">
    <#list element.getChildren(formData) as child><#if child.getPropertyString("pageNum") != "">
        <li class="<#if child.getPropertyString("pageNum") == cPageNum>current</#if><#if child.hasError(formData)> error</#if>"><button type="submit" name="${elementParamName}_change_page" value="${child.getPropertyString("pageNum")}">${child.getPropertyString("label")}</button></li>
    </#if></#list>
    </ul>
    <#list element.getChildren(formData) as child>
        <#if child.getPropertyString("pageNum") == "" || child.getPropertyString("pageNum") == cPageNum>${child.render(formData, false)}<#else><div style="display:none">${child.render(formData, false)}</div></#if>
    </#list>
    <div class="multipagedform-buttons">
        <#if cPageNum != "1"><button type="submit" name="${elementParamName}_prev_page" value="true">&lt;</button></#if>
        <#if cPageNum != element.getPropertyString("totalPage")><button type="submit" name="${elementParamName}_next_page" value="true">&gt;</button></#if>
    </div>
</div>
