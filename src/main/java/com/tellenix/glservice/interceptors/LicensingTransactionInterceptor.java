package com.tellenix.glservice.interceptors;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.dbservice.EntityParameterRefresh;
import com.tellenix.glservice.dbservice.RuntimeFlags;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs each method marked {@link LicensingTransaction} in a transaction with the attributes the
 * annotation gives, as read by {@link LicensingTransactionAnnotationParser}. Where the call opens
 * the transaction itself, a call that fails with the annotation's exception type runs again, up to
 * the annotation's number of retries; before each new try the entity arguments are read afresh
 * through the entity parameter refresh service.
 */
public class LicensingTransactionInterceptor extends TransactionInterceptor {

    private static final long serialVersionUID = 1L;

    @Autowired(required = false)
    private transient EntityParameterRefresh parameterRefresh;

    public LicensingTransactionInterceptor() {
        setTransactionAttributeSource(new AnnotationTransactionAttributeSource(new LicensingTransactionAnnotationParser()));
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Class<?> targetClass = (invocation.getThis() != null ? AopUtils.getTargetClass(invocation.getThis()) : null);
        Method method = AopUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
        LicensingTransaction annotation = AnnotatedElementUtils.findMergedAnnotation(method, LicensingTransaction.class);
        // retries belong to the outermost licensing transaction only
        if (annotation == null || TransactionSynchronizationManager.isActualTransactionActive()
                || !(invocation instanceof ProxyMethodInvocation)) {
            return super.invoke(invocation);
        }
        ProxyMethodInvocation proxyInvocation = (ProxyMethodInvocation) invocation;
        int retries = 0;
        while (true) {
            try {
                return super.invoke(proxyInvocation.invocableClone());
            } catch (Throwable ex) {
                if (retries >= annotation.retries() || !annotation.exception().isInstance(ex)) {
                    throw ex;
                }
                retries++;
                if (parameterRefresh != null) {
                    Object[] arguments = proxyInvocation.getArguments();
                    RuntimeFlags[] kinds = parameterRefresh.getParameterRefs(invocation.getMethod(), arguments);
                    proxyInvocation.setArguments(parameterRefresh.refreshParameters(arguments, kinds));
                }
            }
        }
    }
}
