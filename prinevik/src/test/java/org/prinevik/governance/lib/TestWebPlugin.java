/*
 * A plugin the Host serves over HTTP whose parameters shape the response: sleep delays it by that
 * many milliseconds, and fail=true answers with status 500 instead of the body "ok". The health
 * check tests use it to create slow and failed requests.
 */
package org.prinevik.governance.lib;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginWebSupport;

/** A web plugin served by the Host: ?sleep=ms answers slowly, ?fail=true answers 500. */
public class TestWebPlugin implements Plugin, PluginWebSupport {

    public String getName() {
        return "TestWebPlugin";
    }

    public String getVersion() {
        return "1";
    }

    public String getDescription() {
        return "";
    }

    public void webService(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getParameter("sleep") != null) {
            try {
                // A non-numeric sleep value makes parseLong throw NumberFormatException out of the
                // service.
                Thread.sleep(Long.parseLong(request.getParameter("sleep")));
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the response is still written afterwards.
                Thread.currentThread().interrupt();
            }
        }
        if ("true".equals(request.getParameter("fail"))) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } else {
            response.getWriter().write("ok");
        }
    }
}
