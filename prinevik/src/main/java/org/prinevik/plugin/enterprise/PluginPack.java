/*
 * Publishes this pack's plugins in the OSGi service registry when the bundle starts and removes
 * them when it stops. start builds one object per plugin class and passes it to
 * BundleContext.registerService, which keys it by that class's own name and gives it no
 * properties. start appends each returned ServiceRegistration to registrationList in call order.
 * stop walks that list and unregisters every entry, so the list is the only state the two methods
 * share, and start must run before stop.
 */
package org.prinevik.plugin.enterprise;

import java.util.ArrayList;
import java.util.Collection;

import org.prinevik.apps.ext.ConsoleWebPlugin;
import org.prinevik.directory.ext.DirectoryManagerAuthenticatorImpl;
import org.prinevik.governance.lib.CpuUsageCheck;
import org.prinevik.governance.lib.ErrorRateCheck;
import org.prinevik.governance.lib.MemoryUsageCheck;
import org.prinevik.governance.lib.ResponseTimesCheck;
import org.prinevik.plugin.directory.UserSecurityImpl;
import org.prinevik.plugin.enterprise.idp.passkey.PasskeyIdentityProviderPlugin;
import org.prinevik.theme.lib.RadioComponent;
import org.prinevik.theme.lib.TabComponent;
import org.prinevik.theme.lib.TableComponent;
import org.prinevik.theme.lib.TypographyComponent;
import org.prinevik.theme.lib.UploadComponent;
import org.prinevik.theme.lib.WizardComponent;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * OSGi bundle activator for this plugin pack. start registers the plugins as services, and stop
 * unregisters exactly the registrations start recorded.
 */
public class PluginPack implements BundleActivator {
    public static final String CATEGORY_ENTERPRISE = "Enterprise";
    /**
     * Holds every ServiceRegistration returned by start; this is the only record stop uses to undo
     * them.
     */
    protected Collection<ServiceRegistration> registrationList;

