package unnamed;

import TorneLio.TorneLio_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class e extends Canvas implements Runnable {

    public TorneLio_2 benchmark;
    // One "done" flag per test
    public boolean[] a_4;
    // The running test's start time, its index and the frames it drew
    public long b;
    public int c;
    public int a;
    public boolean a_2 = false;
    // What the tests draw with, made when null
    public Image b_2;
    public Sprite a_8, a_9;
    public TiledLayer a_10;
    public LayerManager a_11;
    public int[] a_12, b_3;
    public Font[] c_2;

    public e(TorneLio_2 bm) {
        benchmark = bm;
        a_4 = new boolean[bm.results.testCount];
        this.addCommand(bm.exitCommand);
        this.addCommand(bm.helpCommand);
        this.addCommand(bm.aboutCommand);
        this.setCommandListener(bm);
    }

    public void run() {
        BenchmarkResults results = benchmark.results;
        a_2 = true;
        results.canvasWidth = getWidth();
        results.canvasHeight = getHeight();
        setFullScreenMode(true);
        results.fullCanvasWidth = getWidth();
        results.fullCanvasHeight = getHeight();
        setFullScreenMode(false);
        try {
            Image.createImage("/TorneLio/JBenchmark.jpg");
            results.jpegSupported = true;
        } catch (Exception ex) {
            results.jpegSupported = false;
        }

        // The canvas tests, each drawing frames for 10 s; the last one, User interface, is ProgressForm's
        while (Thread.currentThread() == benchmark.canvasThread && c < results.testCount - 1) {
            repaint();
            serviceRepaints();
            if (System.currentTimeMillis() - b >= 10000) {
                results.scores[c] = a;
                a_4[c] = true;
                a = 0;
                b = System.currentTimeMillis();
                c++;
            }
        }
        a_2 = false;
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        try {
            if (b_2 == null) {
                b_2 = Image.createImage("/TorneLio/JBlogo.png");
            }
            switch (c) {
                case 0:
                    // Image manipulation: regions of the image drawn with each Sprite transform
                    for (int i = 0; i < 8; i++) {
                        g.drawRegion(b_2, 0, 0, 16 + a % 48, 32, i, (a + i * 16) % w, i * h / 8, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 1:
                    // Text: strings in several fonts, styles and colours
                    if (c_2 == null) {
                        int[] faces = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
                        int[] styles = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC | Font.STYLE_UNDERLINED};
                        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
                        c_2 = new Font[9];
                        for (int i = 0; i < 9; i++) {
                            c_2[i] = Font.getFont(faces[i / 3], styles[i % 3], sizes[(i + i / 3) % 3]);
                        }
                    }
                    for (int i = 0, y = 0; i < c_2.length; y += c_2[i].getHeight(), i++) {
                        g.setFont(c_2[i]);
                        g.setColor((a * 8 + i * 0x3070B0) & 0xFFFFFF | 0x404040);
                        g.drawString("TorneLio " + a, (a + i * 5) % w, y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 2:
                    // Sprites: a game's scene of a tiled background and two animated sprites
                    if (a_11 == null) {
                        a_10 = new TiledLayer(w / 16 + 1, h / 16 + 1, b_2, 16, 16);
                        for (int i = 0; i < a_10.getColumns() * a_10.getRows(); i++) {
                            a_10.setCell(i % a_10.getColumns(), i / a_10.getColumns(), i % 16 + 1);
                        }
                        a_8 = new Sprite(b_2, 16, 16);
                        a_9 = new Sprite(b_2, 32, 32);
                        a_11 = new LayerManager();
                        a_11.append(a_8);
                        a_11.append(a_9);
                        a_11.append(a_10);
                    }
                    a_8.nextFrame();
                    a_8.setPosition(a % w, a % h);
                    a_9.nextFrame();
                    a_9.setPosition(w - a % w, a * 2 % h);
                    a_11.paint(g, 0, 0);
                    break;
                case 3:
                    // 3D transform: a cube's corners rotated, projected and joined by its edges
                    if (a_12 == null) {
                        a_12 = new int[24];
                        b_3 = new int[16];
                        for (int i = 0; i < 24; i++) {
                            a_12[i] = ((i / 3) >> (i % 3) & 1) * 2 - 1;
                        }
                    }
                    double sin = Math.sin(a / 20.0), cos = Math.cos(a / 20.0);
                    for (int i = 0; i < 8; i++) {
                        double x = a_12[i * 3] * cos - a_12[i * 3 + 2] * sin;
                        double z = a_12[i * 3] * sin + a_12[i * 3 + 2] * cos;
                        double y = a_12[i * 3 + 1] * cos - z * sin;
                        double scale = Math.min(w, h) / (a_12[i * 3 + 1] * sin + z * cos + 4);
                        b_3[i * 2] = w / 2 + (int) (x * scale);
                        b_3[i * 2 + 1] = h / 2 + (int) (y * scale);
                    }
                    g.setColor(255, 255, 255);
                    for (int i = 0; i < 8; i++) {
                        for (int j = 1; j < 8; j <<= 1) {
                            if ((i & j) == 0) {
                                g.drawLine(b_3[i * 2], b_3[i * 2 + 1], b_3[(i | j) * 2], b_3[(i | j) * 2 + 1]);
                            }
                        }
                    }
                    break;
                default:
                    return;
            }
            a++;
        } catch (Exception ex) {
        }
    }
}
