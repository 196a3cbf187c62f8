/*
 * Drives TorneLio_2 end to end. The helpers poll the shown screen, read command labels by
 * reflection, press commands through the emulator's display access and flatten form items into
 * text. State carries between tests: c starts the run that d waits out, and e to h work from its
 * Results form. f starts a stub upload server in a child JVM that g stops, and j ends the MIDlet.
 */
package TorneLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.BenchmarkCanvas;
import unnamed.ProgressForm;

/*
 * The jobs through the MIDlet as MicroEmulator's headless host starts it.
 * One MIDlet for all: the tests run in name order, and one benchmark run serves them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TorneLio_2Test {

    static TorneLio_2 midlet;
    /**
     * Child JVM started in f and destroyed in g; the class teardown destroys it again if it is
     * still set.
     */
    static Process uploadServer;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // The MIDlet is loaded by the system class loader, so it is the same TorneLio_2 class that
        // the instanceof check and cast see.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TorneLio.TorneLio_2"});
        // Polls for up to 200 × 50 ms = 10 s; if no MIDlet appears, midlet is null and later tests
        // fail.
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof TorneLio_2); i++) {
            Thread.sleep(50);
        }
        midlet = (TorneLio_2) MIDletBridge.getCurrentMIDlet();
    }

    @AfterClass
    public static void stopUploadServer() {
        if (uploadServer != null) {
            uploadServer.destroy();
        }
    }

    // Waits until the display shows a screen of this type and title (null: any title)
    static Displayable shown(Class type, String title, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Displayable d = midlet.display.getCurrent();
        // A null screen is never an instance, so it keeps the wait going.
        while (!type.isInstance(d) || title != null && !title.equals(d.getTitle())) {
            if (System.currentTimeMillis() > end) {
                fail("expected " + type.getSimpleName() + " \"" + title + "\", shown: " + (d == null ? null : d.getTitle()));
            }
            Thread.sleep(20);
            d = midlet.display.getCurrent();
        }
        return d;
    }

    static Form form(String title) throws Exception {
        return (Form) shown(Form.class, title, 5000);
    }

    static Vector commands(Displayable d) throws Exception {
        // The method is found on the emulator's Displayable class, and its Vector holds commands
        // in the order they were added, as test a's exact label string shows.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector) getCommands.invoke(d);
    }

    static String labels(Displayable d) throws Exception {
        String labels = "";
        for (Object c : commands(d)) {
            // The trailing ";" lets contains("Upload;") match only that label, not "Upload
            // result;".
            labels += ((Command) c).getLabel() + ";";
        }
        return labels;
    }

    // Presses the command with this label on the shown screen, as its soft key does
    static void press(String label) throws Exception {
        Displayable d = midlet.display.getCurrent();
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // Goes through the same display access a soft key uses, so the screen's command
                // listener receives it.
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) c, d);
                return;
            }
        }
        fail("no " + label + " on " + d.getTitle() + ": " + labels(d));
    }

    static String text(Form f) {
        String text = "";
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            // A StringItem adds its bare text; any other item adds its label and ";", e.g. "Device
            // name;".
            text += item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel() + ";";
        }
        return text;
    }

    @Test
    public void a_startShowsTheWelcomeForm() throws Exception {
        Form f = form("Wellcome!");
        assertTrue(f.get(0) instanceof ImageItem);
        assertTrue(text(f).contains("Choose \"Start\" from menu to run the test."));
        assertEquals("Start;Exit;Help;About;", labels(f));
    }

    @Test
    public void b_helpAndAboutGoBackToTheMainForm() throws Exception {
        press("Help");
        String help = text(form("Help"));
        for (int i = 0; i < midlet.results.testCount; i++) {
            // Help numbers every test from 1 to testCount.
            assertTrue(help, help.contains((i + 1) + ". "));
        }
        assertTrue(help.contains("Image manipulation") && help.contains("User interface"));
        press("Back");
        form("Wellcome!");

        press("About");
        Form about = form("About TorneLio");
        assertTrue(about.get(0) instanceof ImageItem);
        assertTrue(text(about).contains("JBenchmark 2.0") && text(about).contains("www.phonebench.example"));
        press("Back");
        form("Wellcome!");
    }

    @Test
    public void c_uploadResultBeforeAnyRunOffersRestart() throws Exception {
        // Called directly because the welcome form's commands do not include Upload result.
        midlet.commandAction(midlet.uploadResultCommand, midlet.mainForm);
        Form f = form("Upload results");
        assertTrue(text(f).contains("You don't have finished JBenchmark results."));
        assertTrue(labels(f).contains("Restart;"));
        assertTrue(!labels(f).contains("Upload;"));

        // Restart runs a new benchmark: the canvas, from its first test
        press("Restart");
        BenchmarkCanvas canvas = (BenchmarkCanvas) shown(BenchmarkCanvas.class, null, 5000);
        assertTrue(canvas.testing);
        assertEquals(0, canvas.currentTest);
        assertTrue(!midlet.results.finished);
    }

    @Test
    public void d_theRunEndsOnResultsAndBackAndRestartWorkWhileItRuns() throws Exception {
        // Back while the canvas tests
        shown(BenchmarkCanvas.class, null, 5000);
        press("Help");
        form("Help");
        press("Back");
        shown(BenchmarkCanvas.class, null, 5000);

        // Back while the User interface test runs
        ProgressForm progress = (ProgressForm) shown(ProgressForm.class, null, 60000);
        press("About");
        form("About TorneLio");
        press("Back");
        // Back returns to the same running form, not a new one.
        assertTrue(shown(ProgressForm.class, null, 5000) == progress);

        // Restart while the User interface test runs: a new run from the first test, and only its own
        midlet.commandAction(midlet.uploadResultCommand, midlet.mainForm);
        form("Upload results");
        press("Restart");
        shown(BenchmarkCanvas.class, null, 5000);

        // Allows 70 s because Restart began the whole run again.
        Form results = (Form) shown(Form.class, "Results", 70000);
        assertTrue(midlet.results.finished);
        String text = text(results);
        assertTrue(text, text.contains("TorneLio: " + midlet.results.totalScore));
        assertTrue(midlet.results.totalScore > 0);
        for (int i = 0; i < midlet.results.testCount; i++) {
            assertTrue(midlet.results.testNames[i], midlet.results.scores[i] > 0);
            assertTrue(text.contains(" " + midlet.results.testNames[i] + ": " + midlet.results.scores[i]));
        }
        assertTrue(midlet.results.canvasWidth > 0 && midlet.results.canvasHeight > 0);
        // Full-screen mode can only add space, so its height is at least the normal one.
        assertTrue(midlet.results.fullCanvasHeight >= midlet.results.canvasHeight);
        assertTrue(midlet.results.jpegSupported);
        assertTrue(text.contains("Screen (canvas) width: " + midlet.results.canvasWidth));
        assertTrue(labels(results).contains("Upload result;"));
    }

    @Test
    public void e_uploadResultAfterTheRunOffersTheFields() throws Exception {
        press("Upload result");
        Form f = form("Upload results");
        assertEquals("Device name", f.get(0).getLabel());
        // Only the start is checked, so the label may continue with more text.
        assertTrue(f.get(1).getLabel().startsWith("Phonebench.example Login"));
        assertEquals(TextField.PASSWORD, ((TextField) f.get(2)).getConstraints());
        assertTrue(labels(f).contains("Upload;"));
        press("Back");
        form("Results");
    }

    // Uploads from the Results form and returns there; gives what the Uploading form showed
    static String upload(String device, String login, String password) throws Exception {
        press("Upload result");
        Form f = form("Upload results");
        ((TextField) f.get(0)).setString(device);
        ((TextField) f.get(1)).setString(login);
        ((TextField) f.get(2)).setString(password);
        // The loop below polls for up to 500 × 20 ms = 10 s for either ending and returns whatever
        // was shown by then.
        press("Upload");
        Form uploading = form("Uploading");
        for (int i = 0; i < 500 && !text(uploading).contains("Finished.") && !text(uploading).contains("Sorry"); i++) {
            Thread.sleep(20);
        }
        press("Back");
        form("Results");
        return text(uploading);
    }

    @Test
    public void f_uploadSendsTheResultsToTheSite() throws Exception {
        int port;
        // Port 0 picks a free port, which is closed again so the stub can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The Java launcher runs the stub straight from its source file, relative to the working
        // directory.
        uploadServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadServer.java", "" + port)
                .inheritIO().start();
        // Retries for up to 300 × 50 ms = 15 s until the stub accepts connections.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        // The emulated MIDlet's HTTP runs in this JVM, so these properties send its request to the
        // stub as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);

        String answer = upload("Test phone", "tester", "secret");
        assertTrue(answer, answer.contains("Stored: Test phone, TorneLio " + midlet.results.totalScore));
        // The first stored result gives a count of 1.
        assertTrue(answer, answer.contains("Results held: 1") && answer.contains("Finished."));
    }

    @Test
    public void g_uploadErrors() throws Exception {
        // An empty login makes the stub answer without storing anything.
        String refused = upload("Test phone", "", "secret");
        assertTrue(refused, refused.contains("Login and password are required: nothing was stored."));

        uploadServer.destroy();
        // waitFor ensures the port is closed, so the next upload fails to connect.
        uploadServer.waitFor();
        String failed = upload("Test phone", "tester", "secret");
        assertTrue(failed, failed.contains("Sorry: uploading was not successful!"));
    }

    static int total(int s0, int s1, int s2, int s3, int s4) {
        int[] scores = {s0, s1, s2, s3, s4};
        // Copies the first testCount scores over the run's, and stopbenchmark recomputes
        // totalScore from them.
        System.arraycopy(scores, 0, midlet.results.scores, 0, midlet.results.testCount);
        midlet.stopbenchmark();
        return midlet.results.totalScore;
    }

    @Test
    public void h_theTotalIsTheGeometricMeanOfTheFiveScores() throws Exception {
        assertEquals(100, total(100, 100, 100, 100, 100));
        // 10 × 20 × 40 × 80 × 160 = 102,400,000 = 40⁵, so the mean is exactly 40.
        assertEquals(40, total(10, 20, 40, 80, 160));
        // A zero score makes the product, and so the total, zero.
        assertEquals(0, total(0, 5000, 5000, 5000, 5000));
        // Scores of 6208 and more are scaled down: the total stays near the true mean
        double mean = Math.pow(86366.0 * 91183 * 68273 * 109194 * 387822, 0.2);
        int scaled = total(86366, 91183, 68273, 109194, 387822);
        assertTrue(scaled + " for " + mean, Math.abs(scaled - mean) < mean * 0.05);
        assertTrue(text(midlet.mainForm).contains("TorneLio: " + scaled));
    }

    @Test
    public void i_startRunsANewBenchmark() throws Exception {
        press("Start");
        BenchmarkCanvas canvas = (BenchmarkCanvas) shown(BenchmarkCanvas.class, null, 5000);
        assertTrue(canvas.testing && !midlet.results.finished);
        // h left 86366 in scores[0], so 0 shows that Start cleared the scores.
        assertEquals(0, midlet.results.scores[0]);
    }

    @Test
    public void j_exitEndsTheMIDlet() throws Exception {
        press("Exit");
        // Waits up to 250 × 20 ms = 5 s for the emulator to drop the MIDlet.
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
        // A null canvasThread also ends the canvas loop, whose condition compares against it.
        assertTrue(midlet.canvasThread == null);
    }
}
