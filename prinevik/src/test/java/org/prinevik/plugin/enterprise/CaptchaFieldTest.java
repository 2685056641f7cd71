/*
 * Tests a captcha form field that keeps its Captcha object in the session of the request
 * registered with WorkflowUtil. setUp gives each test a fresh mock request and field, and tearDown
 * unregisters the request. One test checks that rendering reuses the session captcha, that the web
 * service writes a 200×50 PNG and that reload replaces the captcha. The other checks that a wrong
 * answer discards the captcha and that a right answer passes only once.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.imageio.ImageIO;

import nl.captcha.Captcha;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.prinevik.apps.form.model.FormData;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class CaptchaFieldTest {

    static GenericApplicationContext context;
    MockHttpServletRequest request;
    CaptchaField field;

    @BeforeAll
    static void start() {
        context = Host.createContext();
    }

    @BeforeEach
    void setUp() {
        request = new MockHttpServletRequest();
        // The field reaches the request only through WorkflowUtil, so it must be registered before
        // rendering or validating.
        WorkflowUtil.setHttpServletRequest(request);
        field = (CaptchaField) context.getBean("pluginManager", PluginManager.class).getPlugin(CaptchaField.class.getName());
        field.setProperty("id", "human");
        field.setProperty("label", "Type the text");
    }

    @AfterEach
    void tearDown() {
        // Clearing the request keeps this test's mock request from leaking into later tests.
        WorkflowUtil.setHttpServletRequest(null);
    }

    /** The answer drawn on the image; the library keeps it to itself. */
    static String answer(Captcha captcha) throws Exception {
        // Reads the private field "answer" of nl.captcha.Captcha by reflection; this breaks if the
        // library renames or removes that field.
        java.lang.reflect.Field f = Captcha.class.getDeclaredField("answer");
        f.setAccessible(true);
        return (String) f.get(captcha);
    }

    @Test
    void rendersTheFieldAndServesItsImage() throws Exception {
        String html = field.renderTemplate(new FormData(), new HashMap<>());
        assertTrue(html.contains("Type the text"), html);
        assertTrue(html.contains("name=\"human\""), html);
        assertTrue(html.contains("/web/json/plugin/" + CaptchaField.class.getName() + "/service"), html);
        Captcha first = (Captcha) request.getSession().getAttribute(Captcha.NAME);
        field.renderTemplate(new FormData(), new HashMap<>());
        // A second render keeps the same captcha instead of drawing a new one.
        assertSame(first, request.getSession().getAttribute(Captcha.NAME));

        MockHttpServletResponse response = new MockHttpServletResponse();
        field.webService(request, response);
        assertEquals("image/png", response.getContentType());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
        assertEquals(200, image.getWidth());
        assertEquals(50, image.getHeight());

        // With reload=true the service replaces the session captcha with a new instance.
        request.setParameter("reload", "true");
        field.webService(request, new MockHttpServletResponse());
        assertNotSame(first, request.getSession().getAttribute(Captcha.NAME));
    }

    @Test
    void acceptsTheRightAnswerOnceAndRefusesAWrongOne() throws Exception {
        field.renderTemplate(new FormData(), new HashMap<>());
        FormData wrong = new FormData();
        wrong.addRequestParameterValues("human", new String[] {"nope!"});
        assertFalse(field.selfValidate(wrong));
        // A wrong answer removes the captcha from the session.
        assertNull(request.getSession().getAttribute(Captcha.NAME));
        // Rendering after the failure shows the error message and puts a new captcha in the
        // session, which is read below.
        String html = field.renderTemplate(wrong, new HashMap<>());
        assertTrue(html.contains("The text does not match the image."), html);

        FormData right = new FormData();
        right.addRequestParameterValues("human", new String[] {answer((Captcha) request.getSession().getAttribute(Captcha.NAME))});
        assertTrue(field.selfValidate(right));
        assertTrue(right.getFormErrors().isEmpty());
        // The right answer fails the second time because the first success consumed the captcha.
        assertFalse(field.selfValidate(right));
    }
}
