package com.tellenix.glservice.jconfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Deque;

class ConnectionInvocationHandler implements InvocationHandler {
    private static final String[] strings = new String[9];

    static {
        final int count = unpack("", '\r', 90, 0);
        unpack("", '\u0005', 97, count);
    }

    private final Connection target;
    final TracingDataSource owner;

    public ConnectionInvocationHandler(final TracingDataSource ds, final Connection connection) {
        this.owner = ds;
        target = connection;
    }

    /**
     * Decodes length-prefixed segments of the packed text into the string table, starting at the given index.
     */
    private static int unpack(final String packed, final char firstLength, final int key, int index) {
        if (packed.isEmpty()) {
            return index;
        }
        int offset = 0;
        int length = firstLength;
        while (true) {
            final char[] chars = packed.substring(offset, offset + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            strings[index++] = new String(chars).intern();
            offset += length;
            if (offset >= packed.length()) {
                return index;
            }
            length = packed.charAt(offset);
            offset++;
        }
    }

    private static int mask(final int position) {
        switch (position) {
            case 0:
                return 87;
            case 1:
                return 122;
            case 2:
                return 21;
            case 3:
                return 63;
            case 4:
                return 96;
            case 5:
                return 100;
            default:
                return 13;
        }
    }

    private String describeSession() {
        return TracingDataSource.describeConnection(this, target) + strings[5] + Thread.currentThread().getId();
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String name = method.getName();
        if (name.equals(strings[0])) {
            final boolean autoCommit = (boolean) args[0];
            if (!autoCommit) {
                TracingDataSource.getLogger().debug(strings[1] + describeSession());
            }
        } else if (name.equals(strings[6])) {
            TracingDataSource.getLogger().debug(strings[2] + describeSession());
        } else if (name.equals(strings[8])) {
            TracingDataSource.getLogger().debug(strings[4] + describeSession());
        }
        final Object result;
        try {
            result = method.invoke(target, args);
        } catch (final InvocationTargetException e) {
            throw e.getTargetException();
        }
        if (strings[7].equals(method.getName())) {
            final long x = Thread.currentThread().getId();
            final Deque callStack = (Deque) TracingDataSource.getTraces().get(x);
            callStack.pop();
            TracingDataSource.getLogger().debug(strings[3], describeSession(),
                ((Deque) TracingDataSource.getTraces().get(x)).size(),
                TracingDataSource.getPoolMXBean(owner).getActiveConnections(), TracingDataSource.getPoolMXBean(owner).getIdleConnections(),
                TracingDataSource.getPoolMXBean(owner).getThreadsAwaitingConnection());
        }
        return result;
    }
}
