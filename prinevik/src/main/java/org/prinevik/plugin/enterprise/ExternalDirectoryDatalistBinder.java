/*
 * Supplies datalist rows from the directory manager for one directory model class, named by the
 * "type" property. getColumns builds columns by reflection over that class's fields and marks a
 * fixed set of paths as filterable. getData and getDataTotalRowCount branch on the same type name
 * to the matching paged query and count query. Both read filter values from datalist parameters
 * prefixed "fn_". getDM finds the external directory manager on first use and keeps it in the dm
 * field; while none qualifies, getData returns an empty collection and the count is 0.
 */
package org.prinevik.plugin.enterprise;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.apps.datalist.model.DataList;
import org.prinevik.apps.datalist.model.DataListBinderDefault;
import org.prinevik.apps.datalist.model.DataListCollection;
import org.prinevik.apps.datalist.model.DataListColumn;
import org.prinevik.apps.datalist.model.DataListFilterQueryObject;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.directory.model.service.DirectoryManagerImpl;
import org.prinevik.directory.model.service.DirectoryManagerProxyImpl;
import org.prinevik.directory.model.service.ExtDirectoryManager;
import org.prinevik.plugin.directory.SecureDirectoryManagerImpl;

public class ExternalDirectoryDatalistBinder extends DataListBinderDefault {
    /**
     * Holds the manager once getDM has found one. While it stays null, every call to getDM repeats
     * the lookup.
     */
    private ExtDirectoryManager dm = null;

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getName() {
        return "ExternalDirectoryDatalistBinder";
    }

    @Override
    public String getVersion() {
        return "7.0.0";
    }

    @Override
    public String getDescription() {
        return "Retrieves data from external directory manager.";
    }

