package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.db.DatabaseFreeSpaceMonitorBean;
import com.tellenix.glservice.db.DbSizeMonitor;
import com.tellenix.glservice.db.H2SessionInspector;
import com.tellenix.glservice.db.InformationSchema;
import com.tellenix.glservice.interfaces.persistence.DbParameters;
import com.tellenix.glservice.logging.FormatLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.h2.Driver;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The database of the locally deployed server: an embedded H2 file database behind a Tomcat JDBC
 * connection pool, its schema (the Liquibase changelog {@code db/changelog.xml}), the EclipseLink
 * entity manager factory and transaction manager the repositories use, and the database size monitor.
 * <p>
 * The database lives in the folder set by {@code database.directory} (default {@code db} below the
 * working directory), in the H2 files named by {@code database.name}.
 */
@Configuration
public class UllsDatabaseBeanConfiguration {

    private static final FormatLogger log = FormatLogger.getLogger(UllsDatabaseBeanConfiguration.class);

    /** The Liquibase changelog that creates the schema. */
    static final String CHANGELOG = "classpath:db/changelog.xml";

    /** The package that holds the entities. */
    static final String ENTITY_PACKAGE = "com.tellenix.glservice.entities";

    /** The session event listener that has EclipseLink use plain field access on the entities. */
    static final String FIELD_ACCESS_LISTENER = "com.tellenix.glservice.entities.FieldAccessSessionListener";

    /** The converter of a client's dictionary: it stands outside the entity package, so the scan misses it. */
    static final String DICTIONARY_CONVERTER = "com.tellenix.glservice.DictionaryToStrConverter";

    @Value("${database.directory:db}")
    private String databaseDirectory;

    @Value("${database.name:database}")
    private String databaseName;

    static FormatLogger _access$000() {
        return log;
    }

    /**
     * @return the folder that holds the database files
     */
    File getDatabaseDirectory() {
        return new File(databaseDirectory).getAbsoluteFile();
    }

    /**
     * @return the JDBC URL of the embedded file database
     */
    String getDatabaseUrl() {
        return "jdbc:h2:file:" + new File(getDatabaseDirectory(), databaseName).getPath();
    }

    @Bean
    public DbParameters dbParameters() {
        return new UllsDatabaseBeanConfiguration$1(this);
    }

    @Bean(name = "dataSource", destroyMethod = "close")
    public org.apache.tomcat.jdbc.pool.DataSource dataSource(final DbParameters dbParameters) {
        getDatabaseDirectory().mkdirs();
        final org.apache.tomcat.jdbc.pool.DataSource dataSource = new UllsDatabaseBeanConfiguration$2(this);
        dataSource.setDriverClassName(Driver.class.getName());
        dataSource.setUrl(getDatabaseUrl());
        dataSource.setDefaultTransactionIsolation(dbParameters.getDefaultTransactionIsolation());
        log.debug("database url {}", dataSource.getUrl());
        return dataSource;
    }

    @Bean
    public SpringLiquibase liquibase(final DataSource dataSource) {
        final SpringLiquibase liquibase = new SpringLiquibase();
        liquibase.setDataSource(dataSource);
        liquibase.setChangeLog(CHANGELOG);
        return liquibase;
    }

    @Bean
    @DependsOn("liquibase")
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(final DataSource dataSource) {
        final EclipseLinkJpaVendorAdapter vendorAdapter = new EclipseLinkJpaVendorAdapter();
        vendorAdapter.setDatabase(Database.H2);
        vendorAdapter.setGenerateDdl(false);

        final LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        factory.setPackagesToScan(ENTITY_PACKAGE);
        factory.setJpaVendorAdapter(vendorAdapter);
        factory.setJpaPropertyMap(jpaProperties());
        factory.setPersistenceUnitPostProcessors(unit -> unit.addManagedClassName(DICTIONARY_CONVERTER));
        return factory;
    }

    /**
     * The EclipseLink settings of the persistence unit.
     */
    Map<String, Object> jpaProperties() {
        final Map<String, Object> properties = new HashMap<>();
        // ---- Weaving: the entities carry EclipseLink's weaving methods already; no class transformer is
        // installed. Their _persistence_get/_persistence_set are keyed by attribute names that the entities'
        // string tables hold, so the session listener has EclipseLink read and write the fields directly.
        properties.put(PersistenceUnitProperties.WEAVING, "false");
        properties.put(PersistenceUnitProperties.SESSION_EVENT_LISTENER_CLASS, FIELD_ACCESS_LISTENER);
        // ---- end of the weaving setting
        return properties;
    }

    @Bean(name = "transactionManager")
    public PlatformTransactionManager transactionManager(final EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public DatabaseFreeSpaceMonitorBean freeSpaceMonitor() {
        return new DatabaseFreeSpaceMonitorBean(getDatabaseDirectory().getPath());
    }

    @Bean
    public H2SessionInspector informationSchema(final DataSource dataSource) {
        return new InformationSchema(dataSource);
    }

    @Bean
    public DbSizeMonitor dbSizeMonitor() {
        // H2 keeps the database in <name>.mv.db; the monitor is given that file.
        return new DatabaseSizeMonitorBean(new File(getDatabaseDirectory(), databaseName + ".mv.db").getPath());
    }
}
