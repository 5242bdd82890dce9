/*
 * Times each intercepted method call and records the elapsed milliseconds in a histogram timer
 * taken from the metrics object, with debug logs for the timing and for slow calls. Fields marked
 * for deferred autowiring are filled by DeferredAutowirer, either on the first context refresh or,
 * if ds is still null, on the first invoke. invoke builds a label from a simplified return type,
 * the declaring or interface type name, and the method name. It then proceeds with the call inside
 * an MDC scope keyed by that method name.
 */
package com.tellenix.glservice.interceptors;

import com.tellenix.glservice.DeferredAutowirer;
import com.tellenix.glservice.annotations.DeferredAutowire;
import com.tellenix.glservice.Metrics;
import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogKey;
import com.tellenix.glservice.logging.MdcScope;
import com.tellenix.glservice.types.FeatureToggle;
import com.google.common.base.Stopwatch;

import io.micrometer.core.instrument.Timer;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;

/**
 * This class captures the repository method timings.
 */
public class DbPerformanceInterceptor implements MethodInterceptor, Ordered {
    /**
     * Built once at class load; invoke and simplifyTypeName read it by fixed indexes up to 14.
     */
    private static final String[] strings = decodeStrings();

    private static final FormatLogger logger = FormatLogger.getLogger(DbPerformanceInterceptor.class);

    @DeferredAutowire
    protected DataSource ds;

    @DeferredAutowire
    private Metrics metricsUtil;
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Makes contextRefreshedEvent autowire only once; invoke also sets it when it does the
     * autowiring itself.
     */
    private boolean initialized;

    // Decodes the obfuscated string table: two runs of length-prefixed, XOR-masked entries
    private static String[] decodeStrings() {
        String[] decoded = new String[15];
        int count = decodeRun("", '$', 125, decoded, 0);
        decodeRun("", '\u0012', 122, decoded, count);
        return decoded;
    }

    /**
     * The first entry's length is firstLength, and each later entry's length is the char just
     * after it. The method returns the next free slot, so the second run continues filling the
     * same array.
     */
    private static int decodeRun(String data, int firstLength, int key, String[] decoded, int count) {
        int position = 0;
        int length = firstLength;
        while (true) {
            if (position + length > data.length()) return count;
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // The XOR key cycles every 7 chars through mask, so index 8 uses mask(1).
                chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
            }
            decoded[count++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return count;
            }
            length = data.charAt(position);
            position++;
        }
    }

    private static int mask(int slot) {
        switch (slot) {
            case 0:
                return 113;
            case 1:
                return 2;
            case 2:
                return 23;
            case 3:
                return 84;
            case 4:
                return 107;
            case 5:
                return 35;
            default:
                return 2;
        }
    }

    @EventListener(ContextRefreshedEvent.class)
    public void contextRefreshedEvent() {
        if (!initialized) {
            initialized = true;
            // Fills the fields marked for deferred autowiring from the application context.
            DeferredAutowirer.autowireDeferredFields(this, applicationContext);
        }
    }

    private String simplifyTypeName(Method method) {
        // Get the return type, e.g., `List<String>` or `Thing`
        String typeName = method.getGenericReturnType().getTypeName();

        // Three substitutions run first, then three removals, and each later replacement sees the
        // earlier results, so their order matters.
        return StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(typeName,
                strings[9], strings[14]), strings[0], strings[4]), strings[13], strings[1]), strings[3], ""), strings[6], ""), strings[11], "");
    }

    public Object invoke(MethodInvocation invocation) throws Throwable {
        BaseEntity[] savedStrings = GlsUsageEntity.getSharedEntities();

        // A null ds means the deferred fields are still unset, because a call can arrive before
        // the context refresh event.
        if (ds == null) {
            initialized = true;
            DeferredAutowirer.autowireDeferredFields(this, applicationContext);
        }

        Method method = invocation.getMethod();
        String typeName = method.getDeclaringClass().getSimpleName();
        String logType = null;
        // For these two declaring types, the name comes from the target's generic interfaces. If
        // savedStrings is null, the first interface's full name becomes logType instead.
        if (typeName.equals(strings[2]) || typeName.equals(strings[8])) {
            Type[] gInterfaces = invocation.getThis().getClass().getGenericInterfaces();
            for (Type gInterface : gInterfaces) {
                String s = gInterface.getTypeName();
                if (savedStrings == null) {
                    logType = s;
                    break;
                }
                if (s.startsWith(strings[10])) {
                    // Keeps only the simple name, so an interface name "a.b.FooRepo" yields
                    // "FooRepo".
                    typeName = s.substring(s.lastIndexOf('.') + 1);
                    if (savedStrings != null) {
                        break;
                    }
                }
            }
        }

        // simplified return type of the invoked method
        if (logType == null) {
            logType = simplifyTypeName(method);
        }

        // For example, typeName "FooRepo" and method "findAll" give "FooRepo.findAll".
        String methodName = typeName + '.' + method.getName();

        // Meter label name
        String className = strings[5] + logType + ':' + methodName;

        Stopwatch stopwatch = Stopwatch.createStarted();
        final Object proceed;
        long slowTime;
        // If proceed throws, the scope still closes and the exception propagates, and no timing is
        // logged or recorded.
        try (MdcScope scope = MdcScope.open(LogKey.QUERY.withValue(methodName))) {
            proceed = invocation.proceed();
            slowTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);

            if (logger.isDebugEnabled() && FeatureToggle.ENABLE_REPO_TIMINGS.isEnabled()) {
                logger.debug(strings[12] + methodName + "" + slowTime);
            }
        }

        // Uses a strict 500 ms threshold, so a 620 ms call is logged and a 500 ms call is not.
        if (logger.isDebugEnabled() && slowTime > 500L) {
            logger.fmtDebug(strings[7], className, slowTime);
        }

        // Needs metricsUtil to be set already; a null timer only skips the recording.
        Timer t = metricsUtil.histogramTimer(className);
        if (t != null) {
            t.record(slowTime, TimeUnit.MILLISECONDS);
        }

        return proceed;
    }

    @Override
    public int getOrder() {
        // Fixed position among Ordered advice, where lower values run first.
        return 2;
    }
}
