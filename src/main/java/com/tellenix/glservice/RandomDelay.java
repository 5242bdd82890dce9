package com.tellenix.glservice;

public class RandomDelay {

    /**
     * Sleep between start and end milliseconds.
     *
     * @param start minimum delay in milliseconds
     * @param end maximum delay in milliseconds
     */
    public static void sleepRandom(int start, int end) {
        try {
            long d = start + (long) (Math.random() * (end - start));
            Thread.sleep(d);
        } catch (Exception e) { }
    }
}
