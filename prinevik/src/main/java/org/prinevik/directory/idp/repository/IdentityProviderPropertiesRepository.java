package org.prinevik.directory.idp.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.prinevik.commons.spring.model.Setting;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.directory.idp.model.PluginProperties;

/**
 * Repository responsible for managing properties associated to {@link org.prinevik.directory.model.idp.IdentityProviderPlugin}
 * Data is persisted in the database
 */
public class IdentityProviderPropertiesRepository {

    /**
     * Every key this class writes starts with this prefix: the plugin list, the global flag, and
     * each plugin's properties under prefix plus uuid, e.g. uuid "abc" is stored as "idp_abc".
     */
    private final static String IDP_PROPERTIES_PREFIX = "idp_";
    private final static String PROPERTY_CONFIGURED_PLUGINS = IDP_PROPERTIES_PREFIX + "configured_plugins";
    private final static String PROPERTY_GLOBAL_ENABLED = IDP_PROPERTIES_PREFIX + "global_enabled";

    private final SetupManager setupManager;

    private final JsonMapper mapper;

    public IdentityProviderPropertiesRepository(SetupManager setupManager, JsonMapper jsonMapper) {
        this.setupManager = setupManager;
        this.mapper = jsonMapper;
    }

    /**
     * Registers a plugin uuid and stores its properties. Returns false and writes nothing when the
     * uuid is already listed, so existing properties are not overwritten.
     */
    public boolean add(String pluginUuid, PluginProperties idpProperties) throws JsonProcessingException {
        // Retrieve existing list of plugin and their corresponding properties uuid
        Setting configuredIdpSetting = getConfiguredIdpSetting();

        // Add to existing list of plugins
        Set<String> pluginUuidList = mapper.readValue(configuredIdpSetting.getValue(), new TypeReference<Set<String>>(){});
        boolean added = pluginUuidList.add(pluginUuid);

        if (added) {
            // Update plugin list setting
            String pluginListJson = mapper.writeValueAsString(pluginUuidList);
            configuredIdpSetting.setValue(pluginListJson);
            setupManager.saveSetting(configuredIdpSetting);

            // Save plugin properties
            String idpPropertiesJson = mapper.writeValueAsString(idpProperties);
            Setting pluginSetting = new Setting();
            pluginSetting.setProperty(IDP_PROPERTIES_PREFIX + pluginUuid);
            pluginSetting.setValue(idpPropertiesJson);
            setupManager.saveSetting(pluginSetting);
        }

        return added;
    }

    /**
     * Replaces only the properties string inside the stored object; other stored fields, such as
     * the class name, are kept. Throws ClassNotFoundException when no setting exists for the uuid,
     * otherwise always returns true.
     */
    public boolean update(String pluginUuid, String pluginProperties) throws JsonProcessingException, ClassNotFoundException {
        Setting pluginSetting = getPluginSetting(pluginUuid);

        // Check if IdP plugin exist
        if (pluginSetting == null) {
            throw new ClassNotFoundException("IdP Plugin with UUID " + pluginUuid + " not found");
        }

        // Update IdP plugin's properties
        PluginProperties idpProperties = mapper.readValue(pluginSetting.getValue(), PluginProperties.class);
        idpProperties.setProperties(pluginProperties);

        String idpPropertiesJson = mapper.writeValueAsString(idpProperties);
        pluginSetting.setValue(idpPropertiesJson);
        setupManager.saveSetting(pluginSetting);

        return true;
    }

    /**
     * Properties are deleted only when the uuid was in the list; an unlisted uuid returns false
     * and any properties setting under its key is left as it is.
     */
    public boolean delete(String pluginUuid) throws JsonProcessingException {
        // Retrieve existing list of plugin and their corresponding properties uuid
        Setting configuredIdpSetting = getConfiguredIdpSetting();

        // Remove plugin from list of plugins
        Set<String> pluginUuidList = mapper.readValue(configuredIdpSetting.getValue(), new TypeReference<Set<String>>(){});
        boolean removed = pluginUuidList.remove(pluginUuid);

        if (removed) {
            // Update plugin list property
            String pluginListJson = mapper.writeValueAsString(pluginUuidList);
            configuredIdpSetting.setValue(pluginListJson);
            setupManager.saveSetting(configuredIdpSetting);

            // Remove plugin properties
            setupManager.deleteSetting(IDP_PROPERTIES_PREFIX + pluginUuid);
        }

        return removed;
    }

