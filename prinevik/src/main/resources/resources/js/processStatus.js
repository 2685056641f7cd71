/* Process status chart: for each process the menu emits (JSON), lays out the activities and transitions of its
   XPDL with dagre and draws them, each activity marked with the state it has in the process. */
(function () {
    var NS = "http://www.w3.org/2000/svg";

    function tags(node, name) {
        return node ? Array.prototype.slice.call(node.getElementsByTagNameNS("*", name)) : [];
    }

    function stateClass(state) {
        return !state ? "pending" : state.indexOf("open") === 0 ? "running" : state === "closed.completed" ? "completed" : "aborted";
    }

    function draw(container, item, xpdls) {
        var p = item.process, states = {}, g = new dagre.graphlib.Graph();
        g.setGraph({rankdir: "LR", nodesep: 20, ranksep: 40, marginx: 10, marginy: 10});
        g.setDefaultEdgeLabel(function () { return {}; });
        item.activities.forEach(function (a) {
            states[a.activityDefId] = a;
        });
        // the process id is "<package>#<process>"; the XPDL names the process alone
        var xml = xpdls[p.packageId + "__" + p.version], wp = null, defId = p.id.substring(p.id.lastIndexOf("#") + 1);
        if (xml) {
            wp = tags(new DOMParser().parseFromString(xml, "application/xml"), "WorkflowProcess").filter(function (e) {
                return e.getAttribute("Id") === defId;
            })[0];
        }
        if (wp) {
            tags(wp, "Activity").forEach(function (e) {
                g.setNode(e.getAttribute("Id"), {label: e.getAttribute("Name") || e.getAttribute("Id"), width: 130, height: 44});
            });
            tags(wp, "Transition").forEach(function (e) {
                if (g.hasNode(e.getAttribute("From")) && g.hasNode(e.getAttribute("To"))) {
                    g.setEdge(e.getAttribute("From"), e.getAttribute("To"));
                }
            });
        } else {
            // no XPDL: the activities in the order they ran
            item.activities.forEach(function (a, i) {
                g.setNode(a.activityDefId, {label: a.name, width: 130, height: 44});
                if (i > 0) {
                    g.setEdge(item.activities[i - 1].activityDefId, a.activityDefId);
                }
            });
        }
        dagre.layout(g);

        var box = document.createElement("div"), graph = g.graph();
        box.className = "process_status_chart " + stateClass(p.state);
        var title = document.createElement("h4");
        title.textContent = p.name + " (" + p.state + ")";
        box.appendChild(title);
        var canvas = document.createElement("div");
        canvas.className = "process_status_canvas";
        canvas.style.width = graph.width + "px";
        canvas.style.height = graph.height + "px";
        var svg = document.createElementNS(NS, "svg");
        svg.setAttribute("width", graph.width);
        svg.setAttribute("height", graph.height);
        g.edges().forEach(function (e) {
            var line = document.createElementNS(NS, "polyline");
            line.setAttribute("points", g.edge(e).points.map(function (pt) { return pt.x + "," + pt.y; }).join(" "));
            line.setAttribute("class", "edge" + (states[e.v] && states[e.w] ? " passed" : ""));
            svg.appendChild(line);
        });
        canvas.appendChild(svg);
        g.nodes().forEach(function (id) {
            var n = g.node(id), a = states[id], div = document.createElement("div");
            div.className = "node " + stateClass(a && a.state);
            div.setAttribute("data-id", id);
            div.style.left = (n.x - n.width / 2) + "px";
            div.style.top = (n.y - n.height / 2) + "px";
            div.style.width = n.width + "px";
            div.style.height = n.height + "px";
            div.textContent = n.label;
            if (a) {
                div.title = [a.state, a.acceptedUser || a.performer, a.createdTime, a.finishTime].filter(Boolean).join("\n");
            }
            canvas.appendChild(div);
        });
        box.appendChild(canvas);
        container.appendChild(box);
    }

    function init() {
        Array.prototype.forEach.call(document.querySelectorAll(".process_status"), function (container) {
            var json = container.querySelector("script.process_status_data");
            if (!json || container.getAttribute("data-drawn")) {
                return;
            }
            container.setAttribute("data-drawn", "true");
            var xpdls = {};
            Array.prototype.forEach.call(container.querySelectorAll("script.process_status_xpdl"), function (s) {
                xpdls[s.getAttribute("data-key")] = s.textContent;
            });
            JSON.parse(json.textContent).forEach(function (item) {
                draw(container, item, xpdls);
            });
        });
    }

    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", init);
    } else {
        init();
    }
})();
