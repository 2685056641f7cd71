/* Process status formatter: loads each row's process status from its data-url into its span. */
(function ($) {
    $(function () {
        $(".process_status_dl_container:not(.loaded)").each(function () {
            var $span = $(this).addClass("loaded loading");
            $.get($span.attr("data-url"), {_rid: $span.attr("data-record-id")}, function (html) {
                $span.html(html);
            }).always(function () {
                $span.removeClass("loading");
            });
        });
    });
})(jQuery);
