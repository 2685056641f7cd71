// Stand-in for the platform core's monitoring agent: gauges sampled from what the JVM measures,
// transactions recorded from the requests that the Host serves.
package org.prinevik.apm;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.management.OperatingSystemMXBean;

public class APMUtil {

    /** Gauge ids: free physical memory in bytes, process CPU load as a fraction of 1. */
    static final int GAUGE_FREE_MEMORY = 10;
    static final int GAUGE_CPU_LOAD = 12;

    private static final List<double[]> gauges = new ArrayList<double[]>(); // {time, id, value}
    private static final List<Object[]> transactions = new ArrayList<Object[]>(); // {name, time, durationMs, error}
    private static volatile Thread agent;

    /** Starts the agent: it samples the gauges every second. */
    public static synchronized void startAgent() {
        if (agent != null) {
            return;
        }
        agent = new Thread(() -> {
            while (true) {
                sample();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "apm-agent");
        agent.setDaemon(true);
        agent.start();
    }

    public static boolean isGlowrootAvailable() {
        return agent != null;
    }

    static void sample() {
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long now = System.currentTimeMillis();
        synchronized (gauges) {
            gauges.add(new double[]{now, GAUGE_FREE_MEMORY, os.getFreeMemorySize()});
            double load = os.getProcessCpuLoad();
            if (load >= 0) {
                gauges.add(new double[]{now, GAUGE_CPU_LOAD, load});
            }
        }
    }

    /** The average of the gauge's samples taken from start to end (a sample is taken now as well). */
    public static Object getGaugeAverage(int gaugeId, long start, long end) {
        sample();
        double sum = 0;
        int count = 0;
        synchronized (gauges) {
            for (double[] g : gauges) {
                if (g[1] == gaugeId && g[0] >= start && g[0] <= end + 1000) {
                    sum += g[2];
                    count++;
                }
            }
        }
        return (count > 0) ? sum / count : 0D;
    }

    /** Records a transaction (a request served under the given URL). */
    public static void recordTransaction(String name, long time, long durationMs, boolean error) {
        synchronized (transactions) {
            transactions.add(new Object[]{name, time, durationMs, error});
        }
    }

    private static List<Object[]> transactions(String serverBaseUrl, long start, long end) {
        List<Object[]> list = new ArrayList<Object[]>();
        synchronized (transactions) {
            for (Object[] t : transactions) {
                long time = (Long) t[1];
                if (time >= start && time <= end && (serverBaseUrl == null || ((String) t[0]).startsWith(serverBaseUrl))) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    private static final Pattern COLUMN = Pattern.compile("sum\\((transaction_count|error_count)\\)\\s+as\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    /**
     * Per transaction name (under serverBaseUrl, in the window), the columns "sum(X) as alias" with
     * X transaction_count or error_count; the aliases come back upper-case.
     */
    public static Map<String, Map<String, Object>> queryRollingData(String[] columns, String transactionType, String transactionName,
            String serverBaseUrl, String filter, long start, long end) {
        Map<String, Map<String, Object>> rows = new TreeMap<String, Map<String, Object>>();
        for (Object[] t : transactions(serverBaseUrl, start, end)) {
            String name = (String) t[0];
            if (transactionName != null && !transactionName.equals(name)) {
                continue;
            }
            Map<String, Object> row = rows.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
            for (String column : columns) {
                Matcher m = COLUMN.matcher(column.trim());
                if (!m.matches()) {
                    throw new IllegalArgumentException("Unsupported column: " + column);
                }
                String field = m.group(1).toLowerCase();
                long value = field.equals("transaction_count") ? 1L : (((Boolean) t[3]) ? 1L : 0L);
                String alias = m.group(2).toUpperCase();
                row.put(alias, (Long) row.getOrDefault(alias, 0L) + value);
            }
        }
        return rows;
    }

    /** Per transaction name (under serverBaseUrl, in the window), the COUNT of requests slower than the limit. */
    public static Collection<Map<String, Object>> getSlowResponses(String serverBaseUrl, long start, long end, long limitSeconds) {
        Map<String, Map<String, Object>> rows = new TreeMap<String, Map<String, Object>>();
        for (Object[] t : transactions(serverBaseUrl, start, end)) {
            if ((Long) t[2] > limitSeconds * 1000L) {
                Map<String, Object> row = rows.computeIfAbsent((String) t[0], k -> {
                    Map<String, Object> r = new LinkedHashMap<String, Object>();
                    r.put("TRANSACTION_NAME", k);
                    r.put("COUNT", 0L);
                    return r;
                });
                row.put("COUNT", (Long) row.get("COUNT") + 1);
            }
        }
        return new ArrayList<Map<String, Object>>(rows.values());
    }

    /** A transaction slower than this is kept as a slow trace. */
    static final long SLOW_THRESHOLD_MS = 2000;

    /**
     * Per transaction name (the URL's path) of the requests served under the host name in the window:
     * a JSON array of {"transactionName", "transactionCount", "errorCount", "slowTrace"}. The agent
     * watches this node only: another node has none.
     */
    public static String getSummaries(String serverName, String transactionType, long from, long to, String node) {
        Map<String, org.json.JSONObject> rows = new TreeMap<String, org.json.JSONObject>();
        if (node == null || node.equals(org.prinevik.commons.util.ServerUtil.getServerName())) {
            for (Object[] t : transactions(null, from, to)) {
                java.net.URI uri = java.net.URI.create((String) t[0]);
                if (serverName != null && !serverName.equals(uri.getHost())) {
                    continue;
                }
                org.json.JSONObject row = rows.computeIfAbsent(uri.getPath(), k -> new org.json.JSONObject()
                        .put("transactionName", k).put("transactionCount", 0).put("errorCount", 0).put("slowTrace", 0));
                row.put("transactionCount", row.getInt("transactionCount") + 1);
                row.put("errorCount", row.getInt("errorCount") + (((Boolean) t[3]) ? 1 : 0));
                row.put("slowTrace", row.getInt("slowTrace") + ((Long) t[2] > SLOW_THRESHOLD_MS ? 1 : 0));
            }
        }
        return new org.json.JSONArray(rows.values()).toString();
    }
}
