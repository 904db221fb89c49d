// Starts the three local servers (cloud host 8443, pool API 8444, push registration 8445) for the
// app; main for a manual run, start() for tests in one JVM.
package stubs.server;

import java.io.File;
import java.io.IOException;

public final class LocalServers {
    private LocalServers() {
    }

    /** Starts all three once, the cloud host serving <stubs.dir>/cloud. */
    public static void start() throws IOException {
        start(CloudHost.defaultRoot());
    }

    /** Starts all three once; a later call only points the cloud host at cloudRoot. */
    public static synchronized void start(File cloudRoot) throws IOException {
        CloudHost.start(cloudRoot);
        PoolServer.start();
        PushServer.start();
    }

    /** Arguments: [cloud data folder]; the keystore comes from -Dstubs.keystore. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? new File(args[0]) : CloudHost.defaultRoot());
        System.out.println("cloud host https://127.0.0.1:" + CloudHost.PORT + "/ serving " + CloudHost.root());
        System.out.println("pool API https://127.0.0.1:" + PoolServer.PORT);
        System.out.println("push registration https://127.0.0.1:" + PushServer.PORT + "/push");
        Thread.currentThread().join();
    }
}
