package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.List;

/**
 * Notifies the current sync instance of configuration changes.
 *
 */
class SyncConfigListener extends ConfigService.Listener<GlsProvider>
{

    /**
     * Reschedules the current sync session, if there is one.
     */
    @Override
    public void onConfigItemChanged(GlsProvider provider,
                                    ConfigSet set,
                                    ConfigService.ConfigItem item,
                                    List<Object> values)
      throws FlxException {
        if (SyncToFneImpl.getCurrent() != null) {
            SyncToFneImpl.rescheduleSession(SyncToFneImpl.getCurrent(), false);
        }
    }

}
