/*
 * Runs the real ChimeApplication from JUnit on a temporary copy of workspace/ and drives its SWT
 * window through reflection and synthetic events. The constructor and each reopen open the window
 * and wait until the utility link is ready; quit stops the utility and closes the window. Dialogs
 * that block inside a click are answered by timers scheduled beforehand, which poll the open
 * shells or GTK windows until their dialog appears. waitFor pumps the display until a condition
 * holds, so every wait also runs the window's own events.
 */
package com.smarthome.chime;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Starts the program as the README's start command does, on a copy of workspace/ with the
 * stand-in utility on PATH, and drives its window as a user would. The simulated chime is the
 * file $CHIME_DEVICE, which the build points at target/chime.dev.
 */
class Harness {
    /**
     * The environment variable must be set, or the File constructor throws on null when the class
     * is first used.
     */
    static final File CHIME = new File(System.getenv("CHIME_DEVICE"));
    /**
     * Each simulated chime gets this eeprom text; DeviceTest expects it to yield two transmitters
     * that both ring the reserved tune.
     */
    static final String TABLE = "FFFFFFFFFFFFFFFF2B3C00001A2B0000";
    ChimeApplication app;
    File ws;

    /**
     * The device file holds three key=value lines, and the tests treat writing it as plugging a
     * chime in.
     */
    static void plug(String flash, String eeprom) throws Exception {
        Files.writeString(CHIME.toPath(), "flash=" + flash + "\nproduct=0001-2026\neeprom=" + eeprom + "\n");
    }

    /** Opens the window on a fresh copy of workspace/, with a chime of that flash, or none. */
    Harness(String flash) throws Exception {
        ws = Files.createTempDirectory("ws").toFile();
        new File(ws, "reserved").mkdir();
        // Only these files are copied, so nothing from an earlier test's workspace carries over.
        for (String f : new String[] { "chime.prop", "chime.prop_zh_TW", "locale.prop", "device.xml", "chime.xml",
                "background.png", "icon.ico", "right.png", "left.png", "download.png", "reserved/dingdong.bin" }) {
            Files.copy(Paths.get("workspace", f), new File(ws, f).toPath());
        }
        // The link makes the workspace's ChimeUtils.exe name the stubs/ChimeUtils program by its
        // absolute path.
        Files.createSymbolicLink(new File(ws, "ChimeUtils.exe").toPath(), Paths.get("stubs/ChimeUtils").toAbsolutePath());
        // Files left by an earlier test are removed first, so a null flash means no chime at all.
        CHIME.delete();
        new File(CHIME.getPath() + ".flash").delete();
        if (flash != null) {
            plug(flash, TABLE);
        }
        reopen();
        if (flash != null) {
            waitFor(() -> button("mAddButton").isEnabled());
        }
    }

    /** Starts the program on the same workspace, as after a restart. */
    void reopen() throws Exception {
        System.setProperty("workspace", ws.getAbsolutePath());
        app = new ChimeApplication();
        // Without this, open would block in its own event loop; the harness runs the loop itself
        // in waitFor.
        app.setBlockOnOpen(false);
        app.init();
        app.open();
        waitFor(() -> (Boolean) invoke(get("mCommand"), "isReady"));
    }

    /** Ends the utility and saves the tune list, as the program does once its window closes. */
    void quit() throws Exception {
        invoke(app, "stopChimeUtil");
        invoke(app, "writeXML");
        app.close();
        // The pause lets pending events and the utility's exit run before the next step.
        pump(500);
    }

    Object get(String name) {
        return field(app, name);
    }

    Button button(String name) {
        return (Button) get(name);
    }

    org.eclipse.swt.widgets.List list(String name) {
        return (org.eclipse.swt.widgets.List) get(name);
    }

    Tunes tunes() {
        return (Tunes) get("mTunes");
    }

