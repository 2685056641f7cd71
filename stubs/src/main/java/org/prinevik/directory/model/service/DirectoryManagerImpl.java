// Stand-in for the platform core: the built-in directory manager's class (its work is done by DirectoryManagerProxyImpl).
package org.prinevik.directory.model.service;

public class DirectoryManagerImpl {
}
