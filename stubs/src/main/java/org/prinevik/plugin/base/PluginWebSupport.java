// Stand-in for the platform core: a plugin that serves the plugin web-service route.
package org.prinevik.plugin.base;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface PluginWebSupport {

    void webService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
