/* Multi paged form: a tab posts its page number; in AJAX mode the pages switch in the browser and a page
   not yet loaded is fetched from the plugin service (_a=getpage) with the nonce of its placeholder. */
(function ($) {
    $.fn.multiPagedForm = function () {
        return this.each(function () {
            var $mpf = $(this), id = $mpf.attr("id"), o = $mpf.data("options") || {};
            if ($mpf.data("multiPagedForm")) {
                return;
            }
            $mpf.data("multiPagedForm", true);
            var $pages = $mpf.find(".multipagedform-page"), total = $pages.length;
            var $changePage = $mpf.find("input[type=hidden][name='" + id + "_change_page']");
            if (o.ajaxMode !== "true") {
                $mpf.on("click", ".multipagedform-tabs button", function () {
                    $changePage.val($(this).val());
                });
                return;
            }

            // every page sits directly in the element; all but the current one hidden
            $pages.each(function () {
                if (this.parentNode !== $mpf[0]) {
                    $(this).unwrap();
                }
            });
            var $buttons = $mpf.find(".multipagedform-buttons");
            $.each(["prev", "next"], function (i, dir) {
                if (!$buttons.find("[name='" + id + "_" + dir + "_page']").length) {
                    $buttons[dir === "prev" ? "prepend" : "append"]($('<button type="submit" value="true"></button>')
                        .attr("name", id + "_" + dir + "_page").text(dir === "prev" ? "<" : ">"));
                }
            });
            var $current = $mpf.find("input[name='" + id + "_c_page_num']");

            var show = function (num) {
                num = parseInt(num, 10);
                if (!(num >= 1 && num <= total)) {
                    return;
                }
                var $page = $mpf.find(".multipagedform-page[data-page='" + num + "']");
                var nonce = $page.attr("data-nonce");
                if (nonce) {
                    $page.removeAttr("data-nonce");
                    $.get(o.serviceURL, {
                        _id: $page.attr("id"), _formDefId: $page.attr("data-form-def-id"), _recordId: $page.attr("data-record-id"),
                        _primaryKey: o.primaryKey, _processId: o.processId, _readonly: $page.attr("data-readonly"),
                        _pageNum: num, _nonce: nonce
                    }, function (html) {
                        var $loaded = $($.parseHTML($.trim(html), document, true)).filter(".multipagedform-page");
                        if ($loaded.length) {
                            $page.replaceWith($loaded);
                            $loaded.toggle($current.val() === String(num));
                        }
                    });
                }
                $mpf.find(".multipagedform-page").hide().filter("[data-page='" + num + "']").show();
                $mpf.find(".multipagedform-tabs li").removeClass("current")
                    .has("button[value='" + num + "']").addClass("current");
                $current.val(num);
                $buttons.find("[name='" + id + "_prev_page']").toggle(num > 1);
                $buttons.find("[name='" + id + "_next_page']").toggle(num < total);
                if (o.submitOnLastPage === "true" && !(o.readonly === "true" && o.allowSubmitOnReadonly === "true")) {
                    $mpf.closest("form").find(":submit").not($mpf.find(":submit")).prop("disabled", num !== total);
                }
            };
            $mpf.on("click", ".multipagedform-tabs button, .multipagedform-buttons button", function (e) {
                e.preventDefault();
                var n = parseInt($current.val(), 10), name = $(this).attr("name");
                show(name === id + "_prev_page" ? n - 1 : name === id + "_next_page" ? n + 1 : $(this).val());
            });
            show($current.val());
        });
    };

    $(function () {
        $(".multipagedform").multiPagedForm();
    });
})(jQuery);
