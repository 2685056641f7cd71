// Stand-in for the platform core: marks a permission plugin usable on data lists.
package org.prinevik.apps.datalist.model;

public interface DatalistPermission {
}
