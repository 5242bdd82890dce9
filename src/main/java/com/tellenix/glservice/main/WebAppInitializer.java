/*
 * Starts the Spring application when the service is deployed to an external servlet container. The
 * class is itself the Spring Boot application: it imports the listed configuration classes, scans
 * for components only from the package of Components, and turns off several auto-configurations so
 * that their beans are not created automatically. The container calls onStartup, which hands off
 * to SpringBootServletInitializer to build the application context.
 */
package com.tellenix.glservice.main;

import com.tellenix.StartupTasksConfiguration;
import com.tellenix.glservice.CommonBeanConfiguration;
import com.tellenix.glservice.RestCommonConfiguration;
import com.tellenix.glservice.SecurityBeanConfiguration;
import com.tellenix.glservice.UllsBeanConfiguration;
import com.tellenix.glservice.endpoints.Components;
import com.tellenix.glservice.jconfig.ServiceModeConfiguration;
import com.tellenix.glservice.jconfig.UllsConfiguration;
import com.tellenix.glservice.jconfig.UllsDatabaseBeanConfiguration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jersey.JerseyAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.autoconfigure.web.embedded.EmbeddedWebServerFactoryCustomizerAutoConfiguration;
import org.springframework.boot.autoconfigure.webservices.WebServicesAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * These configurations are loaded in addition to the scanned components, and HIGHEST_PRECEDENCE
 * puts this initializer ahead of other ordered web application initializers.
 */
@Import({
	RestCommonConfiguration.class,
	UllsBeanConfiguration.class,
	UllsDatabaseBeanConfiguration.class,
	CommonBeanConfiguration.class,
	ServiceModeConfiguration.class,
	SecurityBeanConfiguration.class,
	StartupTasksConfiguration.class,
	UllsConfiguration.class
})
@Order  (Ordered.HIGHEST_PRECEDENCE)
@SpringBootApplication(exclude = {
		DataSourceAutoConfiguration.class,
		AopAutoConfiguration.class,
		JerseyAutoConfiguration.class,
		WebServicesAutoConfiguration.class,
		LiquibaseAutoConfiguration.class,
		EmbeddedWebServerFactoryCustomizerAutoConfiguration.class},
		scanBasePackageClasses= {
			Components.class
		}
)
public class WebAppInitializer extends SpringBootServletInitializer {

	// Returns the builder unchanged, so no sources, profiles or properties are added here.
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application;
	}

	// Only delegates to the superclass, which creates the root application context and registers
	// it with the servlet container.
	@Override
	public void onStartup(ServletContext container) throws ServletException {
			super.onStartup(container);
	}
}
