/*
 * Compiles MVEL expressions against one shared parser configuration and caches the results by
 * attachment sequence number. The configuration imports the @Mvel methods of MvelLogFunctions and
 * the CheckoutResult class. Each compile builds a fresh context that declares typed inputs for
 * selectors, a feature, a result and a map. getOrCompile checks the cache first and falls back to
 * compileLenient. The two compile methods are synchronized because they write the shared compiled
 * and parserContext fields.
 */
package com.tellenix.glservice.checkout;

import com.tellenix.glservice.exceptions.KeyedFlxException;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.ExceptionUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mvel2.MVEL;
import org.mvel2.ParserConfiguration;
import org.mvel2.ParserContext;

public final class MvelExpressions {

    private static final FormatLogger logger;
    private static ParserConfiguration parserConfig;
    private static ParserContext parserContext;
    /**
     * Holds the most recent compile result; the compile methods return it, so it must not be read
     * outside their lock.
     */
    private static Serializable compiled;
    /**
     * A later compile with the same sequence number replaces the earlier entry.
     */
    private static Map<String, Serializable> cache;
    /**
     * Indexed 0 to 9 for log formats, exception keys and the import and input names used below.
     */
    private static final String[] strings;

    static {
        // Decodes the string table from two length-prefixed packed strings
        String[] tmpStrings = new String[10];
        // Reads length-prefixed segments, XORs each character with the key and one of seven
        // constants by position mod 7, then switches once to the second source, key and initial
        // length.
        int idx = 0;
        String s = "";
        int length = "".length();
        int ch = '%';
        int key = 92;
        boolean secondTable = false;
        int i = -1;
        while (true) {
            if (s.isEmpty()) { java.util.Arrays.fill(tmpStrings, ""); break; }
            i++;
            char chArray[] = s.substring(i, i + ch).toCharArray();
            int ii;
            for (int j = 0; j < chArray.length; j++)
                chArray[j] = (char) (chArray[j]
                        ^ (key
                        ^ ((ii = j % 7) == 0 ? 15
                                : ii == 1 ? 77
                                        : ii == 2 ? 69
                                                : ii == 3 ? 53
                                                        : ii == 4 ? 9
                                                                : ii == 5 ? 4
                                                                        : 18)));
            tmpStrings[idx++] = new String(chArray).intern();
            if ((i += ch) < length) {
                ch = s.charAt(i);
                continue;
            }
            if (secondTable) {
                break;
            }
            s = "";
            length = "".length();
            ch = '\b';
            i = -1;
            key = 18;
            secondTable = true;
        }

        strings = tmpStrings;
        // strings must be assigned before createConfiguration runs, because it reads strings[8].
        logger = FormatLogger.getLogger(MvelExpressions.class);
        MvelExpressions.parserConfig = MvelExpressions.createConfiguration();
        MvelExpressions.cache = new ConcurrentHashMap<>();
    }

    private static void registerMvelMethods(final Class<?> clazz,
            ParserConfiguration parserConfig) {
        Method[] arrm = clazz.getDeclaredMethods();
        int n = arrm.length;
        int n2 = 0;
        while (n > n2) {
            Method method = arrm[n2];
            if (Modifier.isPublic(method.getModifiers())) {
                Mvel mvelAnn = method.getAnnotation(Mvel.class);
                if (null != mvelAnn) {
                    parserConfig.addImport(mvelAnn.value(), method);
                }
            }
            ++n2;
        }
    }

    private static ParserConfiguration createConfiguration() {
        ParserConfiguration parserConfig = new ParserConfiguration();
        MvelExpressions.registerMvelMethods(MvelLogFunctions.class,
                parserConfig);
        parserConfig.addImport(strings[8],
                (Class<?>) CheckoutResult.class);
        return parserConfig;
    }

    /**
     * Declaring typed inputs lets expressions that reference these names compile under this
     * context.
     */
    private static ParserContext createContext(ParserConfiguration parserConfig) {
        ParserContext parserContext = new ParserContext(parserConfig);
        parserContext.addInput(strings[2],
                CheckoutSelectorUtil.class);
        parserContext
                .addInput(
                        strings[3],
                        CheckoutGlsFeature.class);
        parserContext.addInput(strings[5],
                CheckoutResult.class);
        parserContext
                .addInput(strings[6],
                        Map.class);
        return parserContext;
    }

    /**
     * Builds a new context on every call and stores it in the shared field, which is why callers
     * hold the class lock.
     */
    public static ParserContext initContext() {
        MvelExpressions.parserContext = MvelExpressions
                .createContext(parserConfig);
        return parserContext;
    }

    /**
     * A RuntimeException from compiling is logged and rethrown as a KeyedFlxException carrying the
     * full exception text; the cache is left unchanged on failure.
     */
    public static synchronized Serializable compileStrict(String mvelStringExpression,
            String attachmentSequenceNumber) throws Exception {
        try {
            MvelExpressions.compiled =
                    MVEL.compileExpression(mvelStringExpression,
                            MvelExpressions.initContext());
            MvelExpressions.cache.put(attachmentSequenceNumber,
                    MvelExpressions.compiled);
        } catch (RuntimeException ex) {
            MvelExpressions.logger.fmtError(strings[1],
                    mvelStringExpression, ex.getLocalizedMessage());
            throw new KeyedFlxException(strings[4],
                    ExceptionUtil.toString(ex));
        }
        return compiled;
    }

    /**
     * Compiles an expression, puts the compiled expression in a cache, logs
     * errors.
     */
    public static synchronized Serializable compileLenient(String mvelStringExpression,
            String attachmentSequenceNumber) throws Exception {
        // Unlike compileStrict, failure is rethrown as a plain Exception with a fixed message and
        // no cause.
        try {
            MvelExpressions.compiled =
                    MVEL.compileExpression(mvelStringExpression,
                            MvelExpressions.initContext());
            MvelExpressions.cache.put(attachmentSequenceNumber,
                    MvelExpressions.compiled);
        } catch (RuntimeException ex) {
            MvelExpressions.logger.fmtError(strings[9],
                    mvelStringExpression, ex.getLocalizedMessage());
            throw new Exception(strings[0]);
        }
        return compiled;

    }

    /**
     * Not synchronized, so two threads that both miss the cache may each compile, and the last put
     * wins. Returns null when compilation fails, so callers must handle null.
     */
    public static Serializable getOrCompile(String attachmentSequenceNumber,
            String mvelStringExpression) {
        Serializable toReturn =
                MvelExpressions.cache.get(attachmentSequenceNumber);
        if (null != toReturn) {
            return toReturn;
        }

        try {
            toReturn = MvelExpressions.compileLenient(
                    mvelStringExpression,
                    attachmentSequenceNumber);
            return toReturn;
        } catch (Exception e) {
            MvelExpressions.logger
                    .error(strings[7]);
        }
        return null;
    }
}
