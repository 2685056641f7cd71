/*
 * Collects diagnostic facts about the running platform as string maps for display: system and JVM
 * properties, license and host details, plugin files, datasource settings and the CPU core count.
 * getLicenseProperties is the widest method. It combines getCpuCores, the license manager, the
 * local network interface and the directory and setup manager beans, and returns the result sorted
 * by key. getCpuCores asks the nested OSValidator which operating system is running, runs a
 * matching shell command and parses its output. Failures while reading the network address, the
 * plugin folder or command output are caught, so those values come back empty or zero.
 */
package org.prinevik.commons.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.license.License;
import org.prinevik.apps.license.LicenseManager;
import org.prinevik.directory.model.service.DirectoryManagerImpl;
import org.prinevik.directory.model.service.DirectoryManagerProxyImpl;
import org.prinevik.directory.model.service.DirectoryUtil;

public class SysInfo {

    public static Map<String, String> getSystemProperties() {
        Properties system = System.getProperties();

        Map<String, String> jvm = getJvmProperties();
        // System.getProperties returns the JVM's own properties object, so the platform.jvm.*
        // entries added here remain in the system properties after the call.
        system.putAll(jvm);

        // Copying into a TreeMap gives key-sorted output; the raw cast assumes every key and value
        // is a String.
        return new TreeMap<String, String>((Map) system);
    }

    public static Map<String, String> getJvmProperties() {
        int mb = 1024 * 1024;

        Runtime runtime = Runtime.getRuntime();
        // Used memory is allocated heap minus its free part. Integer division by 1 MB truncates,
        // so 1,572,864 bytes is reported as "1 MB".
        long used = (runtime.totalMemory() - runtime.freeMemory()) / mb;
        long total = (runtime.totalMemory() / mb);
        long max = (runtime.maxMemory() / mb);
        int processors = Runtime.getRuntime().availableProcessors();

        Map<String, String> jvm = new TreeMap<String, String>();
        jvm.put("platform.jvm.used", used + " MB");
        jvm.put("platform.jvm.total", total + " MB");
        jvm.put("platform.jvm.max", max + " MB");
        jvm.put("platform.jvm.processors", Integer.toString(processors));

        return jvm;
    }

