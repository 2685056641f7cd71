// Stand-in for the platform core's data list action (a link on a column, a row or the list).
package org.prinevik.apps.datalist.model;

public interface DataListAction {

    /** The columns whose values the link carries, separated by ";". */
    String getHrefColumn();
}
