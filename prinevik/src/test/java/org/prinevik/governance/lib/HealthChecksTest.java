/*
 * Runs four health checks against measurements from a live Host. The checks are registered as OSGi
 * services, the Host's web server is started on a free port, and a test web plugin is called over
 * HTTP to produce slow and failed requests. Each test fetches its check from the health check
 * manager, sets properties, calls performCheck and compares the score with one derived from the
 * reported figure or the request counts. A further test reads a plugin resource through the web
 * server.
 */
package org.prinevik.governance.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.prinevik.governance.model.GovHealthCheckAbstract;
import org.prinevik.governance.model.GovHealthCheckResult;
import org.prinevik.governance.service.GovHealthCheckManager;
import org.prinevik.plugin.enterprise.QuickNavigation;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;

class HealthChecksTest {

    static GenericApplicationContext context;
    static Felix felix;
    static Server server;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        context = Host.createContext();
        felix = Host.startFramework(context);
        BundleContext bc = felix.getBundleContext();
        // registered as the plugin pack registers its plugins
        for (GovHealthCheckAbstract check : new GovHealthCheckAbstract[] {
                new CpuUsageCheck(), new MemoryUsageCheck(), new ResponseTimesCheck(), new ErrorRateCheck()}) {
            bc.registerService(check.getClass().getName(), check, null);
        }
        // Port 0 lets the server pick a free port, which get reads back from the server URI.
        server = Host.startWeb(context, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        felix.stop();
        context.close();
    }

    static GovHealthCheckAbstract check(Class<?> type) {
        GovHealthCheckManager manager = context.getBean("govHealthCheckManager", GovHealthCheckManager.class);
        // Returns the first registered check of the given type, and throws if none is registered.
        return manager.getHealthChecks().stream().filter(type::isInstance).findFirst().orElseThrow();
    }

