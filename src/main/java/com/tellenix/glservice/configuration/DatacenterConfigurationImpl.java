/*
 * Supplies database-backed configuration for the datacenter profile. After injection it hands the
 * autowired DbService to the inherited setter, reports sync compatibility as disabled, and builds
 * checkout scripts from each server instance's identity.
 */
package com.tellenix.glservice.configuration;

import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.types.CheckoutScript;
import com.tellenix.glservice.types.CheckoutScript;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@Profile({"datacenter"})
public class DatacenterConfigurationImpl extends AbstractDbConfiguration
{
    
    @Autowired
    private DbService dbService;
   
    @PostConstruct
    private void loaded()
    {
        // This runs after autowiring, so the field is filled before it reaches the base class.
        this.setDbService(dbService);
    }
    
    @Override
    public boolean isSyncCompatbilityEnabled() 
    {
        return false;
    }

    @Override
    public CheckoutScript getCheckoutScript(GlsServerInstance glsServerInstance) 
    {
        // An instance with no identity has no checkout script, so null is returned instead of
        // dereferencing the missing identity.
        if(null == glsServerInstance.getIdentity())
        {
            return null;
        }
        
        return CheckoutScript.from(glsServerInstance.getIdentity().getCheckoutScript());
    }
}
