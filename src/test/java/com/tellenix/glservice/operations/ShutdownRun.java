package com.tellenix.glservice.operations;

import com.tellenix.glservice.main.Main;

/**
 * Run in a child JVM by {@link OperationsTest}: starts the server as Main does, then stops it through
 * the shutdown that the shutdown handlers (the shutdownRequest bean, the shutdown command) call.
 */
public final class ShutdownRun {

    private ShutdownRun() {
    }

    public static void main(String[] args) throws Exception {
        Main.main(args);
        ShutdownUtils.shutdown();
    }
}
