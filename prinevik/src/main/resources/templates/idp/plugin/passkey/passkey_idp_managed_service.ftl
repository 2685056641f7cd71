<div class="passkeys" data-uuid="${pluginUuid}">
    <h3>Passkeys</h3>
    <ul id="passkeyList"></ul>
    <input id="passkeyName" type="text" maxlength="${maxAuthenticatorNameLength}" placeholder="Name">
    <button type="button" id="passkeyRegister">Add a passkey</button>
</div>
<script>
(function () {
    var nonce = "${userProfileNonce}";
    var csrf = {name: "${csrfTokenName}", value: "${csrfTokenValue}"};
    function bytes(text) { return Uint8Array.from(atob(text.replace(/-/g, "+").replace(/_/g, "/")), function (c) { return c.charCodeAt(0); }); }
    function text(buffer) { return btoa(String.fromCharCode.apply(null, new Uint8Array(buffer))).replace(/\+/g, "-").replace(/\//g, "_").replace(/=+$/, ""); }
    function post(action, fields) {
        var form = new URLSearchParams(fields);
        form.append(csrf.name, csrf.value);
        return fetch("?a=" + action, {method: "POST", credentials: "same-origin", body: form}).then(function (r) { return r.json(); });
    }
    function list() {
        fetch("?a=getAuthenticatorsList&nonce=" + encodeURIComponent(nonce), {credentials: "same-origin"}).then(function (r) { return r.json(); }).then(function (status) {
            var ul = document.getElementById("passkeyList");
            ul.innerHTML = "";
            (status.result || []).forEach(function (item) {
                var li = document.createElement("li");
                li.textContent = item.name + " ";
                var remove = document.createElement("a");
                remove.textContent = "Remove";
                remove.href = "../unlink/${pluginUuid}?credentialId=" + encodeURIComponent(item.credentialId) + "&nonce=" + encodeURIComponent(item.nonce);
                li.appendChild(remove);
                ul.appendChild(li);
            });
        });
    }
    document.getElementById("passkeyRegister").onclick = function () {
        fetch("?a=attestRequest&nonce=" + encodeURIComponent(nonce), {credentials: "same-origin"}).then(function (r) { return r.json(); }).then(function (status) {
            var options = status.result.options;
            options.challenge = bytes(options.challenge);
            options.user.id = bytes(options.user.id);
            (options.excludeCredentials || []).forEach(function (c) { c.id = bytes(c.id); });
            return navigator.credentials.create({publicKey: options}).then(function (credential) {
                return post("attestResponse", {
                    authenticatorName: document.getElementById("passkeyName").value,
                    clientDataJson: text(credential.response.clientDataJSON),
                    attestationObject: text(credential.response.attestationObject),
                    clientExtensions: JSON.stringify(credential.getClientExtensionResults()),
                    nonce: status.result.nonce
                });
            });
        }).then(list);
    };
    list();
})();
</script>
