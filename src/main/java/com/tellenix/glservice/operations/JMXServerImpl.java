package com.tellenix.glservice.operations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;
import com.tellenix.glservice.logging.FormatLogger;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * The running server's JMX operations: an RMI connector on the loopback address, on a free port
 * that {@link JMXServerPort} hands to the command line, whose callers
 * {@link PrivateJMXAuthenticator} checks. The MBeans go to the platform MBean server.
 */
public class JMXServerImpl implements JMXServer {

	private static final FormatLogger log = FormatLogger.getLogger(JMXServerImpl.class);

	private final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

	private final List<DataSource> dataSources = new CopyOnWriteArrayList<>();

	private JMXConnectorServer connectorServer;

	@PostConstruct
	public void start() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		LocalhostRmiRegistry.createRegistry(port);
		Map<String, Object> env = new HashMap<>();
		env.put(JMXConnectorServer.AUTHENTICATOR, new PrivateJMXAuthenticator());
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new LocalhostRmiRegistry());
		JMXServiceURL url;
		try {
			url = JmxServices.jmxUrl(port);
		} catch (MalformedURLException e) {
			// the URL's pieces are hidden: the connector is not offered
			log.warn("JMX connector not started: {}", e.getMessage());
			return;
		}
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
		connectorServer.start();
		JMXServerPort.setServerRmiPort(LocallyDeployedServiceConfigurationImpl.getCmdlineOptions(),
				LocallyDeployedServiceConfigurationImpl.getTrustedStoragePathImpl(), port);
	}

	@PreDestroy
	public void stop() throws IOException {
		if (connectorServer != null) {
			connectorServer.stop();
		}
	}

	@Override
	public void registerMBean(Object mbean, ObjectName name) {
		try {
			mbeanServer.registerMBean(mbean, name);
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void registerDataSource(DataSource dataSource) {
		dataSources.add(dataSource);
	}

	@Override
	public String getStatisticsJson() throws JsonProcessingException {
		Map<String, Map<String, Integer>> statistics = new LinkedHashMap<>();
		for (DataSource dataSource : dataSources) {
			Map<String, Integer> pool = new LinkedHashMap<>();
			pool.put("size", dataSource.getSize());
			pool.put("active", dataSource.getActive());
			pool.put("idle", dataSource.getIdle());
			pool.put("waitCount", dataSource.getWaitCount());
			pool.put("maxActive", dataSource.getMaxActive());
			statistics.put(dataSource.getName(), pool);
		}
		return new ObjectMapper().writeValueAsString(statistics);
	}
}