    public PluginProperties getProperties(String pluginUuid) throws JsonProcessingException {
        Setting pluginSetting = getPluginSetting(pluginUuid);
        // Null when the plugin has no stored properties.
        if (pluginSetting == null) return null;

        return mapper.readValue(pluginSetting.getValue(), PluginProperties.class);
    }

    /**
     * Returns the map of configured plugin, with key being plugin uuid, and value is plugin fully qualified class name
     *
     * @return the map of configured plugins
     * @throws JsonProcessingException if there's a deserialization error
     */
    public Map<String, String> getConfiguredPlugins() throws JsonProcessingException {
        Setting configuredIdpSetting = getConfiguredIdpSetting();
        Set<String> pluginUuidList = mapper.readValue(configuredIdpSetting.getValue(), new TypeReference<Set<String>>(){});

        // Prepare plugin uuids and their corresponding className
        Map<String, String> configuredPlugins = new HashMap<>();
        // Each listed uuid is expected to have a properties setting, from which its class name is
        // read.
        for (String uuid:pluginUuidList) {
            PluginProperties properties = this.getProperties(uuid);
            configuredPlugins.put(uuid, properties.getClassName());
        }
        return configuredPlugins;
    }

    /**
     * Utility method to retrieve the {@link Setting} of configured Idp plugins
     *
     * @return {@link Setting} of configured Idp plugins
     */
    private Setting getConfiguredIdpSetting() {
        // A missing setting is created in memory only and is persisted when a caller saves it. A
        // null or blank value becomes "[]" so callers can always parse a JSON array.
        Setting configuredIdpSetting = setupManager.getSettingByProperty(PROPERTY_CONFIGURED_PLUGINS);
        if (configuredIdpSetting == null) {
            // Initialize setting
            configuredIdpSetting = new Setting();
            configuredIdpSetting.setProperty(PROPERTY_CONFIGURED_PLUGINS);
        }

        if (configuredIdpSetting.getValue() == null || configuredIdpSetting.getValue().trim().isEmpty()) {
            configuredIdpSetting.setValue("[]");
        }

        return configuredIdpSetting;
    }

    /**
     * Utility method to retrieve the {@link Setting} of a plugin's property
     *
     * @param pluginUuid the plugin's uuid
     * @return {@link Setting} of plugin's property
     */
    private Setting getPluginSetting(String pluginUuid) {
        return setupManager.getSettingByProperty(IDP_PROPERTIES_PREFIX + pluginUuid);
    }

    /**
     * Set the global IdP enabled/disabled
     *
     * @param enabled true if enabled
     */
    public void setGlobalEnabled(boolean enabled) {
        // Created on first use; the value is stored as "true" or "false".
        Setting globalEnabledSetting = setupManager.getSettingByProperty(PROPERTY_GLOBAL_ENABLED);
        if (globalEnabledSetting == null) {
            globalEnabledSetting = new Setting();
            globalEnabledSetting.setProperty(PROPERTY_GLOBAL_ENABLED);
        }

        globalEnabledSetting.setValue(String.valueOf(enabled));
        setupManager.saveSetting(globalEnabledSetting);
    }

    /**
     * Retrieve global IdP enabled/disabled state
     *
     * @return true if enabled
     */
    public boolean isGlobalEnabled() {
        // An absent setting means disabled; the stored value is matched against "true" ignoring
        // case.
        Setting globalEnabledSetting = setupManager.getSettingByProperty(PROPERTY_GLOBAL_ENABLED);
        if (globalEnabledSetting != null) {
            return String.valueOf(true).equalsIgnoreCase(globalEnabledSetting.getValue());
        }

        return false;
    }
}
