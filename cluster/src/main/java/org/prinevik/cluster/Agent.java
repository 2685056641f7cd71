/*
 * Runs as a Java agent before the application's main method: it marks the process as a cluster
 * node, gives it a name (falling back to the host name) and points the monitoring agent at a
 * per-node directory next to glowroot.jar. At startup it records this node's IPv4 address in a
 * shared serversIP.properties file and makes sure the node has an admin.json. It then builds a URL
 * for each known node from its stored IP and the web port in its admin.json. If this node's URL
 * equals another node's, the port is raised until it is unique and written back. Nodes share state
 * only through system properties and files under the shared base directory, so premain must set
 * the node name before the other methods read it.
 */
package org.prinevik.cluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class Agent {

    /**
     * System property holding the node name; premain fills it from the host name when it is unset.
     */
    public static final String SYSTEM_PROPERTY_NODE_NAME = "wflow.name";
    /**
     * System property that overrides the shared base directory; the default is under user.home.
     */
    public static final String SYSTEM_PROPERTY_WFLOW_HOME = "wflow.home";
    
    /**
     * The JVM calls this because of -javaagent; neither argument is read.
     */
    public static void premain(String args, Instrumentation instrumentation) {  
        // Set enable server cluster
        System.setProperty("wflow.cluster", "true");

        // Get node name
        String nodeId = System.getProperty(SYSTEM_PROPERTY_NODE_NAME);
        if (nodeId == null || nodeId.isEmpty()) {
            try {
                // If this lookup fails, nodeId stays null or empty and none of the per-node
                // directory properties below are set.
                nodeId = InetAddress.getLocalHost().getHostName();
                System.setProperty(SYSTEM_PROPERTY_NODE_NAME, nodeId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (nodeId != null && !nodeId.isEmpty()) {

            // Set unique config dir for node
            System.setProperty("glowroot.multi.dir", "true");
            System.setProperty("glowroot.agent.id", nodeId);
            System.setProperty("glowroot.agent.dir", getGlowrootDirectory(nodeId));
        }
        
        // Runs even without a node name, in which case getServerName returns "" and that empty
        // name is registered.
        checkGlowrootOnServerStartup();
    }
    
    /**
     * The order matters: changeGlowrootFile with null ports only creates or rewrites admin.json
     * (default web port 4000), so getGlowrootURLAndPort has a file to read, and writeServersIPFile
     * stores this node's IP before any URL is built.
     */
    public static void checkGlowrootOnServerStartup(){
        String currentServer = getServerName();
        List<String> serverList = getServerList();
        // On first start the node is not yet in the file, because writeServersIPFile runs after
        // the list is read.
        if(!serverList.contains(currentServer)){
            serverList.add(currentServer);
        }

        changeGlowrootFile(currentServer, null, null);
        writeServersIPFile(currentServer);
        
        if(serverList.size() > 1){
            List<String> glowrootList = new ArrayList<String>();
            for(String server : serverList){
                String glowrootURL = getGlowrootURLAndPort(server);
                // Other nodes' URLs are collected for the clash check; the current node is left
                // out by a case-insensitive name match.
                if(!server.equalsIgnoreCase(currentServer)){
                    glowrootList.add(glowrootURL);
                }
                System.out.println("Running Glowroot Server: " + server + ", on URL: " + glowrootURL);
            }
            
            String currentGlowrootURL = getGlowrootURLAndPort(currentServer);
            
            String[] parts = currentGlowrootURL.split(":");
            int oriPortNumber = Integer.parseInt(parts[2]);
            int newPortNumber = 0;
            
            boolean portChanged = false;
            while(glowrootList.contains(currentGlowrootURL)){
                portChanged = true;
                parts = currentGlowrootURL.split(":");
                newPortNumber = Integer.parseInt(parts[2]) + 1;
                
                currentGlowrootURL = parts[0] + ":" + parts[1] + ":" + newPortNumber;
            }
            
            if(portChanged){
                System.out.println("Changing Glowroot Server: " + currentServer + ", to URL: " + currentGlowrootURL);
                // Rewrites the first "port" value that equals the original number with the free
                // one.
                changeGlowrootFile(currentServer, Integer.toString(newPortNumber), Integer.toString(oriPortNumber));
            }
        }
    }
    
    /**
     * Finds the JVM argument that mentions glowroot.jar, drops everything through its first colon
     * and swaps the jar name for the node folder. For example, "-javaagent:/opt/g/glowroot.jar"
     * with server "n1" gives "/opt/g/agent-n1". Returns "" when there is no such argument.
     */
    public static String getGlowrootDirectory(String server){
        RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
        List<String> javaOpts = mxBean.getInputArguments();
        for (String javaOpt : javaOpts) {
            if (javaOpt.contains("glowroot.jar")) {
                javaOpt = javaOpt.substring(javaOpt.indexOf(":") + 1, javaOpt.length());
                javaOpt = javaOpt.replace("glowroot.jar", "agent-" + server);
                return javaOpt;
            }
        }
        return "";
    }
    
    public static void changeGlowrootFile(String server, String newPortNumber, String oriPortNumber){
        File glowrootFile = new File(getGlowrootDirectory(server) + File.separator + "admin.json");        
        String adminJson = "";
        try{
            // A missing file gets the default JSON, and its parent directory is created so the
            // write below can succeed.
            if(!Files.exists(glowrootFile.toPath())){
                adminJson = Agent.getDefaultAdminFile();
                glowrootFile.getParentFile().mkdirs();
            }else{
                try (FileReader reader = new FileReader(glowrootFile.getPath())) {
                    int character;

                    while ((character = reader.read()) != -1) {
                        adminJson += (char) character;
                    }
                }
            }
            if(newPortNumber != null & oriPortNumber != null){
                // The \b stops 4000 from matching a prefix of 40001, and $1 keeps the key and its
                // spacing. For example, "port": 4000 with new port 4001 becomes "port": 4001.
                adminJson = adminJson.replaceFirst("(\"port\"\\s*:\\s*)" + oriPortNumber + "\\b", "$1" + newPortNumber);
            }
            
            // false truncates, so the file always holds exactly adminJson.
            try (FileWriter writer = new FileWriter(glowrootFile, false)) {
                writer.write(adminJson);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Read-modify-write of the shared properties file: loads any existing entries, sets this
     * server's entry to the current IPv4 address and stores the whole set back.
     */
    public static void writeServersIPFile(String server){
        InputStream input = null;
        OutputStream output = null;
        Properties props = new Properties();
        File serversIPFile = new File(getBaseSharedDirectory() + "/serversIP.properties");
        
        try {
            if(Files.exists(serversIPFile.toPath())){
                input = new FileInputStream(serversIPFile.getPath());
                // load a properties file
                props.load(input);
            }
            
            if(props.get(server) != null){
                props.remove(server);
            }
            props.setProperty(server, getCurrentIPAddress());
            
            // save properties to the shared directory
            output = new FileOutputStream(serversIPFile.getPath());
            // Properties.store rewrites the file, adding a timestamp comment line.
            props.store(output, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
             try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns "" when the file is missing, the server has no entry or reading fails.
     */
    public static String getIPAddress(String server){
        InputStream input = null;
        File serversIPFile = new File(getBaseSharedDirectory() + "/serversIP.properties");
        if(Files.exists(serversIPFile.toPath())){
            try {
                Properties props = new Properties();
                input = new FileInputStream(serversIPFile.getPath());
                // load a properties file
                props.load(input);
                
                if(props.get(server) != null){
                    return props.getProperty(server);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                 try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    public static String getGlowrootURLAndPort(String server){
        File glowrootFile = new File(getGlowrootDirectory(server) + File.separator + "admin.json");
        String glowrootURL = "";
        String port = "";
        try{
            if(Files.exists(glowrootFile.toPath())){
                try (FileReader reader = new FileReader(glowrootFile.getPath())) {
                    int character;

                    while ((character = reader.read()) != -1) {
                        glowrootURL += (char) character;
                    }
                }
                
                glowrootURL = glowrootURL.substring(glowrootURL.lastIndexOf("\"web\":") + 1);
                glowrootURL = glowrootURL.substring(glowrootURL.indexOf("{"), glowrootURL.indexOf("}") + 1);
                
                port = glowrootURL.substring(glowrootURL.indexOf("\"port\":") + 7);
                port = port.substring(0, port.indexOf(","));
                port = port.replaceAll(" ", "");
                
                glowrootURL = "http://" + getIPAddress(server) + ":" + port;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return glowrootURL;
    }
    
    public static String getBaseSharedDirectory() {
        // Defaults to user.home plus "wflow" with a trailing separator; the wflow.home value is
        // used as given.
        return System.getProperty(SYSTEM_PROPERTY_WFLOW_HOME, System.getProperty("user.home") + File.separator + "wflow" + File.separator);
    }
    
    /**
     * Same override as the shared directory, but the default is user.home itself, with no wflow
     * folder.
     */
    public static String getBasedDirectory() {
        return System.getProperty(SYSTEM_PROPERTY_WFLOW_HOME, System.getProperty("user.home"));
    }    

    /**
     * Node names come from a Set, so the list order is not defined. The list is empty when the
     * file is missing or unreadable.
     */
    public static List<String> getServerList(){
        InputStream input = null;
        List<String> serverlist = new ArrayList<String>();
        File serversIPFile = new File(getBaseSharedDirectory() + "/serversIP.properties");
        if(Files.exists(serversIPFile.toPath())){
            try {
                Properties props = new Properties();
                input = new FileInputStream(serversIPFile.getPath());
                // load a properties file
                props.load(input);
                
                Set<String> nodes = props.stringPropertyNames();
                
                for(String node : nodes){
                    serverlist.add(node);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                 try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return serverlist;
    }

    public static String getServerName() {
        String serverName = System.getProperty(SYSTEM_PROPERTY_NODE_NAME);
        if (serverName == null) {
            serverName = "";
        }
        return serverName;
    }

    /**
     * URL-decodes the name when possible, applies NFKC so compatibility forms (such as fullwidth
     * dots and slashes) fold to plain characters, then rejects any "../" or "..\" sequence.
     */
    public static String normalizedFileName(String filename) {
        // try to decode it since it might have url encoding.. if it fails ignore it
        try { filename = URLDecoder.decode(filename, "UTF-8"); } catch (Exception ex) {}
        
        String normalizedFileName = Normalizer.normalize(filename, Normalizer.Form.NFKC);
        if (normalizedFileName.contains("../") || normalizedFileName.contains("..\\")) {
            throw new SecurityException("Invalid filename " + normalizedFileName);
        }
        return normalizedFileName;
    }
    
    /**
     * Template written for a node with no admin.json: one anonymous administrator and a web server
     * on port 4000 bound to 127.0.0.1.
     */
    public static String getDefaultAdminFile(){
        return "{\"users\":[{\"username\":\"anonymous\",\"roles\":[\"Administrator\"]}],\"roles\":[{\"name\":\"Administrator\",\"permissions\":[\"agent:transaction\",\"agent:error\",\"agent:jvm\",\"agent:incident\",\"agent:config\",\"admin\"]}],\"web\":{\"port\":4000,\"bindAddress\":\"127.0.0.1\",\"contextPath\":\"/\",\"sessionTimeoutMinutes\":30,\"sessionCookieName\":\"GLOWROOT_SESSION_ID\"},\"storage\":{\"rollupExpirationHours\":[72,336,2160,2160],\"traceExpirationHours\":336,\"fullQueryTextExpirationHours\":336,\"rollupCappedDatabaseSizesMb\":[500,500,500,500],\"traceCappedDatabaseSizeMb\":500}}";
    }
    
    /**
     * Returns the first non-loopback IPv4 address of the first interface in enumeration order that
     * is not point-to-point. Returns null if there is none or listing the interfaces fails.
     */
    public static String getCurrentIPAddress(){
        try{
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                if(!intf.isPointToPoint()){
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        }catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
