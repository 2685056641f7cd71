/* Process status list: a process's heading folds its activities in and out. */
(function ($) {
    $(document).off("click.processStatusList").on("click.processStatusList", ".process_status_list .process > h4", function () {
        $(this).closest(".process").toggleClass("folded").children(".activities").toggle();
    });
})(jQuery);
