// Stand-in for the platform core's data list rows.
package org.prinevik.apps.datalist.model;

import java.util.ArrayList;

public class DataListCollection<T> extends ArrayList<T> {
}
