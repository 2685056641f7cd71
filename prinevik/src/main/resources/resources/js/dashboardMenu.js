/* Dashboard: lays out the portlets with gridstack (rows of 25 px) and keeps each user's layout in the browser's
   local storage under the dashboard's storage key. */
(function () {
    function init() {
        Array.prototype.forEach.call(document.querySelectorAll(".dashboard-menu .grid-stack"), function (el) {
            if (el.gridstack) {
                return;
            }
            var key = el.closest(".dashboard-menu").getAttribute("data-storage-key"), saved = {};
            try {
                saved = JSON.parse(window.localStorage.getItem(key)) || {};
            } catch (e) {
            }
            var items = Array.prototype.slice.call(el.querySelectorAll(":scope > .grid-stack-item"));
            items.forEach(function (item, i) {
                var named = item.id ? item : item.querySelector("[id]"), id = named ? named.id : String(i), pos = saved[id];
                item.setAttribute("gs-id", id);
                if (!item.querySelector(":scope > .grid-stack-item-content")) {
                    var content = document.createElement("div");
                    content.className = "grid-stack-item-content";
                    while (item.firstChild) {
                        content.appendChild(item.firstChild);
                    }
                    item.appendChild(content);
                }
                if (pos && item.getAttribute("data-fixed") !== "true") {
                    ["x", "y", "w", "h"].forEach(function (k) {
                        item.setAttribute("gs-" + k, pos[k]);
                    });
                }
                if (item.getAttribute("data-resizable") === "false" || item.getAttribute("data-resizable") === "") {
                    item.setAttribute("gs-no-resize", "true");
                }
                if (item.getAttribute("data-fixed") === "true") {
                    item.setAttribute("gs-locked", "true");
                    item.setAttribute("gs-no-move", "true");
                }
            });
            var grid = GridStack.init({cellHeight: 25, margin: 5, handle: ".portlet-title"}, el);
            grid.on("change", function () {
                // dashboards may share a key: the layout keeps the other dashboards' portlets
                var layout = {};
                try {
                    layout = JSON.parse(window.localStorage.getItem(key)) || {};
                } catch (e) {
                }
                grid.save(false).forEach(function (n) {
                    layout[n.id] = {x: n.x, y: n.y, w: n.w, h: n.h};
                });
                try {
                    window.localStorage.setItem(key, JSON.stringify(layout));
                } catch (e) {
                }
            });
            items.forEach(function (item) {
                var frame = item.querySelector("iframe.portlet-content"), reload = parseInt(item.getAttribute("data-auto-reload"), 10);
                if (!frame) {
                    return;
                }
                if (reload > 0) {
                    setInterval(function () {
                        frame.src = frame.src;
                    }, reload * 1000);
                }
                if (item.getAttribute("data-auto-height") === "true") {
                    frame.addEventListener("load", function () {
                        try {
                            var h = frame.contentDocument.documentElement.scrollHeight + item.querySelector(".portlet-title").offsetHeight;
                            grid.update(item, {h: Math.ceil((h + 10) / 25)});
                        } catch (e) {
                            // a page of another origin keeps its height
                        }
                    });
                }
            });
        });
    }

    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", init);
    } else {
        init();
    }
})();
