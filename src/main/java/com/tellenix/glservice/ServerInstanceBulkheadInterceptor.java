package com.tellenix.glservice;

import com.tellenix.glservice.annotations.DeferredAutowire;
import com.tellenix.glservice.exceptions.ExecutionRejectedException;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;

/**
 * Method interceptor for controlling server instance access. An invocation only proceeds when the
 * {@link BulkheadManager} grants a permit for the {@link GlsServerInstance} it is called with.
 * Each invoked method should have at least one {@link GlsServerInstance} as a parameter, otherwise exception
 * is thrown.
 */
public class ServerInstanceBulkheadInterceptor implements MethodInterceptor, Ordered {
    private static final FormatLogger logger = FormatLogger.getLogger(ServerInstanceBulkheadInterceptor.class);

    /** {@link BulkheadManager} bean injected into <b>instanceBulkhead</b> */
    @DeferredAutowire
    protected BulkheadManager instanceBulkhead;
    
    @Autowired
    private ApplicationContext applicationContext;
    private boolean initialized;

    @EventListener(ContextRefreshedEvent.class)
    public void contextRefreshedEvent() {
        if (!initialized) {
            initialized = true;
            DeferredAutowirer.autowireDeferredFields(this, applicationContext);
        }
    }
    
    /**
     * Resolve {@link GlsServerInstance} from the arguments of an interceptable method.
     * @param invocation - interceptable method
     * @return first argument of <b>invocation</b> that is a {@link GlsServerInstance}
     * @throws IllegalStateException if no argument with a type of {@link GlsServerInstance} is found in <b>invocation</b>
     */
    private GlsServerInstance resolveInstance(final MethodInvocation invocation) {
        for (Object argument : invocation.getArguments()) {
            if (argument instanceof GlsServerInstance) {
                return (GlsServerInstance) argument;
            }
        }
        throw new IllegalStateException(ServerInstanceBulkheadInterceptor.messages[0]);
    }
    
    /*
     * (non-Javadoc)
     *
     * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.
     * intercept.MethodInvocation)
     */
    @Override
    public Object invoke(@Nonnull final MethodInvocation invocation) throws Throwable {
        final GlsServerInstance instance = resolveInstance(invocation);
        final Stopwatch sw = Stopwatch.createStarted();

        try (final BulkheadPermit permit = this.instanceBulkhead.acquire(instance)) {
            if (permit.isPermitted()) {
                final long elapsed = sw.elapsed(TimeUnit.MILLISECONDS);
                if (elapsed > 10) {
                    logger.debug(
                            ServerInstanceBulkheadInterceptor.messages[3]
                                    + elapsed
                                    + ServerInstanceBulkheadInterceptor.messages[4]);
                }
                return invocation.proceed();
            }
            logger.error(ServerInstanceBulkheadInterceptor.messages[1] + sw.elapsed(TimeUnit.MILLISECONDS)
                    + ServerInstanceBulkheadInterceptor.messages[2]);
        }
        // rejected only after the permit has been closed
        throw new ExecutionRejectedException();
    }
    
    /* (non-Javadoc)
     * @see org.springframework.core.Ordered#getOrder()
     */
    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    private static final String[] messages;
    // decodes the packed message strings, in two parts with their own masks
    static {
        String[] dec = new String[5];
        int i = 0;
        String str = "";
        int sLen = str.length();
        int encBlockSize = 57;
        int cipherPos = -1;
        int mask = 87;
        boolean secondPart = false;
        if (str.isEmpty()) java.util.Arrays.fill(dec, ""); else
        while (true) {
            cipherPos = cipherPos + 1;
            String encStr = str.substring(cipherPos, cipherPos + encBlockSize);
            char[] encChars = encStr.toCharArray();
            int clLen = encChars.length;
            for (int j = 0; clLen > j; j++) {
                char c1 = encChars[j];
                int a;
                switch (j % 7) {
                    case 0:
                        a = 122;
                        break;
                    case 1:
                        a = 3;
                        break;
                    case 2:
                        a = 92;
                        break;
                    case 3:
                        a = 48;
                        break;
                    case 4:
                        a = 124;
                        break;
                    case 5:
                        a = 59;
                        break;
                    default:
                        a = 93;
                }
                encChars[j] = (char) (c1 ^ (mask ^ a));
            }
            encStr = new String(encChars);
            encStr = encStr.intern();
            dec[i++] = encStr;
            cipherPos = cipherPos + encBlockSize;
            if (cipherPos < sLen) {
                encBlockSize = str.charAt(cipherPos);
                continue;
            }
            if (secondPart) {
                break;
            }
            str = "";
            sLen = str.length();
            encBlockSize = 28;
            cipherPos = -1;
            mask = 82;
            secondPart = true;
        }
        messages = dec;
    }
}