    @Override
    public String getLabel() {
        return "External Directory Binder";
    }
    
    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/datalist/externalDirectoryDatalistBinder.json", null, true, null);
    }

    @Override
    public DataListColumn[] getColumns() {
        // An empty "type" gives no columns. If the class cannot be loaded, or reflection fails,
        // the error is logged and the columns built so far are returned.
        List<DataListColumn> columns = new ArrayList<DataListColumn>();
        
        try {
            if (!getPropertyString("type").isEmpty()) {
                getColumns(columns, Class.forName(getPropertyString("type")), null);
            }
        } catch (Exception e) {
            LogUtil.error(getClassName(), e, "");
        }
        
        return columns.toArray(new DataListColumn[0]);
    }
    
    /**
     * Builds columns by reflection over the fields of the class. At the top level (parent null), a
     * field whose type is in an org.prinevik package is expanded once, with the field name as prefix.
     * For example, an employment's user field gives "user.username". The recursive call passes a
     * parent, so expansion stops at one level; non-basic fields deeper down are dropped.
     */
    protected void getColumns(List<DataListColumn> columns, Class type, String parent) {
        Collection<Field> fields = getAllField(type);
        String prefix = "";
        if (parent != null) {
            prefix = parent + ".";
        }
        
        for (Field field : fields) {
            if (! Modifier.isStatic(field.getModifiers())) {
                // The parent == null test limits expansion to one level. It also stops a model
                // class that refers to its own type from recursing forever.
                if (field.getType().getName().startsWith("org.prinevik") && parent == null) {
                    getColumns(columns, field.getType(), field.getName());
                } else {
                    // A non-basic field is dropped: a nested model object below the first level,
                    // or a field of any other non-primitive, non-listed type, such as a
                    // collection.
                    if (isBasicType(field.getType().getName())) {
                        // skip organization.parentId, user.id and the password fields
                        if ((prefix+field.getName()).equals("organization.parentId") || 
                            (prefix+field.getName()).equals("user.id") || 
                            (prefix+field.getName()).equals("user.password") || 
                            (prefix+field.getName()).equals("user.oldPassword")) {
                            continue;
                        }
                        
                        // This set of paths matches the filter names that getData and
                        // getDataTotalRowCount read through getFilter. A column is filterable only
                        // where a query actually uses its value.
                        boolean filterable = false;
                        String path = prefix + field.getName();
                        if ("name".equals(path) 
                            || "organization.id".equals(path) 
                            || "department.id".equals(path) 
                            || "grade.id".equals(path) 
                            || "username".equals(path)
                            || "user.username".equals(path) 
                            || "active".equals(path)
                        ) {
                            filterable = true;
                        }
                        
                        columns.add(new DataListColumn(prefix + field.getName(), prefix + field.getName(), true, filterable));
                    }
                }
            }
        }
    }
    
    /**
     * Walks from the class up through each superclass, collecting declared fields of every
     * visibility. The subclass's fields come first. A field that hides a superclass field of the
     * same name appears twice and yields two columns with the same path.
     */
    protected Collection<Field> getAllField(Class<?> type) {  
        Collection<Field> fields = new ArrayList<Field>();  
        Class<?> c = type;  
        while (c != null) {  
            fields.addAll(Arrays.asList(c.getDeclaredFields()));  
            c = c.getSuperclass();  
        }
        return fields;  
    } 
    
    protected boolean isBasicType(String className) {
        // Primitive type names such as int or boolean contain no dot, so they count as basic.
        if (! className.contains(".")) {
            return true;
        }
        
        if ("java.lang.String".equals(className) 
            || "java.lang.Integer".equals(className) 
            || "java.lang.Short".equals(className)  
            || "java.lang.Long".equals(className)  
            || "java.lang.Double".equals(className)  
            || "java.lang.Boolean".equals(className)  
            || "java.lang.Float".equals(className)
            || "java.util.Date".equals(className)  
        ) {
            return true;
        }
        return false;  
    } 
    
    @Override
    public String getPrimaryKeyColumnName() { 
        // For Employment rows the key is the nested "user.username" column, which getColumns
        // produces by expanding the user field. Every other type is keyed by its own "id" field.
        if ("org.prinevik.directory.model.Employment".equalsIgnoreCase(getPropertyString("type"))) {
            return "user.username";
        }  
        
        return "id"; 
    }

    @Override
    public DataListCollection getData(DataList dataList, Map properties, DataListFilterQueryObject[] fo, String sort, Boolean desc, Integer start, Integer rows) {
        DataListCollection resultList = new DataListCollection();
        if (getDM() != null) {
            Collection data = null;
            
            String type = getPropertyString("type");
            // The comparison is against the fully qualified class name and ignores case. The same
            // strings in getDataTotalRowCount must stay in step with these branches.
            if ("org.prinevik.directory.model.Department".equalsIgnoreCase(type)) {
                data = getDM().getDepartmentsByOrganizationId(getFilter("name"), getFilter("organization.id"), sort, desc, start, rows);
            } else if ("org.prinevik.directory.model.Employment".equalsIgnoreCase(type)) {
                data = getDM().getEmployments(getFilter("user.username"), getFilter("organization.id"), getFilter("department.id"), getFilter("grade.id"), sort, desc, start, rows);
            } else if ("org.prinevik.directory.model.Grade".equalsIgnoreCase(type)) {
                data = getDM().getGradesByOrganizationId(getFilter("name"), getFilter("organization.id"), sort, desc, start, rows);
            } else if ("org.prinevik.directory.model.Group".equalsIgnoreCase(type)) {
                data = getDM().getGroupsByOrganizationId(getFilter("name"), getFilter("organization.id"), sort, desc, start, rows);
            } else if ("org.prinevik.directory.model.Organization".equalsIgnoreCase(type)) {
                data = getDM().getOrganizationsByFilter(getFilter("name"), sort, desc, start, rows);
            } else if ("org.prinevik.directory.model.User".equalsIgnoreCase(type)) {
                // Only username and the active flag are filtered. The five nulls leave the
                // manager's other user criteria unused.
                data = getDM().getUsers(getFilter("username"), null, null, null, null, null, getFilter("active"), sort, desc, start, rows);
            }
            
            if (data != null && !data.isEmpty()) {
                resultList.addAll(data);
            }
        }
        return resultList;
    }
    
    @Override
    public int getDataTotalRowCount(DataList dataList, Map properties, DataListFilterQueryObject[] fo) {
        if (getDM() != null) {
            String type = getPropertyString("type");
            if ("org.prinevik.directory.model.Department".equalsIgnoreCase(type)) {
                return getDM().getTotalDepartmentnsByOrganizationId(getFilter("name"), getFilter("organization.id")).intValue();
            } else if ("org.prinevik.directory.model.Employment".equalsIgnoreCase(type)) {
                return getDM().getTotalEmployments(getFilter("user.username"), getFilter("organization.id"), getFilter("department.id"), getFilter("grade.id")).intValue();
            } else if ("org.prinevik.directory.model.Grade".equalsIgnoreCase(type)) {
                return getDM().getTotalGradesByOrganizationId(getFilter("name"), getFilter("organization.id")).intValue();
            } else if ("org.prinevik.directory.model.Group".equalsIgnoreCase(type)) {
                return getDM().getTotalGroupsByOrganizationId(getFilter("name"), getFilter("organization.id")).intValue();
            } else if ("org.prinevik.directory.model.Organization".equalsIgnoreCase(type)) {
                return getDM().getTotalOrganizationsByFilter(getFilter("name")).intValue();
            } else if ("org.prinevik.directory.model.User".equalsIgnoreCase(type)) {
                return getDM().getTotalUsers(getFilter("username"), null, null, null, null, null, getFilter("active")).intValue();
            } 
        }
        // Reached when there is no manager or the type matches no branch.
        return 0;
    }
    
    /**
     * For example, the filter "organization.id" is read from the datalist parameter
     * "fn_organization.id". The method calls getDatalist, so it depends on a datalist being set on
     * the binder.
     */
    protected String getFilter(String name) {
        return getDatalist().getDataListParamString("fn_" + name);
    }

    /**
     * The "directoryManager" bean is cast to the proxy type, and only an extended setup is
     * considered. A custom manager is used as is. Otherwise, when the proxy wraps a
     * SecureDirectoryManagerImpl, its getEdm(1) is used, but only if it is non-null and not a
     * DirectoryManagerImpl. In every other case dm stays null.
     */
    protected ExtDirectoryManager getDM() { 
        if (dm == null) {
            DirectoryManagerProxyImpl directoryManager = (DirectoryManagerProxyImpl) AppUtil.getApplicationContext().getBean("directoryManager");
            if (directoryManager.isExtended()) {
                if (directoryManager.isCustomDirectoryManager()) {
                    dm = (ExtDirectoryManager)directoryManager.getDirectoryManagerImpl();
                } else {
                    if (directoryManager.getDirectoryManagerImpl() instanceof SecureDirectoryManagerImpl) {
                        SecureDirectoryManagerImpl sdmi = (SecureDirectoryManagerImpl) directoryManager.getDirectoryManagerImpl();
                        if (sdmi.getEdm(1) != null && !(sdmi.getEdm(1) instanceof DirectoryManagerImpl)) {
                            dm = sdmi.getEdm(1);
                        }
                    } 
                }  
            }
        }
        return dm;
    }

    @Override
    public String getDeveloperMode() {
        return "advanced";
    }
}
