// Stand-in for the platform core's data list filter condition.
package org.prinevik.apps.datalist.model;

public class DataListFilterQueryObject {
}
