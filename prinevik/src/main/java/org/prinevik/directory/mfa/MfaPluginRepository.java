/*
 * Stores MFA configuration as settings through SetupManager. It keeps a JSON array of configured
 * plugin class names under one key, and each plugin's property JSON under "mfa_" plus its class
 * name. It also holds a global on/off flag and a list template. Installed plugins come from
 * PluginManager, and getMfaPlugin joins the two by loading a plugin and applying its stored
 * properties. add and delete read the array through getConfiguredMfaSetting, edit it as a Set and
 * write it back, then save or delete the matching property setting, so the list and the property
 * settings change together.
 */
package org.prinevik.directory.mfa;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.directory.mfa.model.MfaConfigurationListItem;
import org.prinevik.directory.model.mfa.MfaPlugin;
import org.prinevik.directory.model.service.IdpMfaUtil;
import org.prinevik.plugin.base.Plugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.property.model.PropertyEditable;
import org.prinevik.plugin.property.service.PropertyUtil;

public class MfaPluginRepository {
    
    /**
     * Shared prefix for every key written here. A plugin's property key is this prefix plus its
     * class name, e.g. "mfa_" + "a.b.Totp" gives "mfa_a.b.Totp".
     */
    private static final String MFA_PROPERTIES_PREFIX = "mfa_";
    // setting key for MFA plugin list
    private static final String PROPERTY_CONFIGURED_PLUGINS = MFA_PROPERTIES_PREFIX + "configured_plugins";
    // setting key for enabling MFA globally
    private static final String PROPERTY_GLOBAL_ENABLED = MFA_PROPERTIES_PREFIX + "global_enabled";
    /**
     * Key of the custom list template, read and written by getMfaListCustomTemplate and
     * setMfaListCustomTemplate.
     */
    public static final String PROPERTY_LIST_TEMPLATE = MFA_PROPERTIES_PREFIX + "list_template";
    
    private MfaManagerImpl mfaManager;
    protected final PluginManager pluginManager;
    private final SetupManager setupManager;
    private final JsonMapper mapper;

    public MfaPluginRepository(
        PluginManager pluginManager,
        SetupManager setupManager,
        JsonMapper jsonMapper
    ) {
        this.pluginManager = pluginManager;
        this.setupManager = setupManager;
        this.mapper = jsonMapper;
    }

    /**
     * Returns false without saving anything when the class name is already listed, so in that case
     * the given properties are ignored; update is the method that overwrites them. Otherwise the
     * extended list is saved first, then a new property setting. A stored list that is not a JSON
     * array of strings makes readValue throw JsonProcessingException.
     */
    public boolean add(String pluginClassName, String pluginProperties) throws JsonProcessingException {
        Setting configuredMfaSetting = getConfiguredMfaSetting();
        // add to DAO, no need to worry about duplicates
        Set<String> configuredMfa = mapper.readValue(configuredMfaSetting.getValue(), new TypeReference<Set<String>>(){});
        
        // Set.add reports false for a name already present, and that result decides whether
        // anything is written.
        boolean added = configuredMfa.add(pluginClassName);
        if (added) {
            String pluginListJson = mapper.writeValueAsString(configuredMfa);
            configuredMfaSetting.setValue(pluginListJson);
            setupManager.saveSetting(configuredMfaSetting);
            
            Setting pluginSetting = new Setting();
            pluginSetting.setProperty(MFA_PROPERTIES_PREFIX + pluginClassName);
            pluginSetting.setValue(pluginProperties);
            setupManager.saveSetting(pluginSetting);
        }
        return added;
    }

    /**
     * Only upserts the property setting and leaves the configured list alone, so properties saved
     * for an unlisted plugin never appear in getJspPluginList. Always returns true.
     */
    public boolean update(String pluginClassName, String pluginProperties) {
        Setting pluginSetting = getPluginSetting(pluginClassName);
        if (pluginSetting == null) {
            // create setting if not exists
            pluginSetting = new Setting();
            pluginSetting.setProperty(MFA_PROPERTIES_PREFIX + pluginClassName);
        }
        pluginSetting.setValue(pluginProperties);
        setupManager.saveSetting(pluginSetting);
        return true;
    }

