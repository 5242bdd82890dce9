/*
 * Reacts to configuration changes for a GlsProvider by asking the owning server instance to repair
 * its anchor data, whatever provider, set, item or values changed.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigItem;

import java.util.List;

/** Notifies the owning server instance when a configuration item changes */
class ConfigChangeListener extends ConfigService.Listener<GlsProvider> {

    /**
     * Server instance whose anchor data is repaired on each notification; set once by the
     * constructor.
     */
    final LocallyDeployedSingleServerInstanceImpl owner;

    ConfigChangeListener(LocallyDeployedSingleServerInstanceImpl owner) {
        this.owner = owner;

    }

    @Override
    public void notify(GlsProvider provider, ConfigSet configSet,
            ConfigItem configItem, List<Object> changedItems) {
        // Runs on every notification, even when changedItems is empty.
        owner.repairAnchorData();

    }

}
