package com.tellenix.glservice.sig;

import com.tellenix.glservice.PublisherIdentityHelper;
import com.tellenix.glservice.WarningLogHelper;
import com.tellenix.glservice.asc.IdentityPayloadBuilder;
import com.tellenix.glservice.db.H2DatabaseProperties;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.Properties;

import org.h2.jdbc.JdbcConnection;
import org.h2.jdbcx.JdbcXAConnection;
import org.objectweb.asm.Type;

/**
 * Collects constructor and method signatures of selected classes and hands them to native code,
 * failing if the native check rejects them.
 */
public class Signatures {

    /**
     * Checks a class method return type.
     */
    private static boolean isReturnType(final Method m, final Class<?> obj) {
        return m.getReturnType().equals(obj);
    }

    /**
     * Checks if class method is static.
     */
    private static boolean isStatic(final Method m) {
        return Modifier.isStatic(m.getModifiers());
    }

    /**
     * Checks if class method is public.
     */
    private static boolean isPublic(final Method m) {
        return Modifier.isPublic(m.getModifiers());
    }

    /**
     * Checks if the method name starts with '$', as Jacoco-generated members do.
     */
    private static boolean isNotJacocoArtifact(final Method methodName) {
        return methodName.getName().charAt(0) == '$';
    }

    private static native boolean classes(final Class<?>[] classObjects, final ByteBuffer[] buffers);

    /**
     * Obfuscating strings collector.
     */
    private static class StringCollector {

        /**
         * Collected string buffers.
         */
        private final ByteBuffer[] buffers;

        /**
         * Maximum number of buffers.
         */
        private final int capacity;

        /**
         * Number of buffers collected so far.
         */
        private int count;

        private static final String[] constants;

        static {
            // Strings are stored XOR-masked in one packed literal; each segment after the first
            // is preceded by a character holding its length.
            final String[] decoded = new String[3];
            int index = 0;
            final String packed = "";
            final int packedLength = "".length();
            int segmentLength = '\u0005';
            int pos = -1;
            while (packedLength > 0) {
                pos++;
                final char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    final int key;
                    switch (i % 7) {
                        case 0:
                            key = 102;
                            break;
                        case 1:
                            key = 85;
                            break;
                        case 2:
                            key = 112;
                            break;
                        case 3:
                            key = 32;
                            break;
                        case 4:
                            key = 83;
                            break;
                        case 5:
                            key = 30;
                            break;
                        default:
                            key = 78;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (66 ^ key));
                }
                decoded[index++] = new String(chars).intern();
                if ((pos += segmentLength) < packedLength) {
                    segmentLength = packed.charAt(pos);
                } else {
                    break;
                }
            }
            constants = decoded;
        }

        public StringCollector(final int capa) {
            this.count = 0;
            this.capacity = capa;
            this.buffers = new ByteBuffer[capa];
            if (H2DatabaseProperties.isEnabled()) {
                Signatures.setKeyTable(new int[1]);
            }
        }

        /**
         * Copies the bytes into a new direct buffer and stores it.
         */
        private void add(final byte[] data) {
            if (count > capacity - 1) {
                throw new IllegalArgumentException(constants[2]);
            }
            final ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
            buffer.put(data);
            buffers[count++] = buffer;
        }

        private void addString(final String str) {
            try {
                add(str.getBytes(constants[0]));
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }

        public void addObfuscatedString(final String str) {
            add(XorKeyEncoder.encode(str));
        }

        /**
         * @return the collected buffers; fails unless every slot has been filled
         */
        public ByteBuffer[] strings() {
            if (count != capacity) {
                throw new IllegalArgumentException(constants[1]);
            }
            return buffers;
        }
    }

    /**
     * Sets the Key Table array.
     *
     * @param aKeyTable the new table
     */
    public static void setKeyTable(int aKeyTable[]) {
        Signatures.keyTable = aKeyTable;
    }

    /**
     * @return the Key Table array
     */
    public static int[] getKeyTable() {
        return keyTable;
    }

    private Signatures() {
    }

