package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.lm.bs.domain.ConfigSet;
import com.tellenix.lm.bs.service.ConfigService;
import com.tellenix.lm.bs.service.ConfigService.ConfigItem;
import com.tellenix.lm.bs.service.ConfigService.Listener;

import java.util.List;

/**
 * Listens for configuration changes on GlsProvider items. On any change it reloads privacy
 * settings on the enclosing server through the static loadPrivacySettings. It ignores which item
 * changed and its new value, so every change causes a full reload.
 */
class LocallyDeployedSingleServerInstanceImpl$1 extends ConfigService.Listener<GlsProvider> {
  final LocallyDeployedSingleServerInstanceImpl server;
  
  LocallyDeployedSingleServerInstanceImpl$1(final LocallyDeployedSingleServerInstanceImpl server) {
    super();
    this.server = server;
  }
  
  @Override
  public void onConfigItemChanged(final GlsProvider provider, final ConfigSet set, final ConfigService.ConfigItem configItem, final List<Object> value) {
    LocallyDeployedSingleServerInstanceImpl.loadPrivacySettings(this.server);
  }
}
