package com.velteno.liboffers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

import standin.OffersServerStandIn;

/** Runs the stand-in offers server for a test, and lets the main looper run while waiting. */
public class StandInServerRule extends ExternalResource {
    private final File[] dataFolders;
    public OffersServerStandIn server;

    /**
     * Names resolve under src/test/resources relative to the working directory; stubs/data is
     * always passed last.
     */
    public StandInServerRule(String... testDataFolders) {
        List<File> folders = new ArrayList<File>();
        for (String folder : testDataFolders) {
            folders.add(new File("src/test/resources", folder));
        }
        folders.add(new File("stubs/data"));
        dataFolders = folders.toArray(new File[0]);
    }

    @Override
    protected void before() throws Throwable {
        // Each test gets a new server, stopped after it.
        server = new OffersServerStandIn(dataFolders).start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Requests whose line contains the text. */
    public List<String> requests(String text) {
        List<String> found = new ArrayList<String>();
        for (String request : server.requests()) {
            if (request.contains(text)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The limit is ten seconds of real time. A condition already true returns without
        // stepping.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step();
        }
    }

    /** Sleeps 20 ms, then runs the main looper's clock on by as much. */
    private static void step() throws InterruptedException {
        // The real sleep lets the server and GL threads progress; advancing the looper by the same
        // 20 ms brings delayed posts due at about real pace.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper for the given time. */
    public static void runFor(long millis) throws Exception {
        // Each step takes at least 20 ms, so runFor(100) gives at most five steps.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }
}
