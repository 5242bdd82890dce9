/*
 * Keeps a per-thread on/off flag in a static ThreadLocal, where "on" means a non-null value is
 * stored. The holder is a named ThreadLocal when the name built in the static block is non-empty,
 * else a plain one.
 */
package com.tellenix.glservice.db;

import org.springframework.core.NamedThreadLocal;

/**
 * ThreadLocal flag that can be set for the current thread
 */
public class ThreadFlag {
    private static final ThreadLocal<Boolean> flag;
    static {
        String k = "";
        int index = 0;
        int seed = 112;
        char[] chars = k.toCharArray();
        // decode the thread local name in place
        if (chars.length > 0) do {
            // Each character is XORed with the seed combined with one of seven constants, chosen
            // by its position modulo 7.
            switch (index % 7) {
                case 0:
                    chars[index] = (char) (chars[index] ^ (seed ^ 96));
                    break;
                case 1:
                    chars[index] = (char) (chars[index] ^ (seed ^ 114));
                    break;
                case 2:
                    chars[index] = (char) (chars[index] ^ (seed ^ 54));
                    break;
                case 3:
                    chars[index] = (char) (chars[index] ^ (seed ^ 78));
                    break;
                case 4:
                    chars[index] = (char) (chars[index] ^ (seed ^ 115));
                    break;
                case 5:
                    chars[index] = (char) (chars[index] ^ (seed ^ 43));
                    break;
                default:
                    chars[index] = (char) (chars[index] ^ (seed ^ 90));
                    break;
            }
            index++;
        } while (index < chars.length);
        var v = new String(chars).intern();
        flag = v.isEmpty() ? new ThreadLocal<>() : new NamedThreadLocal<>(v);
    }

    /**
     * @return true if the ThreadFlag is set in the current thread
     */
    public static boolean isActive() {
        return flag.get() != null;
    }

    public static void setActive(boolean b) {
        // false stores null, not Boolean.FALSE, so isActive then reports false.
        flag.set(b ? Boolean.TRUE : null);
    }

    /**
     * Reset the flag
     */
    public static void reset() {
        setActive(false);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Removes only the value held by the thread running finalize.
        flag.remove();
    }
}