    /**
     * Registers one shared instance of each plugin. If a constructor or registerService call
     * throws, start ends there and the services registered before it stay in registrationList.
     */
    public void start(BundleContext context) {
        // A new list on every start, so a bundle restart begins empty rather than keeping
        // registrations that the previous stop already unregistered.
        registrationList = new ArrayList<ServiceRegistration>();
        
        // ConsoleWebPlugins
        registrationList.add(context.registerService(ConsoleWebPlugin.class.getName(), new ConsoleWebPlugin(), null));
        // Every service is registered under its own implementation class name, not under an
        // interface, so a lookup must use that exact class name. The null argument registers the
        // service with no properties.
        registrationList.add(context.registerService(DirectoryManagerAuthenticatorImpl.class.getName(), new DirectoryManagerAuthenticatorImpl(), null));
        // As on the lines above, the object is built in the argument list, so its constructor runs
        // during start. A slow constructor delays the whole activation, and a throwing one ends
        // it.
        registrationList.add(context.registerService(UserSecurityImpl.class.getName(), new UserSecurityImpl(), null));
                           
        // DefaultApplicationPlugin
        registrationList.add(context.registerService(CounterIncrementTool.class.getName(), new CounterIncrementTool(), null));
        // Class names with no import above, such as this one, resolve to this file's own package,
        // org.prinevik.plugin.enterprise. Only the imported classes at the top come from other
        // packages.
        registrationList.add(context.registerService(CsvImportTool.class.getName(), new CsvImportTool(), null));
        registrationList.add(context.registerService(ExportFormEmailTool.class.getName(), new ExportFormEmailTool(), null));
        registrationList.add(context.registerService(FormDataUpdateTool.class.getName(), new FormDataUpdateTool(), null));
        // This tool's execute works only on local variables and writes no fields, so the single
        // instance registered here can serve every execute call.
        registrationList.add(context.registerService(PresetFormDataTool.class.getName(), new PresetFormDataTool(), null));        
        registrationList.add(context.registerService(SoapTool.class.getName(), new SoapTool(), null));
        
        // Deadline plugins
        registrationList.add(context.registerService(OfficeWorkingHourDeadline.class.getName(), new OfficeWorkingHourDeadline(), null));
        
        // Form Elements
        registrationList.add(context.registerService(AjaxSubForm.class.getName(), new AjaxSubForm(), null));
        // registerService hands back a ServiceRegistration for each call, and it is added straight
        // to the list. The list length therefore equals the number of services registered so far
        // in this start.
        registrationList.add(context.registerService(CalculationField.class.getName(), new CalculationField(), null));
        registrationList.add(context.registerService(CaptchaField.class.getName(), new CaptchaField(), null));
        registrationList.add(context.registerService(FormGrid.class.getName(), new FormGrid(), null));
        registrationList.add(context.registerService(ImageUpload.class.getName(), new ImageUpload(), null));
        registrationList.add(context.registerService(ListGrid.class.getName(), new ListGrid(), null));
        registrationList.add(context.registerService(MultiPagedForm.class.getName(), new MultiPagedForm(), null));
        registrationList.add(context.registerService(MultiPagedFormChild.class.getName(), new MultiPagedFormChild(), null));
        registrationList.add(context.registerService(MultiPagedFormKeyContainer.class.getName(), new MultiPagedFormKeyContainer(), null));
        registrationList.add(context.registerService(MultiSelectBox.class.getName(), new MultiSelectBox(), null));
        registrationList.add(context.registerService(RichTextEditorField.class.getName(), new RichTextEditorField(), null));
        registrationList.add(context.registerService(SpreadSheetGrid.class.getName(), new SpreadSheetGrid(), null));
        
        // Form Validators
        registrationList.add(context.registerService(DirectoryUserExistValidator.class.getName(), new DirectoryUserExistValidator(), null));
        registrationList.add(context.registerService(EqualValueValidator.class.getName(), new EqualValueValidator(), null));

        // FormBinders
        registrationList.add(context.registerService(DepartmentOptionsBinder.class.getName(), new DepartmentOptionsBinder(), null));
        registrationList.add(context.registerService(DirectoryUserFormBinder.class.getName(), new DirectoryUserFormBinder(), null));
        registrationList.add(context.registerService(GradeOptionsBinder.class.getName(), new GradeOptionsBinder(), null));
        registrationList.add(context.registerService(GroupOptionsBinder.class.getName(), new GroupOptionsBinder(), null));
        registrationList.add(context.registerService(JdbcOptionsBinder.class.getName(), new JdbcOptionsBinder(), null));
        registrationList.add(context.registerService(JsonFormBinder.class.getName(), new JsonFormBinder(), null));
        registrationList.add(context.registerService(MultirowFormBinder.class.getName(), new MultirowFormBinder(), null));
        registrationList.add(context.registerService(OrganizationOptionsBinder.class.getName(), new OrganizationOptionsBinder(), null));
        registrationList.add(context.registerService(UserOptionsBinder.class.getName(), new UserOptionsBinder(), null));
        // The three DatabaseWizard binders are separate classes, each registered under its own
        // name, so a lookup by one name does not return the others.
        registrationList.add(context.registerService(DatabaseWizardLoadBinder.class.getName(), new DatabaseWizardLoadBinder(), null));
        registrationList.add(context.registerService(DatabaseWizardStoreBinder.class.getName(), new DatabaseWizardStoreBinder(), null));
        registrationList.add(context.registerService(DatabaseWizardOptionsBinder.class.getName(), new DatabaseWizardOptionsBinder(), null));

        // DataListBinders
        registrationList.add(context.registerService(AdvancedFormRowDataListBinder.class.getName(), new AdvancedFormRowDataListBinder(), null));
        registrationList.add(context.registerService(JdbcDataListBinder.class.getName(), new JdbcDataListBinder(), null));
        registrationList.add(context.registerService(DatabaseWizardDatalistBinder.class.getName(), new DatabaseWizardDatalistBinder(), null));
        registrationList.add(context.registerService(ExternalDirectoryDatalistBinder.class.getName(), new ExternalDirectoryDatalistBinder(), null));

        // DataListFilterTypes
        registrationList.add(context.registerService(DateDataListFilterType.class.getName(), new DateDataListFilterType(), null));
        registrationList.add(context.registerService(DateRangeDataListFilterType.class.getName(), new DateRangeDataListFilterType(), null));
        registrationList.add(context.registerService(SelectBoxDataListFilterType.class.getName(), new SelectBoxDataListFilterType(), null));

        // Datalist Formatters
        registrationList.add(context.registerService(OptionsValueFormatter.class.getName(), new OptionsValueFormatter(), null));
        registrationList.add(context.registerService(BeanShellFormatter.class.getName(), new BeanShellFormatter(), null));
        registrationList.add(context.registerService(NestedDatalistFormatter.class.getName(), new NestedDatalistFormatter(), null));
        registrationList.add(context.registerService(ProcessStatusDatalistFormatter.class.getName(), new ProcessStatusDatalistFormatter(), null));

        // DataListTemplates
        registrationList.add(context.registerService(ColumnDataListTemplate.class.getName(), new ColumnDataListTemplate(), null));
        registrationList.add(context.registerService(SimpleListTemplate.class.getName(), new SimpleListTemplate(), null));

        // Java Menus
        registrationList.add(context.registerService(CrudMenu.class.getName(), new CrudMenu(), null));
        // The menus are registered in the order written. That order only fixes their position in
        // registrationList, and so the order in which stop unregisters them.
        registrationList.add(context.registerService(CsvImportMenu.class.getName(), new CsvImportMenu(), null));
        registrationList.add(context.registerService(DataListInboxMenu.class.getName(), new DataListInboxMenu(), null));
        registrationList.add(context.registerService(JasperReportsMenu.class.getName(), new JasperReportsMenu(), null));
        registrationList.add(context.registerService(JasperReportsJdbcOptions.class.getName(), new JasperReportsJdbcOptions(), null));
        registrationList.add(context.registerService(SlaReportMenu.class.getName(), new SlaReportMenu(), null));
        registrationList.add(context.registerService(SqlChartMenu.class.getName(), new SqlChartMenu(), null));
        registrationList.add(context.registerService(UserProfileMenu.class.getName(), new UserProfileMenu(), null));
        registrationList.add(context.registerService(DashboardMenu.class.getName(), new DashboardMenu(), null));
        registrationList.add(context.registerService(PermissionMenu.class.getName(), new PermissionMenu(), null));
        registrationList.add(context.registerService(ProcessStatusMenu.class.getName(), new ProcessStatusMenu(), null));
        registrationList.add(context.registerService(QuickNavigation.class.getName(), new QuickNavigation(), null));

        // Userview Themes
        registrationList.add(context.registerService(BuilderTheme.class.getName(), new BuilderTheme(), null));

        // Custom Builders
        registrationList.add(context.registerService(ThemeBuilder.class.getName(), new ThemeBuilder(), null));

        // Theme Components
        registrationList.add(context.registerService(RadioComponent.class.getName(), new RadioComponent(), null));
        // The theme components are imported from org.prinevik.theme.lib but are registered exactly
        // like the local classes: one instance under its class name with no properties.
        registrationList.add(context.registerService(TabComponent.class.getName(), new TabComponent(), null));
        registrationList.add(context.registerService(TableComponent.class.getName(), new TableComponent(), null));
        registrationList.add(context.registerService(TypographyComponent.class.getName(), new TypographyComponent(), null));
        registrationList.add(context.registerService(UploadComponent.class.getName(), new UploadComponent(), null));
        registrationList.add(context.registerService(WizardComponent.class.getName(), new WizardComponent(), null));

        // UserviewPermission
        registrationList.add(context.registerService(AdminUserviewPermission.class.getName(), new AdminUserviewPermission(), null));
        registrationList.add(context.registerService(SubLevelUserviewPermission.class.getName(), new SubLevelUserviewPermission(), null));
        registrationList.add(context.registerService(PermissionMenuController.class.getName(), new PermissionMenuController(), null));
        
        // HashVariablePlugin
        registrationList.add(context.registerService(ExtCurrentUserHashVariable.class.getName(), new ExtCurrentUserHashVariable(), null));
        // Each hash variable class is its own service. Its registry key is its class name, not the
        // prefix a plugin returns from getPrefix, such as "process" for ProcessHashVariable.
        registrationList.add(context.registerService(AppDefHashVariable.class.getName(), new AppDefHashVariable(), null));
        registrationList.add(context.registerService(BeanShellHashVariable.class.getName(), new BeanShellHashVariable(), null));
        registrationList.add(context.registerService(DatalistHashVariable.class.getName(), new DatalistHashVariable(), null));
        registrationList.add(context.registerService(FormBinderHashVariable.class.getName(), new FormBinderHashVariable(), null));
        // ProcessHashVariable keeps processCache and activityCache in instance fields, so those
        // caches belong to this one object. A later start registers a new instance whose caches
        // begin empty.
        registrationList.add(context.registerService(ProcessHashVariable.class.getName(), new ProcessHashVariable(), null));
        registrationList.add(context.registerService(StatsHashVariable.class.getName(), new StatsHashVariable(), null));
        registrationList.add(context.registerService(UiListCountHashVariable.class.getName(), new UiListCountHashVariable(), null));
        registrationList.add(context.registerService(UsersHashVariable.class.getName(), new UsersHashVariable(), null));

        // IdentityProviderPlugin
        registrationList.add(context.registerService(PasskeyIdentityProviderPlugin.class.getName(), new PasskeyIdentityProviderPlugin(), null));

        // Generator plugins
        registrationList.add(context.registerService(CrudGenerator.class.getName(), new CrudGenerator(), null));
        registrationList.add(context.registerService(ApprovalProcessGenerator.class.getName(), new ApprovalProcessGenerator(), null));
        registrationList.add(context.registerService(AssignmentProcessGenerator.class.getName(), new AssignmentProcessGenerator(), null));

        // Governance health checks
        registrationList.add(context.registerService(CpuUsageCheck.class.getName(), new CpuUsageCheck(), null));
        // The four governance checks are imported classes, registered the same way as the rest
        // under their class names with no properties.
        registrationList.add(context.registerService(ErrorRateCheck.class.getName(), new ErrorRateCheck(), null));
        registrationList.add(context.registerService(MemoryUsageCheck.class.getName(), new MemoryUsageCheck(), null));
        // If start throws before reaching this point, the OSGi framework does not call stop, so
        // this partial list is never walked. The framework itself removes every service the bundle
        // registered.
        registrationList.add(context.registerService(ResponseTimesCheck.class.getName(), new ResponseTimesCheck(), null));
        
    }

    /**
     * The context argument is not needed here, because each ServiceRegistration unregisters
     * itself. registrationList is not cleared after the loop; it keeps the spent registrations
     * until the next start replaces it.
     */
    public void stop(BundleContext context) {
        // stop assumes start has run: registrationList is null until then, so calling stop first
        // throws NullPointerException. Each registration made by start is unregistered once, in
        // the order it was added.
        for (ServiceRegistration registration : registrationList) {
            // unregister removes the service from the registry and releases it from any bundles
            // still using it. Calling it a second time on the same registration throws
            // IllegalStateException, which would end the loop before the remaining entries are
            // reached.
            registration.unregister();
        }
    }
}
