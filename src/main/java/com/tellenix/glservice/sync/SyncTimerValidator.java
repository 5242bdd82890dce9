package com.tellenix.glservice.sync;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;

import java.util.List;

/**
 * {@linkplain ConfigService.Validator Config validator} for the sync timer
 * task's values.
 *
 */
class SyncTimerValidator extends ConfigService.Validator<GlsProvider>
{

    /**
     * Ensure the values are parsable.
     */
    @Override
    public void validate(GlsProvider provider, ConfigSet set, ConfigService.ConfigItem item, List<Object> values)
      throws FlxException {
        SyncTimerTask.parseFirstValue(values);
    }

}
