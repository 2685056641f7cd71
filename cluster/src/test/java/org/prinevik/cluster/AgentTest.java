/*
 * Runs the cluster agent's premain in child JVMs, one per node name, against a shared temporary
 * home, then reads the files it wrote there. startNode creates an empty jar once per home, with
 * Agent as Premain-Class in its manifest. It then launches java -version with that jar, so premain
 * runs and the JVM exits; Agent's classes come from this test's class path. The test starts node1
 * and then node2, because the second start must find the first one's files: both should record the
 * same address, and node2's admin.json should move to the next port while node1's is left alone.
 */
package org.prinevik.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentTest {

    /**
     * One directory per test method, shared by both node starts, so the second node sees what the
     * first wrote.
     */
    @TempDir
    Path home;

    /** Starts a JVM with the agent, as the node start does, with glowroot's jar path on its command line. */
    private void startNode(String node) throws Exception {
        Path agentJar = home.resolve("cluster-agent.jar");
        // Built on first use only; later starts in the same home reuse the jar.
        if (!Files.exists(agentJar)) {
            // the manifest the module's jar carries; the classes come from the class path
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().put(new Attributes.Name("Premain-Class"), Agent.class.getName());
            // Only the manifest is written; closing the stream completes the otherwise empty jar.
            new JarOutputStream(Files.newOutputStream(agentJar), manifest).close();
        }
        // The child uses the same Java installation as the test.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Home and node name go in as system properties; -version makes the JVM exit once premain
        // has returned, so the exit code shows whether premain failed.
        Process p = new ProcessBuilder(java, "-Dwflow.home=" + home, "-Dwflow.name=" + node,
                "-Xbootclasspath/a:" + home.resolve("glowroot/glowroot.jar"),
                "-cp", System.getProperty("java.class.path"), "-javaagent:" + agentJar, "-version")
                .redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot stall the child; stderr is
        // merged in and shown if the exit code is not 0.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    private String adminJson(String node) throws Exception {
        return Files.readString(home.resolve("glowroot/agent-" + node + "/admin.json"));
    }

    @Test
    void premainSetsUpEachNodeAndBumpsTheSecondNodesPort() throws Exception {
        startNode("node1");
        // The first node gets the base port and a loopback bind address.
        assertTrue(adminJson("node1").contains("\"port\":4000"));
        assertTrue(adminJson("node1").contains("\"bindAddress\":\"127.0.0.1\""));

        startNode("node2");
        Properties servers = new Properties();
        try (FileInputStream in = new FileInputStream(home.resolve("serversIP.properties").toFile())) {
            servers.load(in);
        }
        // Both nodes run on this machine, so the addresses recorded under their names match.
        assertEquals(servers.getProperty("node1"), servers.getProperty("node2"));
        assertTrue(adminJson("node2").contains("\"port\":4001"), adminJson("node2"));
        // Starting node2 leaves node1's settings unchanged.
        assertTrue(adminJson("node1").contains("\"port\":4000"));
    }
}
