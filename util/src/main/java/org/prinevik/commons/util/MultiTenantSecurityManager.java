/*
 * Enforces per-thread sandboxing for a multi-tenant host by installing itself as the JVM security
 * manager and keeping the manager it replaced as a delegate. A thread becomes restricted through
 * activate, and only while virtual hosting is enabled; threads it creates inherit the flag. For
 * restricted threads, file reads, writes and deletes must lie under the setup base directory, exec
 * needs an admin profile and exit is refused, unless a stack frame matches a whitelist of class
 * names or "class.method" entries. Most other checks go straight to the previous manager, or are
 * allowed when there was none.
 */
package org.prinevik.commons.util;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FilePermission;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.felix.framework.BundleWiringImpl;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A sandboxing security manager to constrain file access to the profile directory
 */
public class MultiTenantSecurityManager extends SecurityManager implements ApplicationContextAware {

    /**
     * Key in the current profile's properties holding one admin profile name, or several separated
     * by commas and spaces; read by isAdminProfile.
     */
    public final static String ADMIN_PROFILE_KEY = "adminProfile";
    
    //Security manager that was active before this one; checks are delegated to it
    private SecurityManager fSecurityManager = null;
    
    //Whether the multi-tenant checks are active for the current thread
    private static final ThreadLocal active;

    static {
        // Because the local is inheritable, a thread started while its creator is activated begins
        // with the same flag value, so work handed to new threads stays restricted.
        active = new InheritableThreadLocal();
    }
    
    //methods that are always allowed to access file permissions
    private static final String WHITELIST_FILE_PERMISSIONS[] = {
        "java.lang.Class",
        "java.security.AccessController.doPrivileged",
        "javax.wsdl.factory.WSDLFactory",
        "org.prinevik.commons.util.LogUtil",
        "org.prinevik.commons.util.DynamicDataSourceManager",
        "org.prinevik.commons.util.MultiTenantDataSource",
        "org.prinevik.commons.util.MultiTenantTomcatDataSource",
        "org.prinevik.commons.util.MultiTenantJdbcAspect",
        "org.prinevik.commons.util.MultiTenantSecurityManager.isAdminProfile",
        "org.prinevik.commons.util.SetupManager",
        "org.prinevik.apps.app.service.AppPluginUtil",
        "org.prinevik.apps.ext.ConsoleWebPlugin.webService",
        "org.prinevik.apps.license.LicenseManager",
        "org.prinevik.itextrenderer.ITextCustomFontResolver",
        "org.prinevik.plugin.base.MultiTenantPluginManager",
        "org.prinevik.plugin.directory.UserSecurityImpl.webService",
        "org.prinevik.workflow.model.service.WorkflowManagerImpl",
        "org.apache.catalina.loader.WebappClassLoader",
        "org.apache.catalina.loader.WebappClassLoaderBase",
        "org.springframework.transaction.jta.JtaTransactionManager",
        "org.xhtmlrenderer.pdf.ITextRenderer",
        "nl.captcha.servlet.CaptchaServletUtil"
    };

    //List of class names and methods that are whitelisted for filesystem access.
    private static final List<String> filePermissionWhitelistClassMethods = Arrays.asList(WHITELIST_FILE_PERMISSIONS);    
    
    //callers that are allowed to access restricted classes
    private static final String WHITELIST_RESTRICTED_CLASSES[] = {
        "org.prinevik.commons.util.DynamicDataSourceManager.getProperty",
        "org.prinevik.commons.util.DynamicDataSourceManager.getProperties",
        "org.prinevik.commons.util.DynamicDataSourceManager.getProfileProperties",
        "org.prinevik.commons.util.DynamicDataSourceManager.getCurrentProfile",
        "org.prinevik.commons.util.MultiTenantDataSource",
        "org.prinevik.commons.util.MultiTenantJdbcAspect",
        "org.prinevik.commons.util.MultiTenantSecurityManager.isAdminProfile",
        "org.prinevik.commons.spring.model.AbstractSpringDao",
        "org.prinevik.commons.spring.web.ParameterizedAnnotationMethodHandlerAdapter$ParameterizedPathServletRequest",
        "org.prinevik.apps.app.dao.AbstractVersionedObjectDao",
        "org.prinevik.apps.app.dao.AbstractAppVersionedObjectDao",
        "org.prinevik.commons.util.HostManager.initHost",
        "org.prinevik.apps.app.web.LocalLocaleResolver",
        "org.prinevik.apps.form.dao.FormDataDaoImpl",
        "org.prinevik.apps.license.LicenseManager",
        "org.prinevik.apps.license.LicenseGeneratorTool",
        "org.prinevik.plugin.base.MultiTenantPluginManager",
        "org.prinevik.plugin.directory.UserSecurityImpl",
        "org.prinevik.workflow.model.service.WorkflowManagerImpl",
        "org.prinevik.commons.util.PluginThread.setProfile"
    };
    
