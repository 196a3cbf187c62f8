/*
 * Runs the user-interface test as a Form that rebuilds its contents as fast as the display allows.
 * Its first run, on its own thread, joins the canvas thread, records the start time and shows the
 * form. Each later run is queued with Display.callSerially, replaces the contents with four items,
 * adds one to scores[4] and queues itself again until about 10 seconds have passed. One more pass
 * shows a waiting message, and the pass after it marks the results finished and hands over to
 * stopbenchmark.
 */
package unnamed;

import TorneLio.TorneLio_2;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class ProgressForm extends Form implements Runnable {

    public Display display;
    public int step = 0;
    public TorneLio_2 benchmark;
    public Thread worker;
    public CustomItem fpsItem;
    public Gauge gauge;
    public ImageItem logoItem;
    public ChoiceGroup choiceGroup;
    public Image benchmarkImage, logoImage;
    public long elapsedMs;
    /**
     * Set once the canvas tests end; the back command uses it, and the first pass after the 10
     * seconds clears it so the waiting message is added only once.
     */
    public boolean workerDone = false;
    public long startTime;
    /**
     * Makes the join and setCurrent happen only on the first run; runs queued by callSerially skip
     * them.
     */
    public boolean shown = false;


    public ProgressForm(String title, TorneLio_2 bm, Thread wt) {
        super(title);
        display = bm.display;
        benchmark = bm;
        worker = wt;
        this.addCommand(bm.exitCommand);
        this.addCommand(bm.helpCommand);
        this.addCommand(bm.aboutCommand);
        this.setCommandListener(bm);

        try {
            benchmarkImage = Image.createImage("/TorneLio/JBenchmark.png");
            logoImage = Image.createImage("/TorneLio/JBlogo.png");
            // Instantiate the choice group with image elements
            Image[] images = {benchmarkImage, benchmarkImage, benchmarkImage};
            String[] strings = {"Option A", "Option B", "Option C"};
            choiceGroup = new ChoiceGroup("ChoiceGroup", ChoiceGroup.EXCLUSIVE, strings, images);
            choiceGroup.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            // Create the image item
            logoItem = new ImageItem("ImageItem", logoImage, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, "");

        } catch (Exception ex) {
        }

        // elapsedMs is still 0 at construction, so the gauge starts empty.
        gauge = new Gauge("Gauge", false, 100, (int) elapsedMs / 100);
        gauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);

        // Paints the update rate as rebuilds per second with one decimal; for 123 rebuilds in 4000
        // ms, 123000/4000 gives 30 and 1230000/4000 = 307 gives digit 7, so "Fps: 30.7". With
        // elapsedMs 0 the division throws, the exception is caught and only "Fps: " is drawn.
        fpsItem = new CustomItem("") {

            public TorneLio_2 benchmark;
            // Sized for a sample reading plus one pixel of margin.
            public int width = Font.getDefaultFont().stringWidth("Fps: 10.5") + 1;
            public int height = Font.getDefaultFont().getHeight() + 1;

            {
                benchmark = bm;
                setLayout(Item.LAYOUT_NEWLINE_AFTER);
            }

            public int getMinContentHeight() {
                return height;
            }

            public int getMinContentWidth() {
                return width;
            }

            public int getPrefContentHeight(int width) {
                return getMinContentHeight();
            }

            public int getPrefContentWidth(int height) {
                return getMinContentWidth();
            }

            public void paint(Graphics g, int w, int h) {

                g.setFont(Font.getDefaultFont());
                final StringBuffer fps_SB = new StringBuffer("Fps: ");
                try {
                    fps_SB.append(benchmark.results.scores[4] * 1000 / elapsedMs);
                    fps_SB.append(".");
                    fps_SB.append((benchmark.results.scores[4] * 1000 * 10 / elapsedMs) % 10);
 
                } catch (Exception ex) {
                }

                g.setColor(30, 114, 160);
                // The blue background is sized to the text actually drawn, offset by the 2-pixel
                // margin.
                g.fillRect(2, 2, Font.getDefaultFont().stringWidth(fps_SB.toString()) + 1,
                        Font.getDefaultFont().getHeight() + 1);
                g.setColor(255, 255, 255);
                g.drawString(fps_SB.toString(), 3, 3, Graphics.TOP | Graphics.LEFT);

            }
        };
    }

    public void run() {
        try {
            if (worker != null && !shown) {
                worker.join();
                workerDone = true;
                // The 10-second window starts after the canvas tests end, not when the form was
                // created.
                startTime = System.currentTimeMillis();
                display.setCurrent(this);
                shown = true;
            }
        } catch (InterruptedException e) {
        }
        // A restart has put a new form in this one's place: this one stops
        if (benchmark.progressForm != this) {
            return;
        }
        // Each pass replaces all contents, so the items below can be appended again without
        // belonging to two places.
        if (this.size() > 0) {
            this.deleteAll();
        }
        if (elapsedMs < 10000) {

            this.append(fpsItem);
            // Four items per pass, chosen by step % 5; step grows by 4 each pass, so successive
            // passes start at kinds 0, 4, 3, 2, 1 and so on.
            for (int i = 0; i < 4; i++) {
                switch (step % 5) {
                    case 0:
                        // choiceGroup, logoItem and logoImage stay null if image loading failed;
                        // appending null then throws, and the exception is caught so the pass
                        // continues.
                        try {
                            this.append(choiceGroup);
                        } catch (Exception ex) {
                        }
                        break;
                    case 1:
                        this.append("Simple text\n");
                        break;
                    case 2:
                        try {
                            this.append(logoItem);
                        } catch (Exception ex) {
                        }
                        break;
                    case 3:
                        // The gauge shows the percentage of the 10 seconds used; 4000 ms gives 40.
                        gauge.setValue((int) (elapsedMs * 100L / 10000l));
                        this.append(gauge);
                        break;
                    case 4:
                        try {
                            this.append(logoImage);
                        } catch (Exception e) {
                        }
                        break;

                }
                step++;
            }
            // Each completed rebuild counts as one unit of the user-interface score.
            benchmark.results.scores[4]++;

            elapsedMs = System.currentTimeMillis() - startTime;
            // After the first pass, run executes on the display's event thread, queued behind
            // pending repaints, which paces the rebuilds.
            display.callSerially(this);
        } else {
            if (workerDone == true) {
                Item item = new StringItem("", "Calculating final results, please wait...");
                item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
                this.append(item);
                workerDone = false;
                // One more pass is queued so the waiting message can be painted before the results
                // are computed.
                display.callSerially(this);
            } else {
                // finished is set before stopbenchmark, so the upload screen accepts these
                // results.
                benchmark.results.finished = true;
                benchmark.results.totalScore += benchmark.results.scores[4];
                benchmark.stopbenchmark();
                display.setCurrent(benchmark.mainForm);
            }
        }
    }
}
