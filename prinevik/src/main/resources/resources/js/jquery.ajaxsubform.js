/* AJAX sub form: reloads the sub form from its plugin service when the controlling field changes. */
(function ($) {
    function fieldValue(name) {
        var $f = $("[name='" + name + "']");
        if ($f.is(":radio, :checkbox")) {
            $f = $f.filter(":checked");
        }
        var v = $f.length > 1 ? $f.map(function () { return $(this).val(); }).get() : $f.val();
        return $.isArray(v) ? v.join(";") : (v || "");
    }

    $.fn.ajaxSubForm = function () {
        return this.each(function () {
            var $sf = $(this), control = $sf.data("control-field");
            if ($sf.data("ajaxSubForm") || !control) {
                return;
            }
            $sf.data("ajaxSubForm", true);
            var load = function () {
                var value = fieldValue(control);
                if (value === String($sf.attr("data-loaded-value"))) {
                    return;
                }
                $sf.attr("data-loaded-value", value);
                $.get($sf.data("url"), {
                    primaryKey: value, appId: $sf.data("app-id"), appVersion: $sf.data("app-version"),
                    processId: $sf.data("process-id"), prefix: $sf.data("prefix"), label: $sf.attr("data-label"),
                    readOnly: $sf.attr("data-readonly"), readOnlyLabel: $sf.attr("data-readonly-label"), noframe: $sf.attr("data-noframe")
                }, function (html) {
                    $sf.find(".ajaxsubform-content").first().html(html || "");
                    $sf.trigger("ajaxsubform.loaded");
                });
            };
            $(document).on("change", "[name='" + control + "']", load);
            if ($.trim($sf.find(".ajaxsubform-content").first().html()) === "" && fieldValue(control) !== "") {
                load();
            }
        });
    };

    $(function () {
        $(".ajaxsubform").ajaxSubForm();
    });
})(jQuery);