    public static void setSignatures() {
        final StringCollector collector = new StringCollector(15);
        final Class[] classObjects = new Class[]{
                JdbcConnection.class,
                JdbcXAConnection.class,
                PublisherIdentityHelper.class,
                IdentityPayloadBuilder.class,
                WarningLogHelper.class,
                XorKeyEncoder.class
        };
        collector.addObfuscatedString(messages[1]);

        for (Constructor ctor : JdbcConnection.class.getDeclaredConstructors()) {
            Class[] p = ctor.getParameterTypes();
            if (p.length == 2 &&
                    p[0].equals(String.class) && p[1].equals(Properties.class)) {
                collector.addObfuscatedString(Type.getConstructorDescriptor(ctor));
                break;
            }
        }

        final Constructor[] xaConstructors = JdbcXAConnection.class.getDeclaredConstructors();
        if (xaConstructors.length == 1) {
            collector.addObfuscatedString(Type.getConstructorDescriptor(xaConstructors[0]));
        }

        for (Method m : PublisherIdentityHelper.class.getDeclaredMethods()) {
            if (isPublic(m)
                    && isReturnType(m, ByteBuffer.class)
                    && !isNotJacocoArtifact(m)) {
                collector.addObfuscatedString(m.getName());
                collector.addObfuscatedString(Type.getMethodDescriptor(m));
            }
        }

        for (Method m : PublisherIdentityHelper.class.getDeclaredMethods()) {
            if (isPublic(m)
                    && isReturnType(m, String.class)
                    && !isNotJacocoArtifact(m)) {
                collector.addObfuscatedString(m.getName());
                collector.addObfuscatedString(Type.getMethodDescriptor(m));
            }
        }

        for (Method m : IdentityPayloadBuilder.class.getDeclaredMethods()) {
            if (isPublic(m)
                    && isReturnType(m, byte[].class)
                    && !isNotJacocoArtifact(m)) {
                collector.addObfuscatedString(m.getName());
                collector.addObfuscatedString(Type.getMethodDescriptor(m));
                break;
            }
        }

        for (Method m : WarningLogHelper.class.getDeclaredMethods()) {
            if (isPublic(m)
                    && isStatic(m)
                    && !isNotJacocoArtifact(m)) {
                collector.addObfuscatedString(m.getName());
                collector.addObfuscatedString(Type.getMethodDescriptor(m));
            }
        }

        for (Method m : XorKeyEncoder.class.getDeclaredMethods()) {
            if (isPublic(m)
                    && isReturnType(m, ByteBuffer.class)
                    && !isNotJacocoArtifact(m)
                    && m.getParameterTypes().length == 0) {
                collector.addString(m.getName());
                collector.addString(Type.getMethodDescriptor(m));
            }
        }

        for (Method m : PublisherIdentityHelper.class.getDeclaredMethods()) {
            if (isPublic(m)
                    && isReturnType(m, boolean.class)
                    && !isNotJacocoArtifact(m)) {
                collector.addObfuscatedString(m.getName());
                collector.addObfuscatedString(Type.getMethodDescriptor(m));
            }
        }

        final boolean valid = classes(classObjects, collector.strings());
        if (!valid) {
            throw new RuntimeException(messages[0]);
        }
    }

    private static int keyTable[] = null;

    private static final String messages[];

    static {
        // Strings are stored XOR-masked in one packed literal; each segment after the first
        // is preceded by a character holding its length.
        final String[] decoded = new String[2];
        int index = 0;
        final int[] keys = new int[3];
        final String packed = "";
        final int packedLength = "".length();
        int segmentLength = '"';
        setKeyTable(keys);
        int pos = -1;
        while (packedLength > 0) {
            pos++;
            final char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int key;
                switch (i % 7) {
                    case 0:
                        key = 96;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 71;
                        break;
                    case 3:
                        key = 78;
                        break;
                    case 4:
                        key = 91;
                        break;
                    case 5:
                        key = 85;
                        break;
                    default:
                        key = 13;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (45 ^ key));
            }
            decoded[index++] = new String(chars).intern();
            if ((pos += segmentLength) < packedLength) {
                segmentLength = packed.charAt(pos);
            } else {
                break;
            }
        }
        messages = decoded;
    }  // static

}  // class
