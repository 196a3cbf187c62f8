/*
 * Draws the graphics part of the benchmark and times it. run(), on the thread held in
 * benchmark.canvasThread, records the canvas size with and without full-screen mode and probes
 * JPEG decoding. It then repaints in a loop, and each paint draws the scene of currentTest and
 * adds one to frames. Once 10 s have passed since testStartTime, run stores frames as that test's
 * score and moves on. The image, fonts, layers and cube arrays are built on first use in paint and
 * kept for later frames and tests.
 */
package unnamed;

import TorneLio.TorneLio_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class BenchmarkCanvas extends Canvas implements Runnable {

    public TorneLio_2 benchmark;
    /**
     * One flag per test, sized by results.testCount, set as that test's 10 s window closes.
     */
    public boolean[] testDone;
    /**
     * Start of the current test's window in milliseconds; run compares the clock against it.
     */
    public long testStartTime;
    /**
     * Index into results.scores and the case chosen in paint.
     */
    public int currentTest;
    /**
     * Frames painted in the current test, also used as the animation phase; reset to 0 for each
     * test.
     */
    public int frames;
    public boolean testing = false;
    // What the tests draw with, made when null
    public Image image;
    public Sprite smallSprite, largeSprite;
    public TiledLayer background;
    public LayerManager layerManager;
    public int[] cubeCorners, projectedCorners;
    public Font[] fonts;

    /**
     * Commands pressed on the canvas reach the MIDlet's commandAction through the listener set
     * here.
     */
    public BenchmarkCanvas(TorneLio_2 bm) {
        benchmark = bm;
        testDone = new boolean[bm.results.testCount];
        this.addCommand(bm.exitCommand);
        this.addCommand(bm.helpCommand);
        this.addCommand(bm.aboutCommand);
        this.setCommandListener(bm);
    }

    public void run() {
        BenchmarkResults results = benchmark.results;
        testing = true;
        results.canvasWidth = getWidth();
        results.canvasHeight = getHeight();
        // Toggling full-screen mode reads both sizes, and the canvas is then left in normal mode.
        setFullScreenMode(true);
        results.fullCanvasWidth = getWidth();
        results.fullCanvasHeight = getHeight();
        setFullScreenMode(false);
        try {
            // The decoded image is discarded; only whether decoding throws is recorded.
            Image.createImage("/TorneLio/JBenchmark.jpg");
            results.jpegSupported = true;
        } catch (Exception ex) {
            results.jpegSupported = false;
        }

        // The canvas tests, each drawing frames for 10 s; the last one, User interface, is ProgressForm's
        while (Thread.currentThread() == benchmark.canvasThread && currentTest < results.testCount - 1) {
            repaint();
            // serviceRepaints blocks until paint has run, so one pass draws one frame.
            serviceRepaints();
            if (System.currentTimeMillis() - testStartTime >= 10000) {
                results.scores[currentTest] = frames;
                testDone[currentTest] = true;
                frames = 0;
                testStartTime = System.currentTimeMillis();
                currentTest++;
            }
        }
        testing = false;
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        try {
            if (image == null) {
                image = Image.createImage("/TorneLio/JBlogo.png");
            }
            switch (currentTest) {
                case 0:
                    // Image manipulation: regions of the image drawn with each Sprite transform
                    for (int i = 0; i < 8; i++) {
                        // Transforms 0 to 7 are the Sprite transform values; the region width
                        // cycles through 16 to 63, e.g. frames 50 gives 18.
                        g.drawRegion(image, 0, 0, 16 + frames % 48, 32, i, (frames + i * 16) % w, i * h / 8, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 1:
                    // Text: strings in several fonts, styles and colours
                    if (fonts == null) {
                        int[] faces = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
                        int[] styles = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC | Font.STYLE_UNDERLINED};
                        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
                        fonts = new Font[9];
                        for (int i = 0; i < 9; i++) {
                            // Example i = 4: monospace face, bold style, size index (4 + 1) % 3 =
                            // 2, large.
                            fonts[i] = Font.getFont(faces[i / 3], styles[i % 3], sizes[(i + i / 3) % 3]);
                        }
                    }
                    // y moves down by the height of the font just used, so lines do not overlap.
                    for (int i = 0, y = 0; i < fonts.length; y += fonts[i].getHeight(), i++) {
                        g.setFont(fonts[i]);
                        // ORing 0x404040 keeps each channel at least 0x40 on the black background;
                        // frames 0 and i 1 give 0x7070F0.
                        g.setColor((frames * 8 + i * 0x3070B0) & 0xFFFFFF | 0x404040);
                        g.drawString("TorneLio " + frames, (frames + i * 5) % w, y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 2:
                    // Sprites: a game's scene of a tiled background and two animated sprites
                    if (layerManager == null) {
                        // One extra column and row covers the screen edge, e.g. w 176 gives 12
                        // columns.
                        background = new TiledLayer(w / 16 + 1, h / 16 + 1, image, 16, 16);
                        for (int i = 0; i < background.getColumns() * background.getRows(); i++) {
                            // Tile numbers cycle through 1 to 16, since 0 leaves a cell empty.
                            background.setCell(i % background.getColumns(), i / background.getColumns(), i % 16 + 1);
                        }
                        smallSprite = new Sprite(image, 16, 16);
                        largeSprite = new Sprite(image, 32, 32);
                        layerManager = new LayerManager();
                        // LayerManager draws the first-appended layer on top, so both sprites
                        // cover the background.
                        layerManager.append(smallSprite);
                        layerManager.append(largeSprite);
                        layerManager.append(background);
                    }
                    smallSprite.nextFrame();
                    smallSprite.setPosition(frames % w, frames % h);
                    largeSprite.nextFrame();
                    largeSprite.setPosition(w - frames % w, frames * 2 % h);
                    layerManager.paint(g, 0, 0);
                    break;
                case 3:
                    // 3D transform: a cube's corners rotated, projected and joined by its edges
                    if (cubeCorners == null) {
                        cubeCorners = new int[24];
                        projectedCorners = new int[16];
                        for (int i = 0; i < 24; i++) {
                            // Corner i / 3 takes ±1 on axis i % 3 from that bit of its index; i 7
                            // is corner 2, axis y, bit set, so +1.
                            cubeCorners[i] = ((i / 3) >> (i % 3) & 1) * 2 - 1;
                        }
                    }
                    // The angle grows by 1/20 rad per frame, so one turn takes about 126 frames.
                    double sin = Math.sin(frames / 20.0), cos = Math.cos(frames / 20.0);
                    for (int i = 0; i < 8; i++) {
                        double x = cubeCorners[i * 3] * cos - cubeCorners[i * 3 + 2] * sin;
                        double z = cubeCorners[i * 3] * sin + cubeCorners[i * 3 + 2] * cos;
                        // The rotation is about the y axis, then about the x axis by the same
                        // angle; the line below gives the depth.
                        double y = cubeCorners[i * 3 + 1] * cos - z * sin;
                        // Rotated coordinates stay within ±√3, so depth + 4 stays above 2.2.
                        // Corner (1,1,1) at frames 0 has depth 5, and with a 176-pixel side the
                        // scale is 35.2.
                        double scale = Math.min(w, h) / (cubeCorners[i * 3 + 1] * sin + z * cos + 4);
                        projectedCorners[i * 2] = w / 2 + (int) (x * scale);
                        projectedCorners[i * 2 + 1] = h / 2 + (int) (y * scale);
                    }
                    g.setColor(255, 255, 255);
                    for (int i = 0; i < 8; i++) {
                        for (int j = 1; j < 8; j <<= 1) {
                            // Joining i to i | j for each clear bit draws each of the 12 edges
                            // once.
                            if ((i & j) == 0) {
                                g.drawLine(projectedCorners[i * 2], projectedCorners[i * 2 + 1], projectedCorners[(i | j) * 2], projectedCorners[(i | j) * 2 + 1]);
                            }
                        }
                    }
                    break;
                default:
                    // Indexes past the canvas tests draw only black and add no frame.
                    return;
            }
            // A frame whose drawing throws skips this line and is not counted.
            frames++;
        } catch (Exception ex) {
        }
    }
}
