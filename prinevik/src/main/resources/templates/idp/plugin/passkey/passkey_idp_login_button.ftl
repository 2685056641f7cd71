<button type="button" class="idp passkey" data-uuid="${pluginUuid}" id="passkey_${pluginUuid}">Sign in with a passkey</button>
<script>
(function () {
    var callback = "${redirectUrl?js_string}";
    var service = callback.replace(/callback$/, "managedService");
    function bytes(text) { return Uint8Array.from(atob(text.replace(/-/g, "+").replace(/_/g, "/")), function (c) { return c.charCodeAt(0); }); }
    function text(buffer) { return btoa(String.fromCharCode.apply(null, new Uint8Array(buffer))).replace(/\+/g, "-").replace(/\//g, "_").replace(/=+$/, ""); }
    document.getElementById("passkey_${pluginUuid}").onclick = function () {
        fetch(service + "?a=assertRequest", {credentials: "same-origin"}).then(function (r) { return r.json(); }).then(function (status) {
            var options = status.result;
            options.challenge = bytes(options.challenge);
            return navigator.credentials.get({publicKey: options});
        }).then(function (credential) {
            var form = new URLSearchParams();
            form.append("credentialId", text(credential.rawId));
            form.append("clientDataJson", text(credential.response.clientDataJSON));
            form.append("authenticatorData", text(credential.response.authenticatorData));
            form.append("signature", text(credential.response.signature));
            form.append("clientExtensionsJson", JSON.stringify(credential.getClientExtensionResults()));
            return fetch(service + "?a=assertResponse", {method: "POST", credentials: "same-origin", body: form});
        }).then(function (r) { return r.json(); }).then(function (status) {
            if (status.success) {
                window.location = callback + "?token=" + encodeURIComponent(status.result);
            }
        });
    };
})();
</script>
