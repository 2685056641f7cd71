/*
 * Tests a per-thread sandbox kept by the security manager that Host's Spring context installs over
 * an earlier manager. An activated thread should keep file access inside wflow.home and be refused
 * processes and exit, while an unactivated thread meets only the earlier manager's checks. start
 * installs Previous before the context is built. The base directory, the file outside it and the
 * context are static and shared by all tests, so deactivate after each test turns the sandbox off
 * and removes the admin profile file. Further tests cover an admin profile, whitelisted callers,
 * plugin classes loaded by the OSGi framework and the plugin web route.
 */
package org.prinevik.commons.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FilePermission;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginWebSupport;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Named as the platform's own test, which the manager's whitelist lets switch the sandbox. */
class TestMultiTenantSecurityManager {

    /**
     * One temporary base directory for the whole class; wflow.home points to it, and the tests
     * expect files under it to stay reachable when sandboxed.
     */
    @TempDir
    static Path home;

    /**
     * An empty file in the system temp directory, outside home; tests read it back as "" to show
     * no write ever reached it.
     */
    static Path outside;

    static GenericApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        // Assigned before Previous is installed, because Previous compares every file permission
        // against this path.
        outside = Files.createTempFile("outside", ".txt");
        // Installed before the context, so the context's manager is set up while another manager
        // is already in place, as under a container.
        System.setSecurityManager(new Previous());
        System.setProperty("wflow.home", home.toString());
        // Both properties are set before createContext so the context is built with them; stop
        // clears only this one.
        System.setProperty("wflow.virtualhost", "true");
        context = Host.createContext();
    }

    @AfterAll
    static void stop() {
        System.clearProperty("wflow.virtualhost");
    }

    @AfterEach
    void deactivate() throws Exception {
        // Runs even when a test fails while activated, so no test starts sandboxed; the profile
        // file is removed so only adminProfileLeavesTheSandbox sees it.
        MultiTenantSecurityManager.deactivate();
        Files.deleteIfExists(home.resolve("app_datasource-default.properties"));
    }

    @Test
    void installedManagerSandboxesAnActivatedThread() throws Exception {
        // The context's manager bean has replaced Previous as the JVM's manager and refuses to be
        // replaced in turn.
        assertSame(context.getBean(MultiTenantSecurityManager.class), System.getSecurityManager());
        assertThrows(SecurityException.class, () -> System.setSecurityManager(new SecurityManager()));
        Path inside = Files.writeString(home.resolve("inside.txt"), "tenant");

        MultiTenantSecurityManager.activate();
        assertTrue(MultiTenantSecurityManager.isActivated());
        assertEquals("tenant", Files.readString(inside));
        assertDoesNotThrow(() -> Files.writeString(inside, "changed"));
        assertThrows(SecurityException.class, () -> Files.readString(outside));
        assertThrows(SecurityException.class, () -> Files.writeString(outside, "x"));
        assertThrows(SecurityException.class, () -> Files.delete(outside));
        // The ../ path resolves to the same outside file, so it is refused like the direct path.
        assertThrows(SecurityException.class, () -> Files.readString(home.resolve("../" + outside.getFileName())));
        // Starting a process and exiting the JVM are both refused to a sandboxed thread.
        assertThrows(SecurityException.class, () -> new ProcessBuilder("true").start());
        assertThrows(SecurityException.class, () -> System.exit(3));

        MultiTenantSecurityManager.deactivate();
        assertFalse(MultiTenantSecurityManager.isActivated());
        // Readable again once deactivated, and still empty, since every write above was refused.
        assertEquals("", Files.readString(outside));
    }

    /** The manager installed before the context's, as a container's: it lets no one write or delete the file outside. */
    static class Previous extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
            // Only non-read actions on this exact path are refused: a FilePermission with actions
            // "write" or "delete" throws, while "read" passes.
            if (perm instanceof FilePermission && perm.getName().equals(outside.toString()) && !"read".equals(perm.getActions())) {
                throw new SecurityException(perm.toString());
            }
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
            // The context form gives the same answer as the plain form.
            checkPermission(perm);
        }
    }

    @Test
    void anUnsandboxedThreadMeetsThePreviousManagersWriteAndDeleteChecks() throws Exception {
        // No activate here: the test expects these refusals to come from Previous, which the
        // context's manager still applies.
        assertThrows(SecurityException.class, () -> Files.writeString(outside, "x"));
        assertThrows(SecurityException.class, () -> Files.delete(outside));
        assertEquals("", Files.readString(outside));
    }

    @Test
    void adminProfileLeavesTheSandbox() throws Exception {
        // With default among the adminProfile entries, the activated thread is expected to read
        // outside and start processes, while exit stays refused.
        Files.writeString(home.resolve("app_datasource-default.properties"), "adminProfile=other, default\n");
        MultiTenantSecurityManager.activate();
        assertEquals("", Files.readString(outside));
        assertDoesNotThrow(() -> new ProcessBuilder("true").start().waitFor());
        assertThrows(SecurityException.class, () -> System.exit(3));
    }

    @Test
    void whitelistedCallersPassTheFileChecks() throws Exception {
        MultiTenantSecurityManager.activate();
        // True because the caller is this class; the doPrivileged read of the outside file then
        // succeeds despite the sandbox.
        assertTrue(MultiTenantSecurityManager.checkRestrictedClassesWhitelist());
        String read = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
            try {
                return Files.readString(outside);
            } catch (Exception e) {
                return null;
            }
        });
        assertEquals("", read);
    }

    /** A plugin: a class that only the OSGi framework loads, as the platform loads plugin bundles. */
    private Object loadPlugin(Felix felix) throws Exception {
        // Compiled at run time into home, so the class lies only inside the bundle jar and not on
        // the test class path.
        Path src = Files.createDirectories(home.resolve("src/plugin")).resolve("Task.java");
        Files.writeString(src, "package plugin; public class Task implements Runnable, java.util.function.Consumer<Runnable> {"
                + " public void run() {} public void accept(Runnable r) { r.run(); } }");
        // The compiler returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", home.resolve("classes").toString(), src.toString()));
        Path jar = home.resolve("plugin.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // An OSGi framework needs Bundle-ManifestVersion 2 and a symbolic name to install the jar
        // as a bundle.
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "test.plugin");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("plugin/Task.class"));
            out.write(Files.readAllBytes(home.resolve("classes/plugin/Task.class")));
        }
        Bundle bundle = felix.getBundleContext().installBundle(jar.toUri().toString());
        bundle.start();
        // Loaded through the bundle, so the instance's class comes from the framework's class
        // loader.
        return bundle.loadClass("plugin.Task").getDeclaredConstructor().newInstance();
    }

    @Test
    @SuppressWarnings("unchecked")
    void pluginCodeCannotLeaveTheSandboxOrStartThreads() throws Exception {
        Felix felix = Host.startFramework(context);
        try {
            Object plugin = loadPlugin(felix);
            MultiTenantSecurityManager.activate();
            ((Consumer<Runnable>) plugin).accept(new Deactivation());
            assertTrue(MultiTenantSecurityManager.isActivated());
            MultiTenantSecurityManager.deactivate();
            assertFalse(MultiTenantSecurityManager.isActivated());

            // With the sandbox off, a plain Thread around plugin code is refused at checkAccess, a
            // PluginThread around it is allowed, and a plain Thread around non-plugin code is
            // allowed.
            assertThrows(SecurityException.class, () -> new Thread((Runnable) plugin).checkAccess());
            assertDoesNotThrow(() -> new PluginThread((Runnable) plugin).checkAccess());
            assertDoesNotThrow(() -> new Thread(new Deactivation()).checkAccess());
        } finally {
            // Stopped in finally so a failing assertion does not leave the framework running.
            felix.stop();
        }
    }

    /** A plugin on the Host's route: whether it runs sandboxed, and what reading the file outside the base directory gives. */
    public static class OutsideReader implements Plugin, PluginWebSupport {
        public String getName() {
            return "OutsideReader";
        }

        public String getVersion() {
            return "1";
        }

        public String getDescription() {
            return "";
        }

        public void webService(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String read;
            try {
                read = Files.readString(outside);
            } catch (SecurityException e) {
                read = "refused";
            }
            // Writes "true refused" when the call runs sandboxed and the read of the outside file
            // is refused.
            response.getWriter().write(MultiTenantSecurityManager.isActivated() + " " + read);
        }
    }

    @Test
    void thePluginRouteRunsTheWebServiceInTheSandbox() throws Exception {
        // Port 0 takes any free port; the real one is read back from server.getURI().
        Server server = Host.startWeb(context, 0);
        try {
            String path = Host.PLUGIN_SERVICE_PATH + "/" + OutsideReader.class.getName() + "/service";
            assertEquals("true refused", HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                    + server.getURI().getPort() + path)).build(), HttpResponse.BodyHandlers.ofString()).body());
            // the route's servlet on this thread: the sandbox is off again after the call
            MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
            request.setServletPath(Host.PLUGIN_SERVICE_PATH);
            request.setPathInfo(path.substring(Host.PLUGIN_SERVICE_PATH.length()));
            MockHttpServletResponse response = new MockHttpServletResponse();
            ((ServletContextHandler) server.getHandler()).getServletHandler().getServlets()[0].getServlet().service(request, response);
            assertEquals("true refused", response.getContentAsString());
            assertFalse(MultiTenantSecurityManager.isActivated());
            assertEquals("", Files.readString(outside));
        } finally {
            server.stop();
        }
    }

    /**
     * Turns the sandbox off for whichever thread runs it; it comes from the test class path rather
     * than from a bundle.
     */
    static class Deactivation implements Runnable {
        @Override
        public void run() {
            MultiTenantSecurityManager.deactivate();
        }
    }
}
