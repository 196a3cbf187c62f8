/*
 * Drives the benchmark from its menus. The constructor builds the welcome form, records display
 * capabilities into the shared BenchmarkResults, and creates the canvas that runs the timed tests.
 * Starting a run launches the canvas on its own thread, plus a ProgressForm thread that joins it
 * and then runs the user-interface test. That form finally calls stopbenchmark, which folds the
 * five scores into one total and lists them with device properties. commandAction is the listener
 * for every form built here and for the progress form, so all screen changes pass through it.
 */
package TorneLio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BenchmarkCanvas;
import unnamed.BenchmarkResults;
import unnamed.ProgressForm;
import unnamed.UploadTask;

public class TorneLio_2 extends MIDlet implements CommandListener {


    public BenchmarkCanvas canvas;
    public ProgressForm progressForm;
    public Form mainForm;
    /**
     * Obtained during field initialisation, before the constructor body runs, so the constructor
     * can show the welcome form through it at once.
     */
    public Display display = Display.getDisplay(this);
    public Command exitCommand;
    /**
     * commandAction compares commands by identity, so each is created once and reused;
     * ProgressForm adds exitCommand, helpCommand and aboutCommand from these fields to itself.
     */
    public Command restartCommand, uploadCommand, uploadResultCommand, helpCommand, aboutCommand, backCommand, startCommand;
    public TextField deviceNameField, loginField, passwordField;
    public BenchmarkResults results;
    /**
     * canvasThread runs the canvas tests; progressThread runs the first ProgressForm.run, which
     * waits on canvasThread before the user-interface test starts.
     */
    public Thread canvasThread, progressThread;

    public TorneLio_2() {
        mainForm = new Form("Wellcome!");
        try {
            // If the logo resource cannot be loaded, the exception is ignored and the form shows
            // only the instruction text.
            mainForm.append(new ImageItem("", Image.createImage("/TorneLio/JBlogo.png"), Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, ""));
        } catch (Exception e1) {

        }
        Item item = new StringItem("", "\nChoose \"Start\" from menu to run the test.");
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);

        mainForm.append(item);
        display.setCurrent(mainForm);

        exitCommand = new Command("Exit", Command.EXIT, 1);
        restartCommand = new Command("Restart",Command.SCREEN,1);
        startCommand = new Command("Start", Command.SCREEN, 1);
        uploadCommand = new Command("Upload", Command.SCREEN, 1);
        uploadResultCommand = new Command("Upload result", Command.SCREEN, 1);
        helpCommand = new Command("Help", Command.SCREEN, 2);
        aboutCommand = new Command("About", Command.SCREEN, 2);
        backCommand = new Command("Back", Command.BACK, 1);
        mainForm.addCommand(startCommand);
        mainForm.addCommand(exitCommand);
        mainForm.addCommand(helpCommand);
        mainForm.addCommand(aboutCommand);
        mainForm.setCommandListener(this);
        results = new BenchmarkResults();
        // Created before the capability reads below, since isDoubleBuffered is asked of this
        // canvas.
        canvas = new BenchmarkCanvas(this);

        results.colorScreen = display.isColor();
        results.alphaLevels = display.numAlphaLevels();
        results.numColors = display.numColors();
        results.doubleBuffered = canvas.isDoubleBuffered();
        // Read from the application descriptor or manifest; when the attribute is absent it is
        // null and is later shown and uploaded as "null".
        results.version = getAppProperty("MIDlet-Version");
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Only clears references; the threads are not interrupted here before notifyDestroyed tells
     * the platform the MIDlet has ended.
     */
    public void exitMIDlet() {
         
        if (canvasThread != null) {
            canvasThread = null;
        }
        if (progressThread != null) {
            progressThread = null;
        }
        if (progressForm != null) {
            progressForm = null;
        }
        System.gc();
        destroyApp(true);
        notifyDestroyed();
    }
     

    /**
     * Zeroes every score and the canvas per-test flags, frame count and start time, so a restart
     * begins again at test 0.
     */
    public void startTest() {
        display.setCurrent(canvas);
        results.totalScore = 0;
        for (int i = 0; i < results.testCount; i++) {
            results.scores[i] = 0;
            canvas.testDone[i] = false;
        }
        results.finished = false;
        canvas.testStartTime = System.currentTimeMillis();
        canvas.currentTest = 0;
        canvas.frames = 0;

        // The old progress thread is interrupted and replaced; when it leaves join it finds it is
        // no longer benchmark.progressForm and returns, so only the newest form drives the
        // user-interface test.
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
        if (progressForm != null) {
            progressForm = null;
        }

        // A canvas thread still running from an earlier start is kept rather than doubled, and the
        // new ProgressForm joins that same thread.
        if (canvasThread == null || !canvasThread.isAlive()) {
            canvasThread = new Thread(canvas);
            canvasThread.start();
        }
        // The form takes canvasThread only after it has been set above, because its run joins that
        // thread first.
        progressForm = new ProgressForm("", this, canvasThread);
        progressThread = new Thread(progressForm);
        progressThread.start();
    }

