// Stand-in for the platform core: tells whether a class comes from a bundle of the shared plugin location.
package org.prinevik.commons.util;

public interface TrustedPluginBundleLocator {

    boolean isFromTrustedSharedLocation(Class<?> declaringClass);
}
