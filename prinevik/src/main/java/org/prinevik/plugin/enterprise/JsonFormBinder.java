/*
 * Turns a form record into calls to a JSON web service and back. Both load and store build a
 * request on the URL from getUrl and pass it to send, which returns the body only for a 2xx answer
 * and otherwise throws IOException. Load parses that body into rows; store chooses a key,
 * serialises the rows and ignores the reply. No state is kept between calls, and each failure is
 * logged and swallowed, so load then returns the rows built so far (usually none) and store
 * returns its input unchanged.
 */
package org.prinevik.plugin.enterprise;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.form.model.Element;
import org.prinevik.apps.form.model.FormBinder;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.apps.form.model.FormLoadBinder;
import org.prinevik.apps.form.model.FormLoadElementBinder;
import org.prinevik.apps.form.model.FormRow;
import org.prinevik.apps.form.model.FormRowSet;
import org.prinevik.apps.form.model.FormStoreBinder;
import org.prinevik.apps.form.model.FormStoreElementBinder;
import org.prinevik.apps.form.service.FormUtil;
import org.prinevik.commons.util.LogUtil;

/**
 * Loads a form's data from a JSON web service and stores it back there. "jsonUrl" names the
 * service; "{id}" in it stands for the record's primary key. Load GETs it: a JSON object is one
 * row, a JSON array a row for each of its objects. Store POSTs the rows to it as JSON: one object,
 * or an array for several rows.
 */
public class JsonFormBinder extends FormBinder implements FormLoadBinder, FormLoadElementBinder, FormStoreBinder, FormStoreElementBinder {

    @Override
    public String getName() {
        return "JSON Form Binder";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Loads and stores form data through a JSON web service";
    }

    @Override
    public String getLabel() {
        return "JSON Form Binder";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/form/jsonFormBinder.json", null, true, null);
    }

    @Override
    public FormRowSet load(Element element, String primaryKey, FormData formData) {
        FormRowSet rows = new FormRowSet();
        try {
            HttpRequest request = HttpRequest.newBuilder(getUrl(primaryKey)).header("Accept", "application/json").GET().build();
            String body = send(request);
            // A blank body becomes null, so neither branch runs and the row set stays empty. A
            // body holding a bare JSON string or number also yields no rows. Text that is not JSON
            // makes nextValue throw, which is caught and logged below.
            Object json = body.trim().isEmpty() ? null : new JSONTokener(body).nextValue();
            if (json instanceof JSONArray) {
                // For an array the raw body is converted a second time by FormUtil rather than
                // from the parsed value. Each row then has any "jsonrow" property removed.
                rows = FormUtil.jsonToFormRowSet(body);
                for (FormRow row : rows) {
                    row.remove("jsonrow");
                }
            } else if (json instanceof JSONObject) {
                JSONObject obj = (JSONObject) json;
                FormRow row = new FormRow();
                for (String key : obj.keySet()) {
                    // JSON null becomes an empty string, and every other value becomes its text
                    // form. For example, {"qty":3,"note":null} gives qty="3" and note="".
                    row.setProperty(key, obj.isNull(key) ? "" : obj.get(key).toString());
                }
                rows.add(row);
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.error(getClassName(), e, "Cannot load from " + getPropertyString("jsonUrl"));
        }
        return rows;
    }

    @Override
    public FormRowSet store(Element element, FormRowSet rows, FormData formData) {
        // Nothing to store means no request is sent at all.
        if (rows == null || rows.isEmpty()) {
            return rows;
        }
        // The first row's id is preferred, then the form's key. Both may be missing, in which case
        // getUrl puts an empty string where {id} was.
        String primaryKey = rows.get(0).getId();
        if (primaryKey == null || primaryKey.isEmpty()) {
            primaryKey = formData != null ? formData.getPrimaryKeyValue() : null;
        }
        // The multi-row flag decides the shape: a multi-row set is sent as an array even when it
        // holds a single row.
        String json = rows.isMultiRow() ? FormUtil.formRowSetToJson(rows) : new JSONObject(rows.get(0)).toString();
        try {
            HttpRequest request = HttpRequest.newBuilder(getUrl(primaryKey)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
            // The reply body is dropped. A non-2xx status is logged in the catch below, and the
            // same rows are still returned, so the caller cannot tell that the store failed.
            send(request);
        } catch (IOException | RuntimeException e) {
            LogUtil.error(getClassName(), e, "Cannot store to " + getPropertyString("jsonUrl"));
        }
        return rows;
    }

    /** The service URL with {id} replaced by the encoded primary key (empty when there is none). */
    protected URI getUrl(String primaryKey) {
        // URLEncoder uses form encoding, so "a b/c" becomes "a+b%2Fc". A null key becomes "",
        // which turns ".../items/{id}" into ".../items/".
        String key = primaryKey != null ? URLEncoder.encode(primaryKey, StandardCharsets.UTF_8) : "";
        // A URL without {id} is used as it stands. Text that is not a valid URI makes URI.create
        // throw IllegalArgumentException.
        return URI.create(getPropertyString("jsonUrl").replace("{id}", key));
    }

    /** The response body; an answer other than 2xx is an error. */
    protected String send(HttpRequest request) throws IOException {
        try {
            // A new HttpClient is created for every request.
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // The integer division keeps only the status class: 204 gives 2 and passes, while 304
            // gives 3 and fails.
            if (response.statusCode() / 100 != 2) {
                throw new IOException("HTTP " + response.statusCode() + " from " + request.uri());
            }
            return response.body();
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up the same thread
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
