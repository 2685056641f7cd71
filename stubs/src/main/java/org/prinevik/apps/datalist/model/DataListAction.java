// Stand-in for the platform core's data list action: a link on the list or its rows.
package org.prinevik.apps.datalist.model;

public interface DataListAction {

    /** The columns (";" separated) whose values the action's link carries. */
    String getHrefColumn();
}