    public static Map<String, String> getLicenseProperties() {
        Properties system = new Properties();

        int cpuCores = getCpuCores();
        system.setProperty("platform.cpu.core", Integer.toString(cpuCores));

        String productName = ResourceBundleUtil.getMessage("enterprise.console.footer.message");
        String productVersion = ResourceBundleUtil.getMessage("console.footer.label.revision");
        String systemKey = LicenseManager.getSystemKey();

        system.setProperty("platform.name", productName);
        system.setProperty("platform.version", productVersion);
        system.setProperty("platform.systemKey", (systemKey != null) ? systemKey : "");

        String networkAddr = "";
        try {
            InetAddress ip = InetAddress.getLocalHost();
            NetworkInterface currentInterface = NetworkInterface.getByInetAddress(ip);

            byte[] address = currentInterface.getHardwareAddress();
            if (address == null) {
                // If the interface bound to the local host address has no hardware address, the
                // loop takes the first interface that has one.
                for (Enumeration e = NetworkInterface.getNetworkInterfaces(); address == null && e.hasMoreElements();) {
                    NetworkInterface netInt = (NetworkInterface) e.nextElement();
                    address = netInt.getHardwareAddress();
                }
            }

            StringBuffer buffer = new StringBuffer();
            // Each byte is printed as two hex digits followed by two spaces, so bytes 0x0A and
            // 0x1B give "0A  1B  ". If no interface has an address, this loop throws and the catch
            // below leaves the value empty.
            for (byte b : address) {
                buffer.append(String.format("%02X ", b));
                buffer.append(" ");
            }
            networkAddr = buffer.toString();
        } catch (Exception ex) {
        }

        system.setProperty("platform.net.address", networkAddr);

        License license = LicenseManager.getLicense();
        String subject = license.getSubject();
        String holder = license.getHolder();
        String licenseSignature = license.getSignature();
        int users = license.getAmount();
        Date expiry = license.getExpiry();

        String appLimit = "";
        String nodeLimit = "";
        // An APP and CLUSTER license packs both limits as "nodes::apps", so "3::10" gives
        // nodeLimit "3" and appLimit "10". An APP-only license uses the whole info string as the
        // app limit.
        if (license.isLicenseType("APP")) {
            appLimit = license.getInfo();
            if (license.isLicenseType("CLUSTER")) {
                nodeLimit = appLimit.substring(0, appLimit.indexOf("::"));
                appLimit = appLimit.substring(appLimit.indexOf("::") + 2);
            }
        }
        // A CLUSTER license without APP uses the whole info string as the node limit.
        if (nodeLimit.isEmpty() && license.isLicenseType("CLUSTER")) {
            nodeLimit = license.getInfo();
        }

        Map<String, String> licenseProps = new TreeMap<String, String>();
        licenseProps.put("platform.license.subject", subject);
        licenseProps.put("platform.license.holder", holder);
        licenseProps.put("platform.license.users", Integer.toString(users));
        licenseProps.put("platform.license.expiry", (expiry != null) ? expiry.toString() : "");
        licenseProps.put("platform.license.appLimit", appLimit);
        licenseProps.put("platform.license.nodeLimit", nodeLimit);
        licenseProps.put("platform.license.runtime", Boolean.toString(license.isLicenseType("RUNTIME")));
        licenseProps.put("platform.license.signature", licenseSignature);

        system.putAll(licenseProps);

        // get directory manager
        DirectoryManagerProxyImpl directoryManager = (DirectoryManagerProxyImpl) AppUtil.getApplicationContext().getBean("directoryManager");
        SetupManager setupManager = (SetupManager) AppUtil.getApplicationContext().getBean("setupManager");

        // use the overridden class if any, otherwise the configured setting
        String directoryManagerClass = DirectoryManagerImpl.class.getName();
        // Class name precedence: a runtime override, then a non-empty directoryManagerImpl
        // setting, then the default DirectoryManagerImpl.
        if (DirectoryUtil.isOverridden()) {
            directoryManagerClass = DirectoryUtil.getOverriddenDirectoryManagerClassName();
        } else if (setupManager.getSettingByProperty("directoryManagerImpl") != null) {
            String temp = setupManager.getSettingValue("directoryManagerImpl");
            if(temp != null && !temp.isEmpty()){
                directoryManagerClass = temp;
            }
        }
        Long totalUsers = directoryManager.getTotalUsers();

        system.setProperty("platform.directory.manager", directoryManagerClass);
        // String concatenation turns a null total into the text "null" rather than throwing.
        system.setProperty("platform.directory.users", "" + totalUsers);

        return new TreeMap<String, String>((Map) system);
    }

