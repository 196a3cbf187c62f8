/*
 * Holds one run's data for the benchmark's classes: display capabilities, the five per-test
 * scores, the total and the upload fields. scores, testNames and headerNames are parallel arrays
 * indexed by test.
 */
package unnamed;

public class BenchmarkResults {
    public int canvasWidth;
    public int canvasHeight;
    // Full screen canvas
    public int fullCanvasWidth;
    public int fullCanvasHeight;
    public int alphaLevels;
    public boolean colorScreen;
    public boolean finished;
    public boolean jpegSupported;
    public int numColors;
    public boolean doubleBuffered;
    public int totalScore;
    public String deviceName, login, password;
    /**
     * Sizes scores; the MIDlet's mean sums exactly five entries.
     */
    final public int testCount = 5;
    public int[] scores = new int[testCount];
    public String[] testNames = {"Image manipulation", "Text", "Sprites", "3D Transform", "User interface"};
    public String[] headerNames = {"X_JB_IMAGE", "X_JB_TEXT", "X_JB_SPRITE", "X_JB_3D", "X_JB_UI"};
    public String version;

    public BenchmarkResults() {
    }

 
}