    /**
     * Mirror of add. Only when the name was in the list are the shrunk list saved and the property
     * setting removed; for an unknown name nothing is written and false is returned.
     */
    public boolean delete(String pluginClassName) throws JsonProcessingException {
        Setting configuredMfaSetting = getConfiguredMfaSetting();
        // remove from DAO
        Set<String> configuredMfa = mapper.readValue(configuredMfaSetting.getValue(), new TypeReference<Set<String>>(){});
        
        boolean removed = configuredMfa.remove(pluginClassName);
        if (removed) {
            // set has changed
            String configuredMfaJson = mapper.writeValueAsString(configuredMfa);
            configuredMfaSetting.setValue(configuredMfaJson);
            setupManager.saveSetting(configuredMfaSetting);
            // remove the plugin's stored properties
            setupManager.deleteSetting(MFA_PROPERTIES_PREFIX + pluginClassName);
        }
        return removed;
    }
    
    /**
     * Every plugin PluginManager lists as MfaPlugin, whether or not it is configured here.
     */
    public Collection<Plugin> getMfaList() {
        // fetch from pluginManager
        return pluginManager.list(MfaPlugin.class);
    }
    
    /**
     * for MFA list JSP
     */
    public Collection<MfaConfigurationListItem> getJspPluginList() {
        // Builds one row per configured class name. Failures in a single plugin become labelled
        // rows instead of exceptions, so one broken plugin does not hide the rest; only unparsable
        // list JSON escapes, wrapped in RuntimeException.
        try {
            return getConfiguredMfa().stream()
                    .map(pluginClassName -> {
                        MfaPlugin plugin = null;
                        // Starts as the class name so that, if lookup fails, the log message and
                        // label still name the plugin, e.g. "a.b.Totp (not installed)".
                        String pluginName = pluginClassName;
                        boolean configurable;
                        try {
                            plugin = getMfaPlugin(pluginClassName);
                            pluginName = plugin.getDisplayName();
                            // Configurable only when the options string is non-null, non-empty and
                            // not one of the empty JSON shapes "{}", "[]" or "[{}]". The null test
                            // comes first so the equals calls never run on null.
                            configurable = plugin.getPropertyOptions() != null
                                    && !plugin.getPropertyOptions().equals("{}")
                                    && !plugin.getPropertyOptions().equals("[]")
                                    && !plugin.getPropertyOptions().equals("[{}]")
                                    && !plugin.getPropertyOptions().isEmpty();
                        } catch (ClassNotFoundException e1) {
                            // getMfaPlugin throws this both when the class is missing and when it
                            // is not an MfaPlugin.
                            LogUtil.warn(getClass().getName(), "Plugin " + pluginName + " not found");
                            pluginName += " (not installed)";
                            configurable = false;
                        } catch (Exception e1) {
                            // Catches other failures, such as from getDisplayName or
                            // getPropertyOptions. If the display name was already read, the label
                            // becomes that name plus " (error)".
                            LogUtil.error(getClass().getName(), e1, "An unhandled exception occurred with plugin " + pluginName);
                            pluginName += " (error)";
                            configurable = false;
                        }
                        return new MfaConfigurationListItem(pluginClassName, pluginName, configurable);
                    })
                    .collect(Collectors.toList());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the installed MFA plugins that are not yet configured, as candidates to add.
     */
    public Collection<Plugin> getConfigurablePlugins(){
        Set<String> configuredMfa;
        try {
            configuredMfa = getConfiguredMfa();
        } catch (JsonProcessingException e) {
            LogUtil.error(getClass().getName(), e, "Error processing JSON from database.");
            // A list that cannot be parsed is treated as empty, so every installed MFA plugin is
            // offered.
            configuredMfa = new HashSet<>();
        }
        // This copy is needed because configuredMfa is assigned in two places, and a lambda may
        // only capture effectively final locals.
        Set<String> finalConfiguredMfa = configuredMfa;
        // Matches on IdpMfaUtil.getClassName, the same name stored in the configured list.
        return getMfaList()
                .stream()
                // remove plugins that are already configured
                .filter(plugin -> finalConfiguredMfa.stream().noneMatch(className -> className.equals(IdpMfaUtil.getClassName(plugin))))
                .collect(Collectors.toList());
    }
    
    /**
     * get MfaPlugin with properties pulled from DB
     */
    @SuppressWarnings("unchecked")
    public MfaPlugin getMfaPlugin(String pluginClassName) throws ClassNotFoundException {
        // null also fails instanceof, so both an absent plugin and one of the wrong type end in
        // ClassNotFoundException. Callers such as getJspPluginList and
        // MfaUserManager.isMfaRequired treat that as not installed.
        Plugin plugin = pluginManager.getPlugin(pluginClassName);
        if (!(plugin instanceof MfaPlugin)) {
            throw new ClassNotFoundException("MFA plugin " + pluginClassName + " not found.");
        }
        
        // get configured properties from database
        Setting pluginSetting = getPluginSetting(pluginClassName);
        // Without a stored setting, the plugin is returned with whatever properties it already
        // holds. Otherwise the parsed values are set on the object PluginManager returned.
        if (pluginSetting != null) {
            String propertyJson = pluginSetting.getValue();
            Map<String, Object> properties = PropertyUtil.getPropertiesValueFromJson(propertyJson);
            ((PropertyEditable) plugin).setProperties(properties);
        }
        
        return (MfaPlugin) plugin;
    }
    
    /**
     * Stores "true" or "false" as text, creating the setting on first use.
     */
    public void setGlobalEnabled(boolean enabled) {
        Setting globalEnabledSetting = setupManager.getSettingByProperty(PROPERTY_GLOBAL_ENABLED);
        // setting not exists
        if (globalEnabledSetting == null) {
            // create
            globalEnabledSetting = new Setting();
            globalEnabledSetting.setProperty(PROPERTY_GLOBAL_ENABLED);
        }

        globalEnabledSetting.setValue(String.valueOf(enabled));
        setupManager.saveSetting(globalEnabledSetting);
    }
    
    public boolean isGlobalEnabled() {
        Setting globalEnabledSetting = setupManager.getSettingByProperty(PROPERTY_GLOBAL_ENABLED);
        if (globalEnabledSetting != null) {
            // Case-insensitive match on "true": "TRUE" gives true, while "yes" or "1" give false,
            // as does a missing setting.
            return String.valueOf(true).equalsIgnoreCase(globalEnabledSetting.getValue());
        }
        return false;
    }
    
    public String getMfaListCustomTemplate() {
        return setupManager.getSettingValue(PROPERTY_LIST_TEMPLATE);
    }

    /**
     * Same upsert pattern as setGlobalEnabled: reuse the stored setting or create it, then save
     * the new value.
     */
    public void setMfaListCustomTemplate(String template) {
        Setting setting = setupManager.getSettingByProperty(PROPERTY_LIST_TEMPLATE);
        if (setting == null) {
            setting = new Setting();
            setting.setProperty(PROPERTY_LIST_TEMPLATE);
        }
        setting.setValue(template);
        setupManager.saveSetting(setting);
    }
    
    // scope: private, do not call outside
    private Setting getPluginSetting(String pluginClassName) {
        return setupManager.getSettingByProperty(MFA_PROPERTIES_PREFIX + pluginClassName);
    }
    
    /**
     * Returns the list setting, which may be new and unsaved. A null or blank value is replaced by
     * "[]" so readValue yields an empty set instead of failing. Nothing is saved here; add and
     * delete persist it only when the set changes.
     */
    Setting getConfiguredMfaSetting() {
        // find configured MFA list setting
        Setting configured = setupManager.getSettingByProperty(PROPERTY_CONFIGURED_PLUGINS);
        // setting not exists
        if (configured == null) {
            // create
            configured = new Setting();
            configured.setProperty(PROPERTY_CONFIGURED_PLUGINS);
        }
        // initialize
        if (configured.getValue() == null || configured.getValue().trim().isEmpty()) {
            configured.setValue("[]");
        }
        return configured;
    }
    
    /**
     * Parses the stored array into a new Set on each call, so edits to the returned set are not
     * persisted.
     */
    public Set<String> getConfiguredMfa() throws JsonProcessingException {
        Setting configured = getConfiguredMfaSetting();
        return mapper.readValue(configured.getValue(), new TypeReference<Set<String>>() {});
    }
    
    void setMfaManager(MfaManagerImpl mfaManager) {
        this.mfaManager = mfaManager;
    }
}
