/*
 * Sends one run's results to a server as request headers on an HTTP GET and reports progress by
 * appending text to a form. The run method just calls upload, so the work happens on whichever
 * thread starts this task. All headers are set before the response code is requested, because that
 * call sends the request. A successful reply body is shown only when the server states its length.
 * Any IOException yields a failure message, and the stream and connection are closed in finally.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;

public class UploadTask implements Runnable {

    private BenchmarkResults results;
    private Form form;
    private String url;

    public UploadTask(BenchmarkResults results, Form form, String url) {
        this.form = form;
        this.results = results;
        this.url = url;
    }

    public void upload() {
        HttpConnection connection = null;
        InputStream inputStream = null;
        int responseLength;
        String responseStr = "";
        byte[] responseBuffer;
        // Concatenating system properties with this empty string turns a missing property into the
        // text "null".
        String s = new String("");

        // Send data
        form.append("Establishing connection with www.phonebench.example...\n");
        try {
            // Connector.open returns a generic Connection; the cast works for http URLs.
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("X_JB_JBENCHMARK", String.valueOf(results.totalScore));
            for (int i = 0; i < results.testCount; i++) {
                // Uses the parallel headerNames array, so each test score goes out under its own
                // header.
                connection.setRequestProperty(results.headerNames[i], String.valueOf(results.scores[i]));
            }
            connection.setRequestProperty("X_JB_MICROEDITION_CONFIGURATION", s + System.getProperty("microedition.configuration"));
            connection.setRequestProperty("X_JB_MICROEDITION_PROFILES", s + System.getProperty("microedition.profiles"));
            connection.setRequestProperty("X_JB_MICROEDITION_PLATFORM", s + System.getProperty("microedition.platform"));
            connection.setRequestProperty("X_JB_MICROEDITION_ENCODING", s + System.getProperty("microedition.encoding"));
            connection.setRequestProperty("X_JB_MICROEDITION_LOCALE", s + System.getProperty("microedition.locale"));
            connection.setRequestProperty("X_JB_DEVICE", results.deviceName);
            connection.setRequestProperty("X_JB_FULLCANVAS_WIDTH", String.valueOf(results.fullCanvasWidth));
            connection.setRequestProperty("X_JB_FULLCANVAS_HEIGHT", String.valueOf(results.fullCanvasHeight));
            connection.setRequestProperty("X_JB_CANVAS_WIDTH", String.valueOf(results.canvasWidth));
            connection.setRequestProperty("X_JB_CANVAS_HEIGHT", String.valueOf(results.canvasHeight));
            connection.setRequestProperty("X_JB_ISCOLOR", String.valueOf(results.colorScreen));
            connection.setRequestProperty("X_JB_ISDOUBLEBUFFERED", String.valueOf(results.doubleBuffered));
            connection.setRequestProperty("X_JB_NUMBEROFCOLORS", String.valueOf(results.numColors));
            connection.setRequestProperty("X_JB_NUMBEROFTESTS", String.valueOf(results.testCount));
            connection.setRequestProperty("X_JB_VERSION", String.valueOf(results.version));
            connection.setRequestProperty("X_JB_ISJPEG", String.valueOf(results.jpegSupported));
            connection.setRequestProperty("X_JB_ALPHALEVELS", String.valueOf(results.alphaLevels));
            // Memory values are read at upload time, not during the tests.
            connection.setRequestProperty("X_JB_TOTAL_MEMORY", String.valueOf(Runtime.getRuntime().totalMemory()));
            connection.setRequestProperty("X_JB_FREE_MEMORY", String.valueOf(Runtime.getRuntime().freeMemory()));
            connection.setRequestProperty("X_JB_LOGIN", results.login);
            connection.setRequestProperty("X_JB_PASSWORD", results.password);

            // Requesting the response code sends the request; headers cannot be set after this, so
            // every setRequestProperty call must come first.
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                // Receiving the server's answer
                form.append("Connected, sending data...\n");
                inputStream = connection.openInputStream();
                // getLength returns -1 when the server gives no length; the body is then not read
                // and an empty string is appended.
                responseLength = (int) connection.getLength();
                if (responseLength > 0) {
                    responseBuffer = new byte[responseLength];
                    // readFully blocks until the whole length arrives, and throws EOFException, an
                    // IOException, if the stream ends early.
                    new DataInputStream(inputStream).readFully(responseBuffer);
                    // Decoded with the platform default encoding.
                    responseStr = new String(responseBuffer);
                }
                form.append(responseStr);
                form.append("Closing connection...\n");
                form.append("Finished.\n");
            } else {
                form.append("Sorry: uploading was not successful!\n");
            }
        } catch (IOException ex) {
            form.append("Sorry: uploading was not successful!\n");
            ex.printStackTrace();
        } finally {
            // The stream is closed before the connection, and errors while closing are ignored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    public void run() {
        upload();
    }
}
