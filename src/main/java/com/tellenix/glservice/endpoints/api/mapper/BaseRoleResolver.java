package com.tellenix.glservice.endpoints.api.mapper;

import com.tellenix.glservice.endpoints.api.misc.QueryParamFilter;
import com.tellenix.glservice.interfaces.configuration.ServerConfiguration;
import com.tellenix.glservice.security.SecurityHelper;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseRoleResolver {

    /**
     * Resolves the effective role for the given scope.
     * 
     * @param isLocalLicenseServer true for a locally deployed server
     * @param scope the scope to resolve the role for
     * @param noSecurityRole the role returned when no security check applies
     * @param isEdit true for edit access, false for read-only access
     * @return the resolved role
     */
    protected String resolveRole(final boolean isLocalLicenseServer, final String scope, final String noSecurityRole, boolean isEdit) {
        if (isEdit && configuration.isSecurityEnabled()) {
            return SecurityHelper.resolveHomePage(isLocalLicenseServer, scope);
        } else {
            return noSecurityRole;
        }
    }

    private static QueryParamFilter[] cache;

    static {
        if (getCache() == null) {
            setCache(new QueryParamFilter[1]);
        }
    }

    public static void setCache(QueryParamFilter[] cache) {
        BaseRoleResolver.cache = cache;
    }
    
    public static QueryParamFilter[] getCache() {
        return cache;
    }    

    @Autowired
    private ServerConfiguration configuration;
}
