/*
 * Spring configuration for the locally deployed service. It turns on transaction management, async
 * execution and scheduling, and limits JPA repository and entity scanning to the packages of
 * GlsServerInstanceRepository and GlsServerInstanceEntity. Each bean method creates one
 * implementation under a fixed bean name and leaves the wiring between beans to the container. The
 * database backup task is registered only when a property enables it.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.asc.serverhostids.LocallyDeployedServerHostidsImpl;
import com.tellenix.glservice.asc.servervminfo.LocallyDeployedServerVmInfoImpl;
import com.tellenix.glservice.backup.DatabaseBackupTask;
import com.tellenix.glservice.configuration.LocallyDeployedServerInstanceHostId;
import com.tellenix.glservice.dbanchoring.DbAnchorService;
import com.tellenix.glservice.dbbinding.DbBindingInfoService;
import com.tellenix.glservice.dbservice.AtomicInstanceMutex;
import com.tellenix.glservice.dbservice.ActiveHostIdServiceBean;
import com.tellenix.glservice.interfaces.BindingService;
import com.tellenix.glservice.interfaces.configuration.SingleInstanceConfig;
import com.tellenix.glservice.interfaces.licensing.ResponseFilter;
import com.tellenix.glservice.interfaces.persistence.ActiveHostIdService;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureSliceSingleTenantService;
import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;
import com.tellenix.glservice.dbservice.LocallyDeployedPersistedConfiguration;
import com.tellenix.glservice.entities.GlsServerInstanceEntity;
import com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId;
import com.tellenix.glservice.interfaces.dbservice.InstanceMutex;
import com.tellenix.glservice.interfaces.dbservice.PersistedConfiguration;
import com.tellenix.glservice.interfaces.licensing.LicensingReservationLocking;
import com.tellenix.glservice.interfaces.sync.SyncThrottle;
import com.tellenix.glservice.interfaces.sync.SyncToFne;
import com.tellenix.glservice.licensing.LastServerTimeUpdateTimerTask;
import com.tellenix.glservice.outgoing.LicensingReservationLockingBean;
import com.tellenix.glservice.repositories.GlsServerInstanceRepository;
import com.tellenix.glservice.security.EnabledUserCheck;
import com.tellenix.glservice.security.ServerUserChecker;
import com.tellenix.glservice.serverhostids.LocallyDeployedServerHostids;
import com.tellenix.glservice.servervminfo.ServerVmInfo;
import com.tellenix.glservice.sync.SyncServerInstanceSearch;
import com.tellenix.glservice.sync.SyncServerInstanceSearchUlls;
import com.tellenix.glservice.sync.SyncToFneImpl;
import com.tellenix.glservice.sync.UllsSyncThrottle;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.servlet.DispatcherServlet;

@Configuration
@EnableTransactionManagement
@EnableAsync
@EnableScheduling
@EnableJpaRepositories(basePackageClasses = GlsServerInstanceRepository.class)
@EntityScan(basePackageClasses = GlsServerInstanceEntity.class)
public class UllsBeanConfiguration {
    /**
     * The explicit name becomes the bean id, and any injection point or lookup that asks for a
     * bean by name depends on it, so renaming one means updating those references.
     */
    @Bean(name = "serverHostids")
    public LocallyDeployedServerHostids serverHostids() {
        return new LocallyDeployedServerHostidsImpl();
    }

    /**
     * Registered as vmInfoBean, not under the method name vmInfo; the explicit name is the id.
     */
    @Bean(name = "vmInfoBean")
    public ServerVmInfo vmInfo() {
        return new LocallyDeployedServerVmInfoImpl();
    }

    /**
     * A bean with exactly this name takes the place of the DispatcherServlet Spring Boot would
     * otherwise auto-configure, so the servlet here is a plain instance from the no-argument
     * constructor.
     */
    @Bean(name = "dispatcherServlet")
    public DispatcherServlet dispatcherServlet() {
        return new DispatcherServlet();
    }


    @Bean
    public RequestContextListener requestContextListener() {
        return new RequestContextListener();
    }

    @Bean
    public ServletListenerRegistrationBean<RequestContextListener> reqContextListenerReg() {
        return new ServletListenerRegistrationBean<>(requestContextListener());
    }

    @Bean(name = "reslock")
    public LicensingReservationLocking reslock(){
        return new LicensingReservationLockingBean();
    }

    @Bean(name = "dbanchorservice")
    public DbAnchorService dbanchorservice(){
        return new DbAnchorServiceImpl();
    }

    @Bean(name = "dbbindingservice")
    public DbBindingInfoService dbBindingService(){
        return new DbBindingInfoServiceImplementation();
    }

    /**
     * Created only when database.backup.task.enabled equals true; when the property is absent or
     * has another value the bean does not exist, so anything that requires it must allow for that.
     */
    @ConditionalOnProperty(name = "database.backup.task.enabled", havingValue = "true")
    @Bean(name = "backupScheduledTask")
    public DatabaseBackupTask databaseBackupScheduledTask()
    {
        return new DatabaseBackupTask();
    }

    @Bean (name = "lochostid")
    public com.tellenix.glservice.interfaces.configuration.ServerInstanceHostId lochostid() {
        return new LocallyDeployedServerInstanceHostId();
    }

    /**
     * The bean name starts with a capital letter, unlike the method, and lookups by name must
     * match that case exactly.
     */
    @Bean (name = "PersistedConfiguration")
    public PersistedConfiguration persistedConfiguration() {
        return new LocallyDeployedPersistedConfiguration();
    }

    @Bean(name="synclls")
    public SyncServerInstanceSearch synclls() {
        return new SyncServerInstanceSearchUlls();
    }

    @Bean(name="synctofne")
    public SyncToFne synctofne() {
        return new SyncToFneImpl();
    }

    @Bean(name="syncThrottle")
    public SyncThrottle syncThrottle() {return new UllsSyncThrottle(); }

    @Bean(name="securityEnableChecks")
    public EnabledUserCheck securityEnableChecks()
    {
        return new ServerUserChecker();
    }

    @Bean(name="instanceMutex")
    public InstanceMutex instanceMutex()
    {
        return new AtomicInstanceMutex();
    }

    @Bean(name="lastServerTimeUpdateTimer")
    public LastServerTimeUpdateTimerTask lastServerTimeUpdateTimerTask()
    {
        return new LastServerTimeUpdateTimerTask();
    }

    /**
     * Declared with the concrete class as its type, so callers can inject the implementation
     * itself, not only an interface it implements.
     */
    @Bean(name = "serverConfiguration")
    public LocallyDeployedServiceConfigurationImpl serverConfiguration() {
        return new LocallyDeployedServiceConfigurationImpl();
    }

    @Bean(name = "singleInstance")
    public SingleInstanceConfig singleInstance() {
        return new LocallyDeployedSingleServerInstanceImpl();
    }

    @Bean(name = "configOverrides")
    public ConfigOverrides configOverrides() {
        return new ConfigOverrides();
    }

    @Bean(name = "activeHostIdService")
    public ActiveHostIdService activeHostIdService() {
        return new ActiveHostIdServiceBean();
    }

    @Bean(name = "anchorStore")
    public AnchorStore anchorStore() {
        return new LocallyDeployedAnchorImplementation();
    }

    @Bean(name = "anchorManager")
    public AnchorManager anchorManager() {
        return new RequestAnchorImpl();
    }

    @Bean(name = "anchoringResponseFilter")
    public ResponseFilter anchoringResponseFilter() {
        return new AnchoringResponseFilter();
    }

    @Bean(name = "bindingService")
    public BindingService bindingService() {
        return new BindingImpl();
    }

    @Bean(name = "featureSliceSingleTenantService")
    public GlsFeatureSliceSingleTenantService featureSliceSingleTenantService() {
        return new GlsFeatureSliceSingleTenantServiceImpl();
    }

   private static SortedSchemasCustomiser[] backupTaskArray;

    public static void setBackupTaskArray(SortedSchemasCustomiser[] backupTaskArray) {
        UllsBeanConfiguration.backupTaskArray= backupTaskArray;
    }

    public static SortedSchemasCustomiser[] getBackupTaskArray() {
        return backupTaskArray;
    }

    static {
        if (getBackupTaskArray() != null) {
            setBackupTaskArray(new SortedSchemasCustomiser[1]);
        }
    }
}