    //List of class names and methods that are whitelisted for restricted class access.
    private static final List<String> restrictedClassWhiteListClassMethods = Arrays.asList(WHITELIST_RESTRICTED_CLASSES);
    
    //whitelisted classes for security manager methods
    private static final String WHITELIST_SECURITY_MANAGER[] = {
        "org.prinevik.plugin.base.MultiTenantPluginAspect",
        "org.prinevik.commons.util.TestMultiTenantSecurityManager",
        "org.prinevik.apps.form.service.FormServiceImpl",
        "org.prinevik.apps.userview.service.UserviewService",
        "java.lang.Thread.run",
        "javax.el.BeanELResolver"
    };
    
    //List of class names that are whitelisted for any security manager calls.
    private static final List<String> securityManagerClassMethods = Arrays.asList(WHITELIST_SECURITY_MANAGER);
    
    /**
     * Reflective handle on the private Runnable field of Thread, read by getTarget to find the
     * class whose code a thread runs.
     */
    private static final Field target;

    static {
        Field f = null;
        try {
            // When no field has this name, the exception is swallowed and target is left null.
            f = Thread.class.getDeclaredField("target");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
        target = f;
    }

    /**
     * Returns the Runnable given to the thread's constructor, or null when there was none or
     * reflection is refused; threads that override run themselves yield null.
     */
    private static Runnable getTarget(Thread t) {
        try {
            return (Runnable) target.get(t);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
    
    /**
     * Captures whichever manager is installed when the bean is built, before setApplicationContext
     * replaces it, so delegation reaches the earlier manager rather than this one.
     */
    public MultiTenantSecurityManager() {
        fSecurityManager = System.getSecurityManager();
    }

    @Override
    public void setApplicationContext(ApplicationContext ac) throws BeansException {
        // Installation happens as a side effect of the container handing over its context. If the
        // manager already in place rejects the swap, the SecurityException is logged as a warning
        // and startup continues. An earlier instance of this class rejects it because its
        // checkPermission refuses "setSecurityManager".
        try {
            // set this as the VM security manager
            System.setSecurityManager(this);
            LogUtil.info(this.getClass().getName(), "MultiTenantSecurityManager initialized");
        } catch (SecurityException e) {
            LogUtil.warn(this.getClass().getName(), "MultiTenantSecurityManager not installed: " + e.getMessage());
        }
    }
    
    public static boolean isActivated() {
        // A null flag, as left by deactivate or on a fresh thread, counts as inactive.
        return active != null && Boolean.TRUE.equals(active.get());
    }
    
    /**
     * A no-op without virtual hosting. Only callers matching the security manager whitelist can
     * change the thread's state.
     */
    public static void activate() {
        // Without virtual hosting the flag is never set, so every check below behaves as if the
        // thread were unrestricted.
        if (!HostManager.isVirtualHostEnabled()) {
            return ;
        }
        // checkAgainstWhitelist returns false when it finds a whitelisted frame, so the negation
        // sets the flag only when a caller from the security-manager whitelist is on the stack;
        // any other caller leaves the thread unchanged.
        if (!checkSecurityManagerWhiteList()) {
            active.set(Boolean.TRUE);
        }
            
    }
    
    /**
     * Uses the same whitelist rule as activate, so only a whitelisted caller can switch off the
     * checks.
     */
    public static void deactivate() {
        if (!HostManager.isVirtualHostEnabled()) {
            return ;
        }
        if (!checkSecurityManagerWhiteList()) {
            // Clearing to null rather than FALSE is enough, since every reader compares against
            // Boolean.TRUE.
            active.set(null);
        }
    }
    
    private static boolean checkSecurityManagerWhiteList() {
        return checkAgainstWhitelist(securityManagerClassMethods);
    }
        
    /**
     * Returns true when the thread must be restricted: it is activated and no restricted-class
     * whitelist frame is on the stack. An activated thread still returns true if virtual hosting
     * has since been turned off, because the stack scan is skipped.
     */
    public static boolean checkRestrictedClassesWhitelist() {
        boolean isActive = active != null && Boolean.TRUE.equals(active.get());
        if (isActive && HostManager.isVirtualHostEnabled()) {
            isActive = checkAgainstWhitelist(restrictedClassWhiteListClassMethods);
        }
        return isActive;
    }
    
    //checks the whitelist for file permissions
    public static boolean checkFilePermissionWhitelist() {
        // Returns true when the file rules apply. Unlike checkAgainstWhitelist, this scans the
        // whole stack with no bsh or class-loading cutoff. So any whitelisted frame anywhere
        // exempts the call, including any method of java.lang.Class.
        boolean isActive = active != null && Boolean.TRUE.equals(active.get());
        if (isActive && HostManager.isVirtualHostEnabled()) {
            boolean isInternalCall = false;
            List<String> whitelist = filePermissionWhitelistClassMethods;
            for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
                final String className = elem.getClassName();
                final String methodName = elem.getMethodName();
                final String classMethod = className + "." + methodName;
                if (whitelist.contains(className) || whitelist.contains(classMethod)) {
                    isInternalCall = true;
                    break;
                }
            }
            isActive = !isInternalCall;
        }
        return isActive;
    }
    
    /**
     * Returns false as soon as a frame's class name or "class.method" is listed, and true
     * otherwise. The walk also ends, returning true, at a bsh.Interpreter frame or, from the
     * fourth frame on, at a class this class's loader cannot find. Whitelisted callers further
     * out, beyond script or plugin-loaded code, therefore do not count.
     */
    private static boolean checkAgainstWhitelist(List whitelist) {
        boolean isActive = true;
        int count = 0;
        for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
            final String className = elem.getClassName();
            final String methodName = elem.getMethodName();
            final String classMethod = className + "." + methodName;
            if (whitelist.contains(className) || whitelist.contains(classMethod)) {
                isActive = false;
                break;
            }
            
            // stop if called from bsh
            if ("bsh.Interpreter".equals(className)) {
                break;
            }
            
            // The first three frames are exempt from the class-loading probe; these are normally
            // the stack-trace call and this class's own check methods.
            if (count >= 3) {
                try {
                    Class.forName(elem.getClassName());
                } catch (ClassNotFoundException ex) {
                    // stop checking when the class cannot be loaded from here
                    break;
                }
            }
            count++;
        }
        return isActive;        
    }
    
    /**
     * Returns true without checks for a null path, the literal text "null" or an admin profile.
     * Otherwise it throws unless the path is under the base directory, and even then it still asks
     * checkPermission.
     */
    protected boolean checkFilePermission(String file, String action) {
        if (file != null && !"null".equals(file) && !isAdminProfile()) {
            boolean hasPermission = false;
            
            String basePath = SetupManager.getBaseDirectory();
            File baseDir = new File(basePath);
            
            // resolve ".." segments so they cannot step out of the base directory
            File dir = new File(file).toPath().normalize().toFile();
            // Walks up the normalized path, comparing each ancestor to the base directory.
            // File.equals compares path text, not resolved locations: with base "/srv/data", the
            // file "/srv/data/app/../x.txt" normalizes to "/srv/data/x.txt" and its parent
            // matches. A relative path, or one reached through a link, is judged only by how it is
            // written.
            while (dir != null) {
                if (baseDir.equals(dir)) {
                    hasPermission = true;
                    break;
                }
                dir = dir.getParentFile();
            } 
            
            if (!hasPermission) {
                throw new SecurityException("File '" + file + "' not within profile base directory");
            } else {
                // Routed through this class's checkPermission, so the previous manager, if any,
                // gets the final say on the file access.
                FilePermission perm = new FilePermission(file, action);
                checkPermission(perm);
                return hasPermission;
            }
        } else {
            return true;
        }
    }

    @Override
    public void checkExec(String cmd) {
        // Restricted threads may run commands only under an admin profile, and in that case the
        // previous manager is not consulted.
        if (checkFilePermissionWhitelist()) {
            if (!isAdminProfile()) {
                throw new SecurityException("Exec not allowed in multi-tenancy: " + cmd);
            }
        } else {
            if (fSecurityManager != null) {
                fSecurityManager.checkExec(cmd);
            }
        }
    }

    @Override
    public void checkExit(int status) {
        // Only restricted threads are checked here; for all others exit goes ahead without asking
        // the previous manager.
        if (checkFilePermissionWhitelist()) {
            throw new SecurityException("Exit not allowed in multi-tenancy: " + status);
        }
    }

    @Override
    public void checkRead(String file) {
        // checkRead, checkWrite and checkDelete share one pattern: restricted threads go through
        // the base-directory rule, others straight to the previous manager. The FileDescriptor and
        // context overloads below always delegate.
        if (checkFilePermissionWhitelist()) {
            checkFilePermission(file, "read");
        } else {
            if (fSecurityManager != null) {
                fSecurityManager.checkRead(file);
            }
        }
    }

    @Override
    public void checkWrite(String file) {
        if (checkFilePermissionWhitelist()) {
            checkFilePermission(file, "write");
        } else {
            if (fSecurityManager != null) {
                fSecurityManager.checkWrite(file);
            }
        }
    }

    @Override
    public void checkDelete(String file) {
        if (checkFilePermissionWhitelist()) {
            checkFilePermission(file, "delete");
        } else {
            if (fSecurityManager != null) {
                fSecurityManager.checkDelete(file);
            }
        }
    }
    
    @Override
    public void checkPermission(Permission perm) {
        // System.setSecurityManager asks the current manager for a permission of this name, so
        // refusing it here keeps this instance installed. A FilePermission whose path is literally
        // this text is refused as well.
        if (perm.getName().equals("setSecurityManager")) {
            //throw SecurityException, don't allow set security manager to have a different security manager
            throw new SecurityException("You shall have no other security manager but me!");
        }
        
        //if the system SecurityManager is active then delegate the request to it
        if (fSecurityManager != null) {
            fSecurityManager.checkPermission(perm);
        }
    }
    
    
    @Override
    public ThreadGroup getThreadGroup() {
        // When there is no previous manager, null is returned as is rather than falling back to
        // the superclass default.
        return fSecurityManager == null ? null : fSecurityManager.getThreadGroup();
    }
    
    @Override
    public Object getSecurityContext() {
        return fSecurityManager == null ? null : fSecurityManager.getSecurityContext();
    }

    @Override
    public void checkWrite(FileDescriptor fd) {
        if (fSecurityManager != null) {
            fSecurityManager.checkWrite(fd);
        }
    }
    
    public boolean checkTopLevelWindow(Object window) {
        // With no previous manager the window is allowed. Otherwise the same AWT permission is
        // asked of the previous manager, and a refusal becomes false instead of an exception.
        return fSecurityManager == null ? true : checkDelegated(new AWTPermission("showWindowWithoutWarningBanner"));
    }
    
    public void checkSystemClipboardAccess() {
        if (fSecurityManager != null) {
            fSecurityManager.checkPermission(new AWTPermission("accessClipboard"));
        }
    }
    
    @Override
    public void checkSetFactory() {
        if (fSecurityManager != null) {
            fSecurityManager.checkSetFactory();
        }
    }
    
    @Override
    public void checkSecurityAccess(String target) {
        if (fSecurityManager != null) {
            fSecurityManager.checkSecurityAccess(target);
        }
    }
    
    @Override
    public void checkRead(String file, Object context) {
        if (fSecurityManager != null) {
            fSecurityManager.checkRead(file, context);
        }
    }
        
    @Override
    public void checkRead(FileDescriptor fd) {
        if (fSecurityManager != null) {
            fSecurityManager.checkRead(fd);
        }
    }
    
    @Override
    public void checkPropertyAccess(String key) {
        if (fSecurityManager != null) {
            fSecurityManager.checkPropertyAccess(key);
        }
    }
    
    @Override
    public void checkPropertiesAccess() {
        if (fSecurityManager != null) {
            fSecurityManager.checkPropertiesAccess();
        }
    }
    
    @Override
    public void checkPrintJobAccess() {
        if (fSecurityManager != null) {
            fSecurityManager.checkPrintJobAccess();
        }
    }
    
    // Java 17 dropped the window check; the delegated manager is asked for the same permission.
    private boolean checkDelegated(Permission perm) {
        try {
            fSecurityManager.checkPermission(perm);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        if (fSecurityManager != null) {
            fSecurityManager.checkPermission(perm, context);
        }
    }
    
    @Override
    public void checkPackageDefinition(String pkg) {
        if (fSecurityManager != null) {
            fSecurityManager.checkPackageDefinition(pkg);
        }
    }
    
    @Override
    public void checkPackageAccess(String pkg) {
        if (fSecurityManager != null) {
            fSecurityManager.checkPackageAccess(pkg);
        }
    }
    
    @Override
    public void checkMulticast(InetAddress maddr) {
        if (fSecurityManager != null) {
            fSecurityManager.checkMulticast(maddr);
        }
    }
    
    public void checkMemberAccess(Class<?> clazz, int which) {
        // Public members can always be reflected; any other member type requires
        // accessDeclaredMembers from the previous manager.
        if (fSecurityManager != null && which != Member.PUBLIC) {
            fSecurityManager.checkPermission(new RuntimePermission("accessDeclaredMembers"));
        }
    }
    
    @Override
    public void checkListen(int port) {
        if (fSecurityManager != null) {
            fSecurityManager.checkListen(port);
        }
    }
    
    @Override
    public void checkLink(String lib) {
        if (fSecurityManager != null) {
            fSecurityManager.checkLink(lib);
        }
    }
    
    @Override
    public void checkCreateClassLoader() {
        if (fSecurityManager != null) {
            fSecurityManager.checkCreateClassLoader();
        }
    }
    
    @Override
    public void checkConnect(String host, int port, Object context) {
        if (fSecurityManager != null) {
            fSecurityManager.checkConnect(host, port, context);
        }
    }
    
    @Override
    public void checkConnect(String host, int port) {
        if (fSecurityManager != null) {
            fSecurityManager.checkConnect(host, port);
        }
    }
    
    public void checkAwtEventQueueAccess() {
        if (fSecurityManager != null) {
            fSecurityManager.checkPermission(new AWTPermission("accessEventQueue"));
        }
    }
    
    @Override
    public void checkAccess(ThreadGroup g) {
        if (fSecurityManager != null) {
            fSecurityManager.checkAccess(g);
        }
    }
    
    @Override
    public void checkAccess(Thread t) {
        // Under virtual hosting, any access check on a thread whose Runnable class was loaded by
        // the Felix bundle class loader is refused, unless the thread is a PluginThread. A Thread
        // subclass with no Runnable passes, since getTarget returns null.
        if (HostManager.isVirtualHostEnabled()) {
            Runnable r = getTarget(t);
            if (r != null && !(t instanceof PluginThread)) {
                ClassLoader classLoader = r.getClass().getClassLoader();
                boolean isOsgi = classLoader != null && classLoader instanceof BundleWiringImpl.BundleClassLoaderJava5;
                
                if (isOsgi) {
                    throw new SecurityException("OSGI plugin not allowed to start a thread");
                }
            }
        }
        // Threads not from a bundle, and all threads when virtual hosting is off, still go to the
        // previous manager.
        if (fSecurityManager != null) {
            fSecurityManager.checkAccess(t);
        }
    }
    
    @Override
    public void checkAccept(String host, int port) {
        if (fSecurityManager != null) {
            fSecurityManager.checkAccept(host, port);
        }
    }
    

    
    /**
     * Checks whether the current profile is listed as an admin profile.
     */
    public static boolean isAdminProfile() {
        // This method's own "class.method" entry is in both the file and restricted-class
        // whitelists. File or restricted-class checks raised during these profile lookups can
        // therefore find the frame and pass.
        boolean isAdminProfile = false;
        Properties props = DynamicDataSourceManager.getProfileProperties();
        String adminProfileValue = props.getProperty(ADMIN_PROFILE_KEY);
        if (adminProfileValue == null || adminProfileValue.isEmpty()) {
            return isAdminProfile;
        }
        String currentProfile = DynamicDataSourceManager.getCurrentProfile();
        // Without a comma, the whole value must equal the current profile, so "alpha beta" never
        // matches "alpha".
        if (!adminProfileValue.contains(",")) {
            isAdminProfile = currentProfile != null && currentProfile.equals(adminProfileValue);
        } else {
            // Splits on each comma or single space: "alpha, beta" gives "alpha", "" and "beta", so
            // the current profile "beta" matches. A null current profile never matches, because
            // the split parts are never null.
            isAdminProfile = Arrays.asList(adminProfileValue.split(",| ")).contains(currentProfile);
        }
        return isAdminProfile;
    }
}
