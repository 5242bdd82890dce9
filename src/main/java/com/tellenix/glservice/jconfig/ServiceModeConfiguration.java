/*
 * Spring configuration used only when the "service" profile is active. It registers a
 * JMXServerImpl and an UllsOperations operations bean under fixed names, plus an MBeanExporter.
 */
package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.operations.JMXServer;
import com.tellenix.glservice.operations.JMXServerImpl;
import com.tellenix.glservice.operations.UllsOperations;
import com.tellenix.glservice.operations.UllsOperationsMXBean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jmx.export.MBeanExporter;

@Configuration
@Profile("service")
public class ServiceModeConfiguration {

	@Bean(name = "serviceMXBeans")
	public JMXServer serviceMXBeans() {
		return new JMXServerImpl();
	}

	@Bean(name = "operationsMXBean")
	public UllsOperationsMXBean operationsMXBean() {
		return new UllsOperations();
	}

	@Bean
	public MBeanExporter mBeanExporter() {

		// initialize the MBean exporter without autodetection of MBeans.
		final MBeanExporter exporter = new MBeanExporter();

		// With AUTODETECT_NONE and no beans map set here, the exporter registers no MBeans on its
		// own.
		exporter.setAutodetectMode(
				MBeanExporter.AUTODETECT_NONE);

		return exporter;
	}

}