    /**
     * Called by ProgressForm once all five tests are done; turns mainForm into the results screen.
     */
    public void stopbenchmark() {
        mainForm.deleteAll();         
        mainForm.setTitle("Results");
        int scaleSteps = 0;

        // Scale the scores down so that the product of all five fits in a long
        int [] sc = new int [results.testCount]; 
        for(int i=0;i<results.testCount;i++){
            sc[i]=results.scores[i];
            // 6208 is about the fifth root of Long.MAX_VALUE, so five factors each below it
            // multiply without overflow. Each division by 32 is counted in scaleSteps; for example
            // 100000 becomes 3125 after one step.
            while(sc[i]>=6208){
                sc[i]/=32;
                scaleSteps++;
            }
        }
        // Start of the search: the integer mean of the scaled scores, summing indices 0 to 4 to
        // match testCount of 5. It is capped at 6208 so that a candidate to the fifth power also
        // fits in a long.
        long aTop=(sc[0]+sc[1]+sc[2]+sc[3]+sc[4])/results.testCount;
        if(aTop>6208)
            aTop=6208;
        long step=aTop/2;
        long candidate=aTop-step;
        // Product of the scaled scores; a zero score makes it 0, which skips the search and sets
        // the total to 0.
        long product=1;
        
        for(int i=0;i<results.testCount;i++)
          product*=sc[i];

        // Geometric mean, searched downwards from the arithmetic mean
        if(product!=0)
            while(step>0){
                
                // The candidate moves down by step while its fifth power still covers the product,
                // otherwise step halves; when step reaches 0, aTop holds the last candidate that
                // passed. Example: scaled {3125,100,100,100,100} gives product 3.125e11 and a
                // start of 705, and the search ends at 200, since 200^5 is 3.2e11 but 199^5 is
                // about 3.12e11.
                if(candidate*candidate*candidate*candidate*candidate>=product){
                    aTop=candidate;
                } else{
                    step/=2;
                }
                candidate=aTop-step;
            }
        else
            aTop=0;

        // Dividing one score by 32 halves the fifth root
        for(int i=0;i<scaleSteps;i++)
          aTop*=2;

        // In the example, one scaling step doubles 200 to 400, close to the exact geometric mean
        // of about 398 for 100000 and four 100s. This assignment replaces the value ProgressForm
        // had added into totalScore.
        results.totalScore = (int) aTop;
        String s = "TorneLio: ";
        s = s + String.valueOf(results.totalScore);
        mainForm.append(s);
        mainForm.append("\n\nDetails:\n");
        for (int i = 0; i < results.testCount; i++) {
            // The details list the raw, unscaled scores, named from the parallel testNames array.
            s = " " + results.testNames[i] + ": " + String.valueOf(results.scores[i]) + "\n";
            mainForm.append(s);
        }

        // System stuff
        s = "";
        mainForm.append("\n\nJBenchmark version: ");
        mainForm.append(String.valueOf(results.version));
        mainForm.append("\nScreen (canvas) width: ");
        mainForm.append(String.valueOf(results.canvasWidth));
        mainForm.append("\nScreen (canvas) height: ");
        mainForm.append(String.valueOf(results.canvasHeight));
        mainForm.append("\nColor screen: ");
        mainForm.append(String.valueOf(results.colorScreen));
        mainForm.append("\nNumber of colors: ");
        mainForm.append(String.valueOf(results.numColors));
        mainForm.append("\nJPEG support: ");
        mainForm.append(String.valueOf(results.jpegSupported));
        mainForm.append("\nTransparency (Alpha level): ");
        mainForm.append(String.valueOf(results.alphaLevels));
        mainForm.append("\nDouble buffer: ");
        mainForm.append(String.valueOf(results.doubleBuffered));
        mainForm.append("\nTotal memory: ");
        // Memory figures are read now, after the tests, not while they ran.
        mainForm.append(String.valueOf(Runtime.getRuntime().totalMemory()));
        mainForm.append("\nFree memory: ");
        mainForm.append(String.valueOf(Runtime.getRuntime().freeMemory()));
        mainForm.append("\n\nMicroedition Configuration: ");
        // Concatenating with the empty s turns a null property into the text "null"; Form.append
        // rejects a null String.
        mainForm.append(s + System.getProperty("microedition.configuration"));
        mainForm.append("\nMicroedition Profiles: ");
        mainForm.append(s + System.getProperty("microedition.profiles"));
        mainForm.append("\nMicroedition Platform: ");
        mainForm.append(s + System.getProperty("microedition.platform"));
        mainForm.append("\nMicroedition Encoding: ");
        mainForm.append(s + System.getProperty("microedition.encoding"));
        mainForm.append("\nMicroedition Locale: ");
        mainForm.append(s + System.getProperty("microedition.locale"));

        // Back is removed if present, and uploading is offered from the results screen.
        mainForm.removeCommand(backCommand);
        mainForm.addCommand(uploadResultCommand);
        if (canvasThread != null) {
            canvasThread = null;
        }
        if (progressThread != null) {
            progressThread = null;
        }
        if (progressForm != null) {
            progressForm = null;
        }
        System.gc();
    }

