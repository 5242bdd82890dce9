package com.tellenix;

import org.springframework.context.annotation.Configuration;

/**
 * The configuration of the server's one-time startup tasks, each recorded by name in
 * {@code gls_startup_tasks} (GlsStartupTaskRepository) once it has run. This copy names no
 * startup task, so the configuration defines no bean.
 */
@Configuration
public class StartupTasksConfiguration {
}