    /** A request to the Host's bound address, 127.0.0.1. */
    static HttpResponse<String> get(String path) throws Exception {
        String base = "http://127.0.0.1:" + server.getURI().getPort();
        return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The response is ignored; each call only matters as a request that the checks later see.
     */
    static void call(String query) throws Exception {
        get(Host.PLUGIN_SERVICE_PATH + "/" + TestWebPlugin.class.getName() + "/service?" + query);
    }

    @Test
    void aPluginsResourcesAreServedFromItsClassPath() throws Exception {
        // A file under /resources in the plugin's class path is served below /plugin/ followed by
        // the class name, with a JavaScript content type, and a missing file gives 404.
        HttpResponse<String> response = get("/plugin/" + QuickNavigation.class.getName() + "/js/templateEditor.js");
        assertEquals(new String(QuickNavigation.class.getResourceAsStream("/resources/js/templateEditor.js").readAllBytes()), response.body());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").contains("javascript"));
        assertEquals(404, get("/plugin/" + QuickNavigation.class.getName() + "/js/none.js").statusCode());
    }

    static double figure(GovHealthCheckResult result) {
        // Takes the first percentage with two decimals from the first detail line and accepts a
        // comma as the decimal mark, so "43,50%" gives 43.5.
        Matcher m = Pattern.compile("([0-9]+[.,][0-9]{2})%").matcher(result.getDetails().get(0)[0]);
        assertTrue(m.find(), result.getDetails().get(0)[0]);
        return Double.parseDouble(m.group(1).replace(',', '.'));
    }

    @Test
    void cpuUsageScoresTheMeasuredLoad() throws Exception {
        GovHealthCheckAbstract check = check(CpuUsageCheck.class);
        check.setProperty("limit", "50");
        // Busy work for 1.5 seconds raises the CPU load the check measures, and asserting x > 0
        // keeps the loop's result in use.
        long until = System.currentTimeMillis() + 1500;
        double x = 0;
        while (System.currentTimeMillis() < until) {
            x += Math.sqrt(x + 1);
        }
        GovHealthCheckResult result = check.performCheck(null, 60000, null);
        double load = figure(result);
        assertTrue(load > 0 && x > 0, "measured load " + load);
        // Up to the limit of 50 the score falls from 100 to 75, and above it from 75 to 0: a load
        // of 20 gives 90, and a load of 80 gives 30.
        int expected = (int) Math.floor(load <= 50 ? 100 - load / 50 * 25 : 75 - (load - 50) / 50 * 75);
        assertEquals(expected, result.getScore());
    }

    @Test
    void memoryUsageScoresTheMeasuredFreeMemory() {
        GovHealthCheckAbstract check = check(MemoryUsageCheck.class);
        check.setProperty("limit", "abc"); // unparsable: the default of 5 stays
        GovHealthCheckResult result = check.performCheck(null, 60000, null);
        double free = figure(result);
        assertTrue(free > 0 && free < 100, "measured free " + free);
        // Free memory at or above the limit of 5 maps onto 75 to 100, and below it onto 0 to 75,
        // so 43 percent free gives 75 + 38/95*25 = 85.
        int expected = (int) Math.floor(free >= 5 ? 75 + (free - 5) / 95 * 25 : free / 5 * 75);
        assertEquals(expected, result.getScore(), 1); // the message rounds the rate to 2 decimals

        check.setProperty("limit", "100"); // below the limit the score falls toward 0 with the free memory
        result = check.performCheck(null, 60000, null);
        // With the limit at 100, every figure is below it, so the score is free/100*75; for
        // example, 40 percent free gives 30.
        assertEquals((int) Math.floor(figure(result) * 0.75), result.getScore(), 1);
    }

    @Test
    void responseTimesCountsTheSlowRequestsTheHostServed() throws Exception {
        GovHealthCheckAbstract check = check(ResponseTimesCheck.class);
        check.setProperty("timeLimitSecond", "1");
        check.setProperty("countLimit", "4");
        // The check is given this date, and the counts below match only the requests made after
        // it.
        Date lastCheck = new Date();
        assertEquals(100, check.performCheck(lastCheck, 60000, null).getScore());
        // Two calls sleep past the one-second limit and one answers at once, so 2 slow responses
        // are counted against a limit of 4, which scores 87.
        call("sleep=1100");
        call("sleep=1100");
        call("sleep=0");
        GovHealthCheckResult result = check.performCheck(lastCheck, 60000, null);
        assertEquals(87, result.getScore()); // 2 of at most 4
        assertEquals("2 responses took longer than 1 seconds", result.getDetails().get(0)[0]);
        assertTrue(result.getMoreInfo().contains(TestWebPlugin.class.getName()));
        check.setProperty("countLimit", "1");
        // With a limit of 1, the two slow responses are twice the limit and score 0.
        assertEquals(0, check.performCheck(lastCheck, 60000, null).getScore()); // twice the limit
    }

    @Test
    void errorRateScoresTheFailedRequestsTheHostServed() throws Exception {
        GovHealthCheckAbstract check = check(ErrorRateCheck.class);
        Date lastCheck = new Date();
        call("a=1");
        call("a=2");
        GovHealthCheckResult clean = check.performCheck(lastCheck, 60000, null);
        assertEquals(100, clean.getScore());
        assertNull(clean.getMoreInfo());
        call("a=3");
        call("fail=true");
        GovHealthCheckResult result = check.performCheck(lastCheck, 60000, null);
        // One failure in four requests is a 25 percent error rate, which scores 62 against the
        // maximum of 10 percent in effect here and 79 once the maximum is set to 30.
        assertEquals(62, result.getScore()); // 25% against a maximum of 10%
        assertTrue(result.getDetails().get(0)[0].startsWith("Error rate is 25"));
        assertTrue(result.getMoreInfo().contains(TestWebPlugin.class.getName()));
        check.setProperty("maxErrorRate", "30");
        assertEquals(79, check.performCheck(lastCheck, 60000, null).getScore());
    }
}
