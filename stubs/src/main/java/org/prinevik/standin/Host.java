// Stand-in for the platform core's start: the one short start that does the host's part and no more.
package org.prinevik.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.prinevik.apm.APMUtil;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.userview.service.UserviewUtil;
import org.prinevik.governance.service.GovHealthCheckManager;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.PluginWebSupport;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

/**
 * Creates the stand-in Spring context with the parts' own beans and configurations, starts an
 * embedded OSGi framework, calls the plugin pack's activator with its BundleContext and serves the
 * plugin web-service route /web/json/plugin/{className}/service and the plugins' resources
 * /plugin/{className}/{path} on 127.0.0.1, and answers a plugin's forward to a platform page.
 */
public class Host {

    /** The parts' own beans and @Configuration classes that the platform declares, taken when present. */
    static final String[] PART_BEANS = {
        "org.prinevik.commons.util.MultiTenantSecurityManager",
        "org.prinevik.commons.util.PersistentNonceRepository",
        "org.prinevik.directory.idp.IdentityProviderBeanConfig",
        "org.prinevik.directory.mfa.MfaBeanConfig"
    };

    static final String ACTIVATOR = "org.prinevik.plugin.enterprise.PluginPack";

    /** The part's security context, which the platform makes Spring Security's context (it checks the licence at login). */
    static final String SECURITY_CONTEXT = "org.prinevik.apps.util.EnterprisePrinevikSecurityContextImpl";

    public static final String PLUGIN_SERVICE_PATH = "/web/json/plugin";

    /** A plugin's file {path} is served at /plugin/{className}/{path} from resources/{path} on the plugin's class path. */
    public static final String PLUGIN_RESOURCE_PATH = "/plugin";

    /** The platform's pages that plugins forward to, /WEB-INF/jsp/{path}: the stand-in's standin/jsp/{path}.ftl. */
    public static final String JSP_PATH = "/WEB-INF/jsp";

    public static GenericApplicationContext createContext() {
        GenericApplicationContext context = new GenericApplicationContext();
        new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:standin/applicationContext.xml");
        AnnotatedBeanDefinitionReader reader = new AnnotatedBeanDefinitionReader(context);
        for (String className : PART_BEANS) {
            try {
                reader.registerBean(Class.forName(className));
            } catch (ClassNotFoundException e) {
                // that part is not on the class path
            }
        }
        context.refresh();
        installSecurityContext();
        APMUtil.startAgent();
        // the platform's userview cache is made when it starts, not on a plugin's first use inside the tenant sandbox
        AppUtil.getCache("org.prinevik.cache.USERVIEW_CACHE");
        return context;
    }

