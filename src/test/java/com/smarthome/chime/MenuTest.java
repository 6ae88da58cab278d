/*
 * Checks that choosing a language closes the window with return code 999 and that it reopens in
 * the chosen locale. It also checks that the dialog falls back to the JVM's locales when
 * locale.prop is missing, and it checks the text of the About box.
 */
package com.smarthome.chime;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The Language and About menu items. */
public class MenuTest {

    @Test
    public void choosingALanguageReopensTheWindowInIt() throws Exception {
        Harness h = new Harness(null);
        assertEquals("Add", h.button("mAddButton").getText());
        // The list dialog blocks inside the click, so its choice is scheduled first.
        Harness.chooseItem("Chinese (Taiwan)");
        h.click("mLanguageMenuItem");
        assertEquals(999, h.app.getReturnCode());
        assertNull(h.app.getShell());

        // main() opens the window again on any code but 0 and 1
        h.app.open();
        assertEquals("新增", h.button("mAddButton").getText());
        assertEquals(Locale.TAIWAN, Harness.invoke(h.app, "getDefaultLocale"));
        h.quit();
    }

    @Test
    public void withoutALocaleFileTheDialogListsTheJvmLocales() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Harness h = new Harness(null);
        // The file is deleted after the window has opened, so only the Language dialog finds it
        // missing.
        new File(h.ws, "locale.prop").delete();
        // the root locale, whose display name is empty, is among them
        Harness.chooseItem("English");
        h.click("mLanguageMenuItem");
        assertEquals(999, h.app.getReturnCode());
        h.quit();
    }

    @Test
    public void aboutShowsTheProductUiUtilityAndFlash() throws Exception {
        Harness h = new Harness("W25X40");
        List<String> message = Harness.answerMessage();
        h.click("mAboutMenuItem");
        // The About text joins its lines with CR LF.
        assertTrue(message.toString(), message.contains("ID: 0001-2026\r\nUI: 1.25\r\nDriver: 1.02\r\nDevice: W25X40"));
        h.quit();
    }
}