    /**
     * Gets list of plugins in the app_plugins folder of the base directory
     * @return List of plugin maps, each containing name and size
     */
    public static List<Map<String, String>> getPluginsInfo() {
        List<Map<String, String>> plugins = new ArrayList<Map<String, String>>();
        
        try {
            // The plugin folder sits directly under the setup base directory; if it is missing, an
            // empty list is returned.
            File pluginsFolder = new File(SetupManager.getBaseDirectory(), "app_plugins");
            if (pluginsFolder.exists() && pluginsFolder.isDirectory()) {
                File[] files = pluginsFolder.listFiles();
                if (files != null) {
                    // Sort files by name
                    Arrays.sort(files, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));
                    
                    for (File file : files) {
                        // Subdirectories are skipped; only regular files are reported.
                        if (file.isFile()) {
                            Map<String, String> plugin = new HashMap<String, String>();
                            plugin.put("name", file.getName());
                            plugin.put("size", formatFileSize(file.length()));
                            plugins.add(plugin);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Plugins added before the failure stay in the returned list.
            LogUtil.error(SysInfo.class.getName(), e, "Error reading plugins directory");
        }
        
        return plugins;
    }
    
    /**
     * Formats file size in human readable format
     * @param size File size in bytes
     * @return Formatted size string (e.g., "256.0 KB", "1.2 MB")
     */
    private static String formatFileSize(long size) {
        // Binary units with one decimal: 1023 gives "1023 B", 262144 gives "256.0 KB" and 1258291
        // gives "1.2 MB". The decimal separator follows the default locale.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1f KB", size / 1024.0);
        } else {
            return String.format("%.1f MB", size / (1024.0 * 1024.0));
        }
    }

    public static Map<String, String> getDatasourceProperties() {
        // A LinkedHashMap keeps the display order profile, driver, url, user; any value that is
        // not set is left out instead of being stored as null.
        Map<String, String> ds = new LinkedHashMap<>();

        String profile = DynamicDataSourceManager.getCurrentProfile();
        Properties dsProps = DynamicDataSourceManager.getProperties();
        if (profile != null) {
            ds.put("datasource.profile", profile);
        }

        String temp = dsProps.getProperty("workflowDriver");
        if (temp != null) {
            ds.put("datasource.driver", temp);
        }

        temp = dsProps.getProperty("workflowUrl");
        if (temp != null) {
            ds.put("datasource.url", temp);
        }

        temp = dsProps.getProperty("workflowUser");
        if (temp != null) {
            ds.put("datasource.user", temp);
        }

        return ds;
    }

    public static int getCpuCores() {
        OSValidator osValidator = new OSValidator();
        String command = "";
        // Mac is tested before Unix, and each branch later in this method uses the same order.
        if (osValidator.isMac()) {
            command = "sysctl -n machdep.cpu.core_count";
        } else if (osValidator.isUnix()) {
            command = "lscpu";
        } else if (osValidator.isWindows()) {
            command = "cmd /C WMIC CPU Get /Format:List";
        }
        int numberOfCores = 0;
        int sockets = 0;

        try {
            Process process;
            if (osValidator.isMac()) {
                // On Mac the command runs through /bin/sh; the other branches pass one string that
                // exec splits on whitespace.
                String[] cmd = {"/bin/sh", "-c", command};
                process = Runtime.getRuntime().exec(cmd);
            } else {
                process = Runtime.getRuntime().exec(command);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                if (osValidator.isMac()) {
                    // The Mac command prints only the number, and a blank line yields 0.
                    numberOfCores = (line.length() > 0) ? Integer.parseInt(line) : 0;
                } else if (osValidator.isUnix()) {
                    if (line.contains("Core(s) per socket:")) {
                        // The count is the last whitespace-separated token, so "Core(s) per
                        // socket:   4" gives 4.
                        numberOfCores = Integer.parseInt(line.split("\\s+")[line.split("\\s+").length - 1]);
                    }
                    if (line.contains("Socket(s):")) {
                        sockets = Integer.parseInt(line.split("\\s+")[line.split("\\s+").length - 1]);
                    }
                } else if (osValidator.isWindows()) {
                    if (line.contains("NumberOfCores")) {
                        // "NumberOfCores=4" gives 4; when several CPU entries are listed, the last
                        // one read wins.
                        numberOfCores = Integer.parseInt(line.split("=")[1]);
                    }
                }
            }
        } catch (IOException ex) {
            LogUtil.error(SysInfo.class.getName(), ex, ex.getMessage());
        } catch (SecurityException e) {
            // Process execution not allowed in restricted environments
            LogUtil.debug(SysInfo.class.getName(), "Exec not allowed for CPU core count in this profile: " + e.getMessage());
        }
        if (osValidator.isUnix()) {
            // On Unix the result is cores per socket times sockets, so 4 and 2 give 8. If either
            // line is missing or the command failed, the result is 0.
            return numberOfCores * sockets;
        } else {
            return numberOfCores;
        }
    }

    static class OSValidator {

        /**
         * The OS name is read and lower-cased once, when the validator is created.
         */
        private String OS = System.getProperty("os.name").toLowerCase();

        public boolean isWindows() {
            return (OS.contains("win"));
        }

        public boolean isMac() {
            return (OS.contains("mac"));
        }

        public boolean isUnix() {
            // "nux" matches Linux and "aix" matches AIX; "nix" covers other names containing it.
            return (OS.contains("nix") || OS.contains("nux") || OS.contains("aix"));
        }

        public boolean isSolaris() {
            return (OS.contains("sunos"));
        }

        /**
         * The first matching test wins, so a name that matches two tests gets the earlier label.
         */
        public String getOS() {
            if (isWindows()) {
                return "win";
            } else if (isMac()) {
                return "osx";
            } else if (isUnix()) {
                return "uni";
            } else if (isSolaris()) {
                return "sol";
            } else {
                return "err";
            }
        }
    }
}
