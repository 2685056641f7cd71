<div class="form-cell calculationfield">
    <label class="label" for="${elementParamName}">${element.properties.label!?html}</label>
    <div class="form-cell-value">
        <input id="${elementParamName}" name="${elementParamName}" type="text" value="${calculatedValue?html}" readonly="readonly" data-equation="${element.properties.equation!?html}"/>
    </div>
</div>
