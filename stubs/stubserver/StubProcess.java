/*
 * Starts the stub server (StubServer) as its own process on this machine for a test or the start,
 * unless one already answers on its port. Its own process keeps kxml2's org.xmlpull apart from android-all's.
 */
package stubserver;

import java.io.File;
import java.net.Socket;

public class StubProcess {

    public static synchronized void ensure() throws Exception {
        if (answers()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), StubServer.class.getName(),
                String.valueOf(StubServer.PORT), "target/stub-data").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket("localhost", StubServer.PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
