/* Theme builder: the palette lists the theme and its components from the builder's service; a component's view
   is loaded from the service into a frame and shown with the theme's values, which the property panel edits.
   The builder page calls ThemeBuilder.init(container, {contextPath, config: the builder config, id: the theme id}). */
var ThemeBuilder = {
    init: function (container, options) {
        var tb = this;
        tb.container = container;
        tb.service = (options.contextPath || "") + options.config.service;
        tb.actions = options.config.actions;
        container.className += " theme-builder";
        container.innerHTML = '<ul class="tb-palette"></ul><div class="tb-properties"></div><iframe class="tb-view"></iframe>';
        tb.get(tb.actions.components, {}, function (list) {
            tb.options = JSON.parse(list);
            tb.theme = tb.options[tb.options.length - 1];
            tb.definition = {className: tb.theme.className, properties: {setting: JSON.parse(tb.theme.defaultProperties)}};
            var draw = function () {
                tb.palette();
                tb.select(tb.options.length > 1 ? tb.options[0] : tb.theme);
            };
            if (!options.id) {
                return draw();
            }
            tb.get(tb.actions.themeProperties, {_id: options.id}, function (json) {
                if (json) {
                    tb.definition = JSON.parse(json);
                    tb.definition.properties.setting = tb.definition.properties.setting || {};
                }
                draw();
            });
        });
    },

    get: function (action, params, callback) {
        var xhr = new XMLHttpRequest(), query = action ? ["_action=" + encodeURIComponent(action)] : [];
        for (var k in params) {
            query.push(k + "=" + encodeURIComponent(params[k]));
        }
        xhr.open("GET", this.service + (query.length ? "?" + query.join("&") : ""));
        xhr.onload = function () {
            if (xhr.status === 200) {
                callback(xhr.responseText);
            }
        };
        xhr.send();
    },

    viewUrl: function (option) {
        return this.service + "?_action=" + encodeURIComponent(this.actions.componentView) + "&_component=" + encodeURIComponent(option.className)
            + "&_fontFamily=" + encodeURIComponent(this.definition.properties.setting.fontFamily || "");
    },

    /* one heading a category, in the order the categories first come, with all of its components under it */
    palette: function () {
        var tb = this, ul = tb.container.querySelector(".tb-palette"), categories = [], groups = {};
        tb.options.forEach(function (option) {
            if (option.isHidden === "true") {
                return;
            }
            if (!groups.hasOwnProperty(option.category)) {
                categories.push(option.category);
                groups[option.category] = [];
            }
            groups[option.category].push(option);
        });
        categories.forEach(function (category) {
            var head = document.createElement("li");
            head.className = "tb-category";
            head.textContent = category;
            ul.appendChild(head);
            groups[category].forEach(function (option) {
                var li = document.createElement("li");
                li.className = "tb-element";
                li.setAttribute("data-class", option.className);
                li.textContent = option.label;
                li.onclick = function () {
                    tb.select(option);
                };
                ul.appendChild(li);
            });
        });
    },

    /* the option's properties: the theme's own by name, a component's by its prefix and name */
    key: function (option, name) {
        return option === this.theme ? name : option.prefix + name;
    },

    select: function (option) {
        var tb = this, setting = tb.definition.properties.setting, defaults = JSON.parse(option.defaultProperties || "{}");
        var panel = tb.container.querySelector(".tb-properties"), frame = tb.container.querySelector(".tb-view");
        tb.current = option;
        Array.prototype.forEach.call(tb.container.querySelectorAll(".tb-element"), function (li) {
            li.classList.toggle("selected", li.getAttribute("data-class") === option.className);
        });
        panel.innerHTML = "";
        JSON.parse(option.propertyOptions || "[]").forEach(function (page) {
            (page.properties || []).forEach(function (p) {
                var key = tb.key(option, p.name), label = document.createElement("label"), input = document.createElement("input");
                input.type = p.type === "color" ? "color" : "text";
                input.name = key;
                input.value = setting[key] !== undefined ? setting[key] : (defaults[p.name] !== undefined ? defaults[p.name] : "");
                input.onchange = function () {
                    setting[key] = input.value;
                    if (key === "fontFamily") {
                        frame.src = tb.viewUrl(tb.current);
                    } else {
                        tb.apply();
                    }
                };
                label.textContent = p.label || p.name;
                label.appendChild(input);
                panel.appendChild(label);
            });
        });
        frame.onload = function () {
            tb.apply();
        };
        frame.src = tb.viewUrl(option === tb.theme && tb.options.length > 1 ? tb.options[0] : option);
    },

    /* the values reach the view as CSS variables, the component's defaults first */
    apply: function () {
        var tb = this, frame = tb.container.querySelector(".tb-view"), setting = tb.definition.properties.setting;
        var doc = frame.contentDocument;
        if (!doc || !doc.documentElement) {
            return;
        }
        tb.options.forEach(function (option) {
            var defaults = JSON.parse(option.defaultProperties || "{}");
            for (var name in defaults) {
                doc.documentElement.style.setProperty("--" + tb.key(option, name), defaults[name]);
            }
        });
        for (var key in setting) {
            if (typeof setting[key] === "string") {
                doc.documentElement.style.setProperty("--" + key, setting[key]);
            }
        }
    },

    /* the theme definition with the values set in the builder */
    getJson: function () {
        return JSON.stringify(this.definition);
    }
};