    /**
     * Matches commands by identity against the fields, so the same command added to different
     * forms always takes the same branch.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            exitMIDlet();
        } else if (c == startCommand) {

            // Clearing garbages a bit here
            canvas.image = null;
            canvas.smallSprite = null;
            canvas.layerManager = null;
            canvas.cubeCorners = null;
            canvas.largeSprite = null;
            canvas.background = null;
            canvas.projectedCorners = null;
            canvas.fonts = null;
            System.gc();
            // The new run starts only after the previous run's images, sprites and fonts are no
            // longer referenced by the canvas and a collection has been requested.
            startTest();
        } else if (c == restartCommand) {

            // Clearing garbages a bit here
            canvas.image = null;
            canvas.smallSprite = null;
            canvas.layerManager = null;
            canvas.cubeCorners = null;
            canvas.largeSprite = null;
            canvas.background = null;
            canvas.projectedCorners = null;
            canvas.fonts = null;
            System.gc();

            startTest();
        } else if (c == helpCommand) {
            Form form = new Form("Help");
            form.append("TorneLio measures your Java enabled device's graphical performance...\n\n");
            form.append("1. Image manipulation: shows the speed transforming and drawing images on screen.\n");
            form.append("2. Sprites: shows the speed of drawing multi-layer sprites of a game.\n");
            form.append("3. Text: shows the text drawing speed of your device.\n");
            form.append("4. 3D transform: shows the speed of drawing and transforming 3D objects.\n");
            form.append("5. User interface: shows the speed of your device's Java user interface.\n");
            form.append("After you finished the test you can upload your results to www.phonebench.example so everybody can see, how fast your device is!");
            form.setCommandListener(this);
            // Back does not return to the screen Help was opened from; the back branch chooses the
            // screen from the test state.
            form.addCommand(backCommand);
            display.setCurrent(form);
        } else if (c == uploadResultCommand) {
            Form form = new Form("Upload results");
            form.setCommandListener(this);
            form.addCommand(backCommand);
            display.setCurrent(form);
            // Only finished results can be uploaded. The fields are prefilled with values stored
            // by an earlier upload attempt, which are null the first time.
            if (results != null & results.finished == true) {
                deviceNameField = new TextField("Device name", results.deviceName, 20, TextField.ANY);
                loginField = new TextField("Phonebench.example Login (required)", results.login, 20, TextField.ANY);
                passwordField = new TextField("Password (required)", results.password, 20, TextField.ANY);
                // ANY is 0, so this leaves plain text input with the PASSWORD modifier, which
                // masks what is typed.
                passwordField.setConstraints(TextField.PASSWORD);
                form.append(deviceNameField);
                form.append(loginField);
                form.append(passwordField);
                form.addCommand(uploadCommand);
            } else {
                form.addCommand(restartCommand);
                form.append("You don't have finished JBenchmark results.\nPress Back to continue the running JBenchmark, or press Restart to run a new test.");
                form.append("\n\nNote: restarting will lead to better result.");
                form.addCommand(backCommand);
            }
        } else if (c == backCommand) {
            // Back returns to the canvas while its tests run, and to the progress form while
            // workerDone is true, which is from the end of the canvas tests until the final pass
            // begins. Otherwise it returns to mainForm.
            if (canvas != null && canvas.testing == true) {
                display.setCurrent(canvas);
            } else if (progressForm != null && progressForm.workerDone == true) {
                display.setCurrent(progressForm);
            } else {
                display.setCurrent(mainForm);
            }
        } else if (c == uploadCommand) {
            // The typed values are kept in results, both for the upload and to prefill the fields
            // next time.
            results.deviceName = deviceNameField.getString();
            results.login = loginField.getString();
            results.password = passwordField.getString();
            Form form = new Form("Uploading");
            form.setCommandListener(this);
            form.addCommand(backCommand);
            display.setCurrent(form);

            if (results != null & results.finished == true) {
                // The upload runs on its own thread so the network wait does not block this
                // command callback; it appends its progress to the form just shown.
                new Thread(new UploadTask(results, form, "http://www.phonebench.example/jbupload2.jsp")).start();
            }
        } else if (c == aboutCommand) {
            Form form = new Form("About TorneLio");
            try {
                form.append(new ImageItem("", Image.createImage("/TorneLio/JBlogo.png"), Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER, ""));
            } catch (Exception e1) {
            }
            form.append("JBenchmark 2.0\n\n");
            form.append("Visit\nhttp:\\\\wap.phonebench.example\n(from your mobile phone)\n");
            form.append("or\nhttp:\\\\www.phonebench.example\n(from PC)\nfor more information.\n\n");
            form.append("Copyright 2004 Peter Sample.\nAll rights reserved.\n");
            form.setCommandListener(this);
            form.addCommand(backCommand);
            display.setCurrent(form);
        }
        // A collection is requested after every command, including plain screen changes.
        System.gc();
    }
}