    /** Each thread's Spring Security context is a new instance of the part's security context, when present. */
    static void installSecurityContext() {
        final Class<?> contextClass;
        try {
            contextClass = Class.forName(SECURITY_CONTEXT, false, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        final ThreadLocal<SecurityContext> holder = new ThreadLocal<SecurityContext>();
        SecurityContextHolder.setContextHolderStrategy(new SecurityContextHolderStrategy() {
            public void clearContext() {
                holder.remove();
            }

            public SecurityContext getContext() {
                if (holder.get() == null) {
                    holder.set(createEmptyContext());
                }
                return holder.get();
            }

            public void setContext(SecurityContext context) {
                holder.set(context);
            }

            public SecurityContext createEmptyContext() {
                try {
                    return (SecurityContext) contextClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Starts an embedded OSGi framework and hands its BundleContext to the plugin manager. */
    public static Felix startFramework(GenericApplicationContext context) throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("felix.service.urlhandlers", "false");
        // Felix 4.x knows Java up to 1.8 only: the running Java offers at least that environment
        config.put(Constants.FRAMEWORK_SYSTEMCAPABILITIES,
                "osgi.ee; osgi.ee=\"JavaSE\"; version:List<Version>=\"1.0,1.1,1.2,1.3,1.4,1.5,1.6,1.7,1.8\"");
        config.put(Constants.FRAMEWORK_EXECUTIONENVIRONMENT, "JavaSE-1.8,JavaSE-1.7,JavaSE-1.6,J2SE-1.5");
        Felix felix = new Felix(config);
        felix.start();
        context.getBean("pluginManager", PluginManager.class).setBundleContext(felix.getBundleContext());
        return felix;
    }

    /** Loads the plugin pack's activator by name, as a host loads a bundle activator; null when absent. */
    public static BundleActivator startActivator(BundleContext bundleContext) throws Exception {
        Class<?> activatorClass;
        try {
            activatorClass = Class.forName(ACTIVATOR);
        } catch (ClassNotFoundException e) {
            return null;
        }
        BundleActivator activator = (BundleActivator) activatorClass.getDeclaredConstructor().newInstance();
        activator.start(bundleContext);
        return activator;
    }

    /** Serves the plugin web-service route and the plugins' resources on 127.0.0.1 at the given port (0 picks a free one). */
    public static Server startWeb(GenericApplicationContext context, int port) throws Exception {
        final PluginManager pluginManager = context.getBean("pluginManager", PluginManager.class);
        // unresolved, so that the server binds and names 127.0.0.1 itself (its URI, the requests' base URL), not localhost
        Server server = new Server(InetSocketAddress.createUnresolved("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler("/", ServletContextHandler.SESSIONS);
        ServletHolder holder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                long time = System.currentTimeMillis();
                boolean error = true;
                try {
                    serve(request, response);
                    error = response.getStatus() >= 500;
                } finally {
                    APMUtil.recordTransaction(request.getRequestURL().toString(), time, System.currentTimeMillis() - time, error);
                }
            }

            private void serve(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getPathInfo();
                Object plugin = null;
                if (PLUGIN_RESOURCE_PATH.equals(request.getServletPath())) {
                    serveResource(path, response);
                    return;
                }
                if (JSP_PATH.equals(request.getServletPath())) {
                    servePage(path, request, response);
                    return;
                }
                if (path != null && path.endsWith("/service")) {
                    plugin = pluginManager.getPlugin(path.substring(1, path.length() - "/service".length()));
                }
                if (plugin instanceof PluginWebSupport) {
                    // an upload reaches the plugin as a multipart request, as the platform's web layer hands it on
                    if (request.getContentType() != null && request.getContentType().startsWith("multipart/")) {
                        request = new StandardMultipartHttpServletRequest(request);
                    }
                    org.prinevik.workflow.util.WorkflowUtil.setHttpServletRequest(request);
                    // the plugin runs in the tenant sandbox, as the platform's plugin layer runs it (with virtual hosting on)
                    sandbox("activate");
                    try {
                        ((PluginWebSupport) plugin).webService(request, response);
                    } catch (jakarta.servlet.ServletException e) {
                        throw new IOException(e);
                    } finally {
                        sandbox("deactivate");
                        org.prinevik.workflow.util.WorkflowUtil.setHttpServletRequest(null);
                    }
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }

            /** A forward's page, rendered with the request's attributes; 404 for a request from outside or a page the stand-in lacks. */
            private void servePage(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
                Map<String, Object> model = new HashMap<String, Object>();
                for (String name : Collections.list(request.getAttributeNames())) {
                    model.put(name, request.getAttribute(name));
                }
                String page = request.getDispatcherType() == DispatcherType.FORWARD ? UserviewUtil.renderJspAsString(path.substring(1), model) : null;
                if (page == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(page);
            }

            /** The file resources/{path} of the class named (its loader, else the Host's), typed by its ending; 404 when missing. */
            private void serveResource(String path, HttpServletResponse response) throws IOException {
                int slash = path != null ? path.indexOf('/', 1) : -1;
                URL url = null;
                if (slash > 0) {
                    ClassLoader loader = Host.class.getClassLoader();
                    try {
                        loader = Class.forName(path.substring(1, slash)).getClassLoader();
                    } catch (ClassNotFoundException e) {
                        // not a class name: the Host's class path
                    }
                    url = loader.getResource("resources" + path.substring(slash));
                }
                if (url == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                response.setContentType(getServletContext().getMimeType(path));
                try (InputStream in = url.openStream()) {
                    in.transferTo(response.getOutputStream());
                }
            }
        });
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        handler.addServlet(holder, PLUGIN_SERVICE_PATH + "/*");
        handler.addServlet(holder, PLUGIN_RESOURCE_PATH + "/*");
        handler.addServlet(holder, JSP_PATH + "/*");
        server.setHandler(handler);
        server.start();
        context.getBean("govHealthCheckManager", GovHealthCheckManager.class).setServerBaseUrl(server.getURI().toString().replaceAll("/$", ""));
        return server;
    }

    /** Calls MultiTenantSecurityManager's activate or deactivate for this thread, when that part is on the class path. */
    static void sandbox(String method) {
        try {
            Class.forName(PART_BEANS[0]).getMethod(method).invoke(null);
        } catch (ClassNotFoundException e) {
            // that part is not on the class path
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        GenericApplicationContext context = createContext();
        Felix felix = startFramework(context);
        BundleActivator activator = startActivator(felix.getBundleContext());
        System.out.println("Plugin pack: " + (activator != null ? ACTIVATOR + " started" : "not on the class path"));
        ServiceReference<?>[] refs = felix.getBundleContext().getServiceReferences((String) null, null);
        int count = 0;
        for (ServiceReference<?> ref : refs) {
            if (ref.getBundle().getBundleId() == 0 && activator != null) {
                String[] names = (String[]) ref.getProperty(Constants.OBJECTCLASS);
                if (!names[0].startsWith("org.osgi") && !names[0].startsWith("org.apache.felix")) {
                    System.out.println("Registered: " + names[0]);
                    count++;
                }
            }
        }
        System.out.println(count + " plugins registered");
        Server server = startWeb(context, Integer.getInteger("host.port", 8080));
        System.out.println("Serving " + PLUGIN_SERVICE_PATH + "/{className}/service and " + PLUGIN_RESOURCE_PATH + "/{className}/{path} on " + server.getURI());
        server.join();
    }
}
