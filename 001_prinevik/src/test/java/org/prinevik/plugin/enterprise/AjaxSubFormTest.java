package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.app.dao.FormDefinitionDao;
import org.prinevik.apps.app.model.FormDefinition;
import org.prinevik.apps.app.service.AppService;
import org.prinevik.apps.form.lib.HiddenField;
import org.prinevik.apps.form.model.Form;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AjaxSubFormTest {

    static GenericApplicationContext context;
    AjaxSubForm subForm;
    Form order;

    @BeforeAll
    static void start() {
        context = Host.createContext();
        FormDefinition def = new FormDefinition();
        def.setId("address");
        def.setTableName("ajax_address");
        def.setJson("{\"className\":\"org.prinevik.apps.form.model.Form\",\"properties\":{\"id\":\"address\"},\"elements\":["
                + "{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"city\"}},"
                + "{\"className\":\"org.prinevik.apps.form.lib.HiddenField\",\"properties\":{\"id\":\"street\"}}]}");
        def.setAppDefinition(context.getBean("appService", AppService.class).getAppDefinition("crm", "1"));
        context.getBean("formDefinitionDao", FormDefinitionDao.class).add(def);
    }

    static AjaxSubForm newSubForm() {
        return (AjaxSubForm) context.getBean("pluginManager", PluginManager.class).getPlugin(AjaxSubForm.class.getName());
    }

    @BeforeEach
    void setUp() {
        context.getBean("appService", AppService.class).getAppDefinition("crm", "1");
        HiddenField control = new HiddenField();
        control.setProperty("id", "addressId");
        subForm = newSubForm();
        subForm.setProperty("id", "addr");
        subForm.setProperty("formDefId", "address");
        subForm.setProperty("parentSubFormId", "addressId");
        subForm.setProperty("hideEmpty", "true");
        order = new Form();
        order.setProperty("id", "order");
        order.setChildren(List.of(control, subForm));
    }

    @Test
    void rendersTheChildFormAndServesItWithAValidNonceOnly() throws Exception {
        FormData data = new FormData();
        data.addRequestParameterValues("addressId", new String[] {"A1"});
        data.addRequestParameterValues("city", new String[] {"Oslo"});
        Map<String, Object> model = new HashMap<>();
        model.put("includeMetaData", false);
        String html = subForm.renderTemplate(data, model);
        assertTrue(html.contains("subform-cell"), html);
        assertTrue(html.contains("data-control-field=\"addressId\""), html);
        assertTrue(html.contains("name=\"city\" value=\"Oslo\""), html);
        assertTrue(html.contains("data-loaded-value=\"A1\""), html);
        Matcher m = Pattern.compile("_nonce=([^\"&]+)").matcher(html);
        assertTrue(m.find(), html);

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setParameter("id", "addr");
        request.setParameter("formDefId", "address");
        request.setParameter("label", "Address <b>");
        request.setParameter("appId", "crm");
        request.setParameter("appVersion", "1");
        request.setParameter("_nonce", m.group(1));
        MockHttpServletResponse response = new MockHttpServletResponse();
        newSubForm().webService(request, response);
        assertEquals(200, response.getStatus());
        String served = response.getContentAsString();
        assertTrue(served.contains("<span class='subform-title'>Address &lt;b&gt;</span>"), served);
        assertTrue(served.contains("name=\"street\""), served);

        request.setParameter("formDefId", "other");
        response = new MockHttpServletResponse();
        newSubForm().webService(request, response);
        assertEquals(403, response.getStatus());
        assertEquals("", response.getContentAsString());
    }

    @Test
    void skipsWhileTheControllingFieldIsEmptyAndStoresTheChildRowOtherwise() {
        FormData empty = new FormData();
        empty.addRequestParameterValues("addressId", new String[] {""});
        assertFalse(subForm.continueValidation(empty));
        assertNull(subForm.formatData(empty));

        String id = "A-" + UUID.randomUUID();
        FormData data = new FormData();
        data.addRequestParameterValues("addressId", new String[] {id});
        data.addRequestParameterValues("city", new String[] {"Oslo"});
        data.addRequestParameterValues("street", new String[] {"Storgata 1"});
        assertTrue(subForm.continueValidation(data));
        subForm.formatData(data);
        JdbcTemplate db = new JdbcTemplate(context.getBean("setupDataSource", javax.sql.DataSource.class));
        assertEquals(Map.of("c_city", "Oslo", "c_street", "Storgata 1"),
                db.queryForMap("SELECT c_city, c_street FROM app_fd_ajax_address WHERE id = ?", id));
    }
}