    /**
     * Reads a field declared on the object's own class, not an inherited one, ignoring access; any
     * failure becomes a RuntimeException.
     */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calls a no-argument method declared on the object's own class, with the same access and
     * failure handling.
     */
    static Object invoke(Object o, String method) {
        try {
            Method m = o.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** A user's click on a widget: a field of the window, or of one of its bars. */
    void click(Object owner, String name) {
        ((Widget) field(owner, name)).notifyListeners(SWT.Selection, new Event());
        pump(200);
    }

    void click(String name) {
        click(app, name);
    }

    /** Adds the file through the Add button and its file dialog, and waits for its binary. */
    Tune add(File file) {
        // The new tune will sit at index n, the list size before the add.
        int n = tunes().getSize();
        chooseFile(file);
        click("mAddButton");
        // A nonzero binary size and a re-enabled Add show that the background conversion has
        // ended.
        waitFor(() -> tunes().getSize() > n && tunes().get(n).getBinarySize() > 0 && button("mAddButton").isEnabled());
        return tunes().get(n);
    }

    /**
     * Waits out the time while still dispatching events, where Thread.sleep would freeze the
     * window.
     */
    static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Fails after 30 s. When no event is pending, a 50 ms timer wakes Display.sleep so the
     * condition is checked again even if nothing else happens.
     */
    static void waitFor(BooleanSupplier condition) {
        Display d = Display.getDefault();
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            if (!d.readAndDispatch()) {
                d.timerExec(50, () -> { });
                d.sleep();
            }
        }
    }

    /** A sine tone as 16-bit PCM WAV in target/. */
    static File wav(String name, float rate, int channels, int seconds) throws Exception {
        // Two bytes per sample per channel, so 16000 Hz, 1 channel and 8 s give 256000 bytes.
        byte[] b = new byte[(int) rate * seconds * channels * 2];
        for (int i = 0; i < b.length / 2; i++) {
            // i / channels is the frame index, so every channel of a frame gets the same 440 Hz
            // sample, at an amplitude of 8000 out of 32767.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat f = new AudioFormat(rate, 16, channels, true, false);
        File file = new File("target", name).getAbsoluteFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), f, b.length / f.getFrameSize()),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Answers the next message box with OK; the returned list then holds its texts. */
    static List<String> answerMessage() {
        List<String> texts = new ArrayList<>();
        Display d = Display.getDefault();
        // Re-arms itself every 200 ms until a visible shell with a parent appears, which it takes
        // to be the message box; it gathers that shell's labels and then closes it.
        d.timerExec(200, new Runnable() {
            public void run() {
                for (Shell s : d.getShells()) {
                    if (s.getParent() != null && s.isVisible()) {
                        labels(s, texts);
                        s.close();
                        return;
                    }
                }
                d.timerExec(200, this);
            }
        });
        return texts;
    }

    /** Double-clicks the item in the next list dialog, which chooses it, as a user would. */
    static void chooseItem(String item) {
        Display d = Display.getDefault();
        // Polls every 200 ms for a shell whose data is a ListDialog; a DefaultSelection event on
        // the matching row chooses it, as a double-click would.
        d.timerExec(200, new Runnable() {
            public void run() {
                for (Shell s : d.getShells()) {
                    if (s.getData() instanceof ListDialog) {
                        Table table = ((ListDialog) s.getData()).getTableViewer().getTable();
                        for (TableItem row : table.getItems()) {
                            if (row.getText().equals(item)) {
                                table.setSelection(row);
                                Event e = new Event();
                                e.item = row;
                                table.notifyListeners(SWT.DefaultSelection, e);
                                return;
                            }
                        }
                    }
                }
                d.timerExec(200, this);
            }
        });
    }

    static void labels(Composite c, List<String> texts) {
        for (Control child : c.getChildren()) {
            if (child instanceof Label) {
                texts.add(((Label) child).getText());
            } else if (child instanceof Composite) {
                labels((Composite) child, texts);
            }
        }
    }

    /** Chooses the file in the next GTK file dialog, as a user would, and presses Open. */
    static void chooseFile(File file) {
        Display d = Display.getDefault();
        // Two visits are needed: the first sets the URI, and a later one, 500 ms on, emits
        // response -3, GTK's accept code, so the file is set before Open is pressed.
        d.timerExec(500, new Runnable() {
            boolean chosen = false;

            public void run() {
                long list = GTK.gtk_window_list_toplevels();
                for (int i = 0; i < OS.g_list_length(list); i++) {
                    long w = OS.g_list_nth_data(list, i);
                    // Reads 20 bytes of the type name, the length of "GtkFileChooserDialog", so a
                    // shorter name keeps its terminator in the string and never matches.
                    byte[] type = new byte[20];
                    C.memmove(type, OS.G_OBJECT_TYPE_NAME(w), type.length);
                    if (new String(type).equals("GtkFileChooserDialog") && GTK.gtk_widget_get_visible(w)) {
                        if (!chosen) {
                            GTK3.gtk_file_chooser_set_uri(w, Converter.wcsToMbcs(file.toURI().toString().replace("file:/", "file:///"), true));
                            chosen = true;
                        } else {
                            OS.g_signal_emit_by_name(w, Converter.wcsToMbcs("response", true), -3L);
                            return;
                        }
                    }
                }
                d.timerExec(500, this);
            }
        });
    }
}
