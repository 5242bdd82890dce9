package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.configuration.SingleInstanceConfig;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.outgoing.LicenseRequestor;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.lm.FlxException;

import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * The locally deployed server's one server instance: loaded from the database at start, or
 * created there from the service configuration on the first start.
 */
@Profile("lls")
public class LocallyDeployedSingleServerInstanceImpl implements SingleInstanceConfig {

	private static final FormatLogger log = FormatLogger.getLogger(LocallyDeployedSingleServerInstanceImpl.class);

	@Autowired
	private DbService dbService;

	@Autowired
	private ServiceConfiguration configuration;

	@Autowired
	@Lazy
	private LicenseRequestor licenseRequestor;

	private String instanceId;

	private HandlerInterceptor tenantInterceptor;

	@PostConstruct
	private void loadInstance() throws FlxException {
		List<? extends GlsServerInstance> instances = dbService.getAllServerInstances();
		GlsServerInstance instance;
		if (instances.isEmpty()) {
			String id = configuration.getServerInstanceId();
			UUID uuid = configuration.getServerUuid();
			instance = dbService.createServer(id, id, configuration.getEnterpriseId(),
					configuration.getTenantId(), configuration.getSiteId(), uuid != null ? uuid : UUID.randomUUID(),
					configuration.getIdentity(), configuration.getServerHostTypes(), configuration.getServerAlias());
			log.info("Server instance {} created", instance.getServerInstanceId());
		} else {
			instance = instances.get(0);
			log.info("Server instance {} loaded", instance.getServerInstanceId());
		}
		instanceId = instance.getServerInstanceId();
	}

	@Override
	public String getSingleInstanceId() {
		return instanceId;
	}

	/**
	 * @return the instance as the database holds it now
	 */
	@Override
	public GlsServerInstance getSingleInstance() {
		return dbService.findServerInstance(instanceId);
	}

	/**
	 * Sends the instance's capability request to the back office now.
	 */
	@Override
	public void callHomeImmediate() {
		try {
			licenseRequestor.sendCapabilityRequest(getSingleInstance(), true);
		} catch (FlxException e) {
			log.warn("Capability request failed: {}", e.getMessage());
		}
	}

	@Override
	public void setTenantInterceptor(HandlerInterceptor interceptor) {
		this.tenantInterceptor = interceptor;
	}
}
