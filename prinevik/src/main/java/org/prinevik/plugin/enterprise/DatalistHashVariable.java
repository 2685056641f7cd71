/*
 * Resolves datalist hash variables into text. processHashVariable splits the key into a format, a
 * datalist id, an optional column and an optional bracketed filter query. It then loads the stored
 * datalist definition for the current app, applies the filters as request parameters and renders
 * the rows. Totals and sizes come straight from the DataList, and column values are joined, summed
 * or averaged. Whole lists become JSON through getJson or an HTML or CSV table through getTable,
 * and both renderers recurse into NestedDatalistFormatter columns.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.prinevik.apps.app.dao.DatalistDefinitionDao;
import org.prinevik.apps.app.model.AppDefinition;
import org.prinevik.apps.app.model.DatalistDefinition;
import org.prinevik.apps.app.model.DefaultHashVariablePlugin;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListCollection;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListColumnFormat;
import org.prinevik.apps.datalist.service.DataListService;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatalistHashVariable extends DefaultHashVariablePlugin {

    /**
     * The key arrives starting with the format, not with the plugin prefix, and must contain a
     * dot, since the format is read up to the first one. An unknown format, a blank id or a
     * definition not found for the current app each leave the empty string as the result.
     */
    @Override
    public String processHashVariable(String variableKey) {
        String datalistId = "";
        String filters = "";

        //get filters
        if(variableKey.contains("[") && variableKey.contains("]")) {
            // Takes the text between the first "[" and the first "]" as a query, then drops
            // everything from "[" on: "html.orders[status=open]" leaves filters "status=open" and
            // key "html.orders". The filter text itself therefore cannot hold a "]".
            filters = variableKey.substring(variableKey.indexOf("[")+1, variableKey.indexOf("]"));
            variableKey = variableKey.substring(0, variableKey.indexOf("["));
        }
        // While the filter text still holds a nested hash variable that has not been parsed, null
        // is returned instead of a value, before any datalist is loaded.
        if (filters != null && !filters.isEmpty() && AppUtil.hasUnparsedNestedHashVariable(filters)) {
            return null;
        }

        String format = variableKey.substring(0, variableKey.indexOf("."));
        String column = "";
        String columnFormat = "";
        if ("col".equalsIgnoreCase(format)) {
            // In col mode the key is format.columnFormat.id.column. For "col.sum.orders.amount"
            // the second dot is at index 7, giving columnFormat "sum", id "orders" (between the
            // second and last dot) and column "amount". An id may contain dots, but a column
            // cannot.
            int index = variableKey.indexOf(".", variableKey.indexOf(".") + 1);
            columnFormat = variableKey.substring(variableKey.indexOf(".") + 1, index);
            datalistId = variableKey.substring(index + 1,  variableKey.lastIndexOf("."));
            column = variableKey.substring(variableKey.lastIndexOf(".") + 1);
        } else {
            // Every other format takes everything after the first dot as the id, so "json.orders"
            // gives "orders".
            datalistId = variableKey.substring(variableKey.indexOf(".") +1);
        }

        String result = "";
        if(datalistId != null && !datalistId.isEmpty()){
            DataListService dataListService = (DataListService) AppUtil.getApplicationContext().getBean("dataListService");
            DatalistDefinitionDao datalistDefinitionDao = (DatalistDefinitionDao) AppUtil.getApplicationContext().getBean("datalistDefinitionDao");
            AppDefinition appDef = AppUtil.getCurrentAppDefinition();

            // A null definition, meaning no such id in the current app, leaves the result empty.
            DatalistDefinition datalistDefinition = datalistDefinitionDao.loadById(datalistId, appDef);
            if (datalistDefinition != null) {
                DataList dataList = dataListService.fromJson(datalistDefinition.getJson());
                if(filters != null && !filters.isEmpty()) {
                    //add filters to be input by hash variable
                    Map<String, String[]> parameters = StringUtil.getUrlParams(filters);
                    dataList.setRequestParamMap(parameters);
                }

                if("total".equalsIgnoreCase(format)) {
                    result += dataList.getTotal();
                } else if("size".equalsIgnoreCase(format)) {
                    result += dataList.getSize();
                } else if("json".equalsIgnoreCase(format)) {
                    DataListCollection data = dataList.getRows();
                    try {
                        // The array is printed with an indent of 4 spaces. A JSONException is
                        // logged and leaves the result empty.
                        result = getJson(data, dataList).toString(4);
                    } catch (JSONException ex) {
                        LogUtil.error(getClassName(), ex, "");
                    }
                } else if("html".equalsIgnoreCase(format) || "csv".equalsIgnoreCase(format)){
                    DataListCollection data = dataList.getRows();
                    // The top-level table gets no extra header style; only nested tables get one.
                    result += getTable(data, dataList, format, "");
                } else if ("col".equalsIgnoreCase(format)) {
                    DataListColumn[] columns = dataList.getColumns();
                    List<String> values = new ArrayList<String>();
                    // Each column whose id property equals the requested column adds one value per
                    // row, in row order. If no column matches, the list stays empty.
                    for (DataListColumn c : columns) {
                        if (column.equals(c.getPropertyString("id"))) {
                            DataListCollection data = dataList.getRows();
                            for (Object r : data) {
                                String value = (String) DataListService.evaluateColumnValueFromRow(r, c.getName());
                                values.add(value);
                            }
                        }
                    }
                    // Values are joined with ", ". Any columnFormat other than csv, sum or avg
                    // leaves the result empty.
                    if ("csv".equalsIgnoreCase(columnFormat)) {
                        result += StringUtils.join(values, ", ");
                    } else if ("sum".equalsIgnoreCase(columnFormat) || "avg".equalsIgnoreCase(columnFormat)) {
                        double sum = 0;
                        for (String v : values) {
                            // Values that fail to parse, null included, add nothing to the sum but
                            // still count in values.size() for the average: "4", "x", "8" sums to
                            // 12 and averages to 4.
                            try {
                                sum += Double.parseDouble(v);
                            } catch (Exception e) {
                            }
                        }
                        if ("avg".equalsIgnoreCase(columnFormat)) {
                            // With no values this is 0 divided by 0, giving NaN, which fails the
                            // whole-number test below and is returned as "NaN".
                            sum = sum / values.size();
                        }
                        // Whole numbers print without a decimal part, so 12.0 becomes "12" while
                        // 7.5 stays "7.5". The infinity test is needed because floor of infinity
                        // equals itself, and the long cast would clamp it to Long.MAX_VALUE.
                        if (sum == Math.floor(sum) && !Double.isInfinite(sum)) {
                            result = Long.toString((long) sum);
                        } else {
                            result = Double.toString(sum);
                        }
                    }
                }
            }
	    }

        return result;
    }

    /**
     * Builds one JSON object per row, keyed by the label of each visible column, and appends it to
     * the array. Each formatter gets the value returned by the one before it. A
     * NestedDatalistFormatter instead stores its nested rows under the label as an array built by
     * calling this method again, and the column's plain text is then not stored; an empty nested
     * result leaves the key out. Columns sharing a label overwrite each other. An exception stops
     * the loop and is logged, and the rows already added are returned.
     */
    protected JSONArray getJson(DataListCollection data, DataList dataList) {
        JSONArray result = new JSONArray();

        if (data != null && !data.isEmpty()) {
            try {
                DataListColumn[] columns = dataList.getColumns();

                Object value = null;
                String text = "";
                JSONObject obj = null;

                boolean hasNested = false;

                for (Object r : data) {
                    obj = new JSONObject();

                    for (DataListColumn c : columns) {
                        if (!c.isHidden()) {
                            // Reset for each column so that a nested formatter in one column does
                            // not suppress the text of the next.
                            hasNested = false;
                            value = DataListService.evaluateColumnValueFromRow(r, c.getName());
                            Collection<DataListColumnFormat> formats = c.getFormats();
                            if (formats != null) {
                                for (DataListColumnFormat f : formats) {
                                    if (f != null) {
                                        if (f instanceof NestedDatalistFormatter) {
                                            hasNested = true;
                                            NestedDatalistFormatter nf = (NestedDatalistFormatter) f;
                                            DataList nestedDataList = nf.getNestedDatalist();
                                            DataListCollection rows = nf.getRowData(r, value);

                                            if (nestedDataList != null && !rows.isEmpty()) {
                                                obj.put(c.getLabel(), getJson(rows, nestedDataList));
                                            }
                                        } else {
                                            value = f.format(dataList, c, r, value);
                                        }
                                    }
                                }
                            }

                            if (!hasNested) {
                                text = value != null ? value.toString() : "";
                                obj.put(c.getLabel(), text);
                            }
                        }
                    }

                    result.put(obj);
                }
            } catch (Exception e){
                LogUtil.error(getClassName(), e, "");
            }
        }

        return result;
    }

    /**
     * Renders rows as an HTML table when format is "html" and as CSV for any other value, starting
     * with a header of visible column labels. headerStyle is appended to each header cell's style.
     * Null or empty data returns the empty string, so nested lists without rows add nothing.
     */
    protected String getTable(DataListCollection data, DataList dataList, String format, String headerStyle) {
        if(data != null && !data.isEmpty()) {
            String result = "";
            DataListColumn[] columns = dataList.getColumns();

            if("html".equalsIgnoreCase(format)) {
                result += "<table border=\"1\" style=\"border-collapse:collapse;\">";
                result += "<thead><tr>";
                if (columns != null && columns.length > 0) {
                    for (DataListColumn c : columns) {
                        if (!c.isHidden()) {
                            result += "<th style=\"padding:0px 5px;border:1px solid #000;" + c.getStyle() + headerStyle + "\">" + c.getLabel() + "</th>";
                        }
                    }
                }
                result += "</tr></thead><tbody>";
            } else {
                //csv format
                String headers = "";
                if (columns != null && columns.length > 0) {
                    String header = "";
                    for (DataListColumn c : columns) {
                        if (!c.isHidden()) {
                            // CSV headers strip every HTML tag from the label and are quoted by
                            // escapeCsv when needed; HTML headers keep the label as it is.
                            header = StringUtil.stripAllHtmlTag(c.getLabel());
                            if (!headers.isEmpty()) {
                                headers += ",";
                            }
                            headers += escapeCsv(header);
                        }
                    }
                    result += headers + "\n";
                }
            }

            String rs = "";
            Object value = null;
            String text = "";
            // Counts the visible columns so the nested row below can span the full width through
            // colspan.
            int colCount = 0;

            for(Object r : data){
                rs = "";
                colCount = 0;
                if("html".equalsIgnoreCase(format)) {
                    rs += "<tr>";
                }

                // Collects this row's nested-list formatters, keyed by the column value at the
                // point each formatter is met. LinkedHashMap keeps column order, and columns with
                // equal values share one key, so only the last formatter for that value remains.
                Map<Object, NestedDatalistFormatter> nestedDatalists = new LinkedHashMap<Object, NestedDatalistFormatter>();
                for(DataListColumn c : columns){
                    if (!c.isHidden()) {
                        value = DataListService.evaluateColumnValueFromRow(r, c.getName());
                        Collection<DataListColumnFormat> formats = c.getFormats();

                        if (formats != null) {
                            for (DataListColumnFormat f : formats) {
                                if (f != null) {
                                    if (f instanceof NestedDatalistFormatter) {
                                        nestedDatalists.put(value, (NestedDatalistFormatter) f);
                                    } else {
                                        // Other formatters chain, each receiving the previous
                                        // output.
                                        value = f.format(dataList, c, r, value);
                                    }
                                }
                            }
                        }
                        text = value != null ? value.toString() : "";

                        if("html".equalsIgnoreCase(format)) {
                            // HTML cells pass the text through stripHtmlRelaxed, while CSV cells
                            // strip all tags and are then escaped.
                            rs += "<td style=\"padding:0px 5px;border:1px solid #000;" + c.getStyle() + "\">" + StringUtil.stripHtmlRelaxed(text) + "</td>";
                        } else {
                            //csv format
                            text = StringUtil.stripAllHtmlTag(text);
                            if (!rs.isEmpty()) {
                                rs += ",";
                            }
                            rs = rs + escapeCsv(text);
                        }
                        colCount++;
                    }
                }
                if("html".equalsIgnoreCase(format)) {
                    rs += "</tr>";
                } else {
                    //csv format
                    rs += "\n";
                }

                // After the row itself, nested lists render through recursive calls with each
                // nested list's own columns. For HTML they sit in one full-width extra row; for
                // CSV they come after a blank line and are followed by another.
                if (!nestedDatalists.isEmpty()) {
                    if("html".equalsIgnoreCase(format)) {
                        rs += "<tr><td style=\"padding:0px 5px;border:1px solid #000;\" colspan=\"" + colCount + "\">";
                    } else {
                        //csv format
                        rs += "\n";
                    }

                    for(Object v : nestedDatalists.keySet()) {
                        NestedDatalistFormatter f = nestedDatalists.get(v);
                        DataList nestedDataList = f.getNestedDatalist();
                        DataListCollection rows = f.getRowData(r, v);

                        if (nestedDataList != null && !rows.isEmpty()) {
                            String nHeaderStyle = "";
                            // When the formatter's customHeaderColor property is "true", its
                            // headerFontColor and headerColor become the nested header style. CSV
                            // output ignores it.
                            if("html".equalsIgnoreCase(format) && "true".equalsIgnoreCase(f.getPropertyString("customHeaderColor"))) {
                                nHeaderStyle = "color:"+f.getPropertyString("headerFontColor") + "; background: " + f.getPropertyString("headerColor") + ";";
                            }
                            rs += getTable(rows, nestedDataList, format, nHeaderStyle);
                        }
                    }
                    if("html".equalsIgnoreCase(format)) {
                        rs += "</td></tr>";
                    } else {
                        //csv format
                        rs += "\n";
                    }
                }

                result += rs;
            }

            if("html".equalsIgnoreCase(format)) {
                result += "</tbody></table>";
            }

            return result;
        }
        return "";

    }

    public String getName() {
        return "Datalist Hash Variable";
    }

    public String getPrefix() {
        return "datalist";
    }

    public String getVersion() {
        return "7.0.0";
    }

    public String getDescription() {
        return "";
    }

    public String getLabel() {
        return "Datalist Hash Variable";
    }

    public String getClassName() {
        return this.getClass().getName();
    }

    public String getPropertyOptions() {
        return "";
    }

    /**
     * Lists the accepted key forms. ID, COLUMN and the bracketed pairs correspond to the parts
     * that processHashVariable extracts.
     */
    public java.util.Collection<String> availableSyntax() {
        Collection<String> syntax = new ArrayList<String>();

        syntax.add("datalist.html.ID");
        syntax.add("datalist.csv.ID");
        syntax.add("datalist.json.ID");
        syntax.add("datalist.total.ID");
        syntax.add("datalist.size.ID");
        syntax.add("datalist.col.csv.ID.COLUMN");
        syntax.add("datalist.col.sum.ID.COLUMN");
        syntax.add("datalist.col.avg.ID.COLUMN");
        syntax.add("datalist.html.ID[FILTER_PARAM1=FILTER_VALUE1&FILTER_PARAM2=FILTER_VALUE2]");
        syntax.add("datalist.csv.ID[FILTER_PARAM1=FILTER_VALUE1&FILTER_PARAM2=FILTER_VALUE2]");
        syntax.add("datalist.json.ID[FILTER_PARAM1=FILTER_VALUE1&FILTER_PARAM2=FILTER_VALUE2]");
        syntax.add("datalist.total.ID[FILTER_PARAM1=FILTER_VALUE1&FILTER_PARAM2=FILTER_VALUE2]");
        syntax.add("datalist.size.ID[FILTER_PARAM1=FILTER_VALUE1&FILTER_PARAM2=FILTER_VALUE2]");
        syntax.add("datalist.col.csv.ID.COLUMN[FILTER_PARAM1=FILTER_VALUE1&FILTER_PARAM2=FILTER_VALUE2]");
        syntax.add("datalist.col.sum.ID.COLUMN[FILTER_PARAM1=FILTER_VALUE1&FILTER_PARAM2=FILTER_VALUE2]");
        syntax.add("datalist.col.avg.ID.COLUMN[FILTER_PARAM1=FILTER_VALUE1&FILTER_PARAM2=FILTER_VALUE2]");

        return syntax;
    }

    /**
     * Escape a string for use in a CSV field.
     * If the value contains a comma, a double quote or a line break:
     * 1. Replace all double quotes with two double quotes: " => ""
     * 2. Enclose the field in double quotes.
     */
    protected String escapeCsv(String value) {
        // Escape double quotes:
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            // For example, a"b,c becomes "a""b,c" after doubling the quote and wrapping the field.
            value = value.replaceAll("\"", "\"\"");

            // Wrap the value in double quotes:
            return "\"" + value + "\"";
        }

        // A value without a comma, quote or line break, such as abc, is returned unchanged.
        return value;
    }

    public String getPropertyAssistantDefinition() {
        // Reads the property assistant definition from a JSON resource bundled with the plugin
        // class.
        return AppUtil.readPluginResource(this.getClass().getName(), "/properties/assist/datalistHashVariable.json", null, true, null);
    }

    @Override
    public String escapeHashVariableValue(String value) {
        // Each "#" becomes the HTML numeric character reference &#35;, so the substituted text
        // holds no literal "#".
        return value.replaceAll("#", "&#35;");
    }

}
