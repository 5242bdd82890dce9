/*
 * Builds the licensing service's Spring application context. It registers its request handling,
 * sync, persistence-builder, database and metrics beans, plus the interceptors and the advisors
 * that attach them to methods. A static initializer fills a ten-slot string table when the class
 * loads. Bean methods then read fixed slots from it for a message bundle basename, four pointcut
 * expressions and a gauge name, and fall back to a harmless default where a slot is null. Profiles
 * choose which variant of some beans exists: lls or not, aws or not, sync-disabled,
 * expiry-disabled and performance.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.binarybuilders.CapabilityRequestBuilderBean;
import com.tellenix.glservice.binarybuilders.CapabilityResponseBuilderBean;
import com.tellenix.glservice.binarybuilders.ClientSyncBuilderBean;
import com.tellenix.glservice.binarybuilders.ConcurrentFeatureBuilderBean;
import com.tellenix.glservice.binarybuilders.FeatureBuilderBean;
import com.tellenix.glservice.binarybuilders.MeteredFeatureBuilderBean;
import com.tellenix.glservice.binarybuilders.SyncMessageBuilderBean;
import com.tellenix.glservice.bs.GlsConfigDao;
import com.tellenix.glservice.bs.GlsConfigMetaDao;
import com.tellenix.glservice.bs.GlsConfigSetDao;
import com.tellenix.glservice.bs.GlsProviderImpl;
import com.tellenix.glservice.bs.GlsTimeSource;
import com.tellenix.glservice.builders.CapabilityRequestBuilderBeanImplementation;
import com.tellenix.glservice.builders.CapabilityResponseBuilderBeanImplementation;
import com.tellenix.glservice.builders.ClientSyncBuilderBeanImplementation;
import com.tellenix.glservice.builders.ConcurrentFeatureBuilderBeanImplementation;
import com.tellenix.glservice.builders.FeatureBuilderBeanImplementation;
import com.tellenix.glservice.MeteredFeatureFactory;
import com.tellenix.glservice.SyncMessageBuilderFactoryImpl;
import com.tellenix.glservice.checkout.script.CheckoutFilterImpl;
import com.tellenix.glservice.configuration.LoggingConfigurationImpl;
import com.tellenix.glservice.conversions.CapRequestFactoryBean;
import com.tellenix.glservice.db.DbErrorHandler;
import com.tellenix.glservice.dbservice.DBErrorServiceBean;
import com.tellenix.glservice.dbservice.DbServiceImpl;
import com.tellenix.glservice.dbservice.EntityParameterRefresh;
import com.tellenix.glservice.dbservice.EntityParameterRefreshImpl;
import com.tellenix.glservice.dbservice.MultitenantUserDetailsServiceImpl;
import com.tellenix.glservice.dbservice.ReservationDbService;
import com.tellenix.glservice.dbservice.CurrentTimestampService;
import com.tellenix.glservice.entities.GlsAnchorDataBuilderBeanImpl;
import com.tellenix.glservice.entities.GlsBackOfficeResponseBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsClientBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsFeatureBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsHostIdBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsIdentityDataBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsRequestMappingBuilderImpl;
import com.tellenix.glservice.entities.GlsRulesBuilderImpl;
import com.tellenix.glservice.entities.GlsServerInstanceBuilderBeanImplementation;
import com.tellenix.glservice.entities.GlsUsageBuilderBeanImplementation;
import com.tellenix.glservice.entities.LineItemInfoBuilderBeanImpl;
import com.tellenix.glservice.entities.GlsUserBuilderBeanImpl;
import com.tellenix.glservice.events.EventManager;
import com.tellenix.glservice.events.ServerEvents;
import com.tellenix.glservice.events.ServerEventsBean;
import com.tellenix.glservice.interceptors.DbPerformanceInterceptor;
import com.tellenix.glservice.interceptors.LicensingTransactionInterceptor;
import com.tellenix.glservice.interfaces.ClientActivity;
import com.tellenix.glservice.interfaces.FeatureValidator;
import com.tellenix.glservice.interfaces.PartitionListenerRegistry;
import com.tellenix.glservice.interfaces.PartitioningService;
import com.tellenix.glservice.interfaces.ReservationProcessingService;
import com.tellenix.glservice.interfaces.RulesCache;
import com.tellenix.glservice.interfaces.checkout.CheckoutFilter;
import com.tellenix.glservice.interfaces.configuration.LoggingConfiguration;
import com.tellenix.glservice.interfaces.configuration.SecurityConfiguration;
import com.tellenix.glservice.interfaces.configuration.WhitelistSource;
import com.tellenix.glservice.interfaces.conversions.ClientConversionBean;
import com.tellenix.glservice.interfaces.conversions.FeatureConversionBean;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.interfaces.dbservice.MultitenantUserDetailsService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.interfaces.dbservice.TimestampDbService;
import com.tellenix.glservice.interfaces.licensing.CapabilityRequestDispatcher;
import com.tellenix.glservice.interfaces.licensing.ClientReturnsInterface;
import com.tellenix.glservice.interfaces.licensing.LicensingDbFinder;
import com.tellenix.glservice.interfaces.licensing.LicensingDbUpdates;
import com.tellenix.glservice.interfaces.licensing.LicensingReservations;
import com.tellenix.glservice.interfaces.licensing.ResponseLoader;
import com.tellenix.glservice.interfaces.licensing.ServedFeatureDetailsCollection;
import com.tellenix.glservice.interfaces.outgoing.BinaryRequestSender;
import com.tellenix.glservice.interfaces.outgoing.LicenseRequestor;
import com.tellenix.glservice.interfaces.outgoing.SyncRequestor;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorDataBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsBackOfficeResponseBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsClientBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsFeatureBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsHostIdBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsIdentityDataBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsLineItemInfoBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsPartitionCollectionBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsProvider;
import com.tellenix.glservice.interfaces.persistence.GlsRequestMappingBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsRulesBuilder;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstanceBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsUsageBuilderBean;
import com.tellenix.glservice.interfaces.persistence.GlsUserBuilderBean;
import com.tellenix.glservice.interfaces.sync.OfflineSyncInstance;
import com.tellenix.glservice.interfaces.sync.SyncMessageOps;
import com.tellenix.glservice.interfaces.sync.SyncMessageProcessor;
import com.tellenix.glservice.interfaces.sync.SyncResponseGenerator;
import com.tellenix.glservice.jconfig.ConfigurationWhitelistSource;
import com.tellenix.glservice.jconfig.EnvironmentWhitelistSource;
import com.tellenix.glservice.jconfig.ExecutionTimeAspect;
import com.tellenix.glservice.licensing.TransactionService;
import com.tellenix.glservice.licensing.CapRequestTransactionalBean;
import com.tellenix.glservice.licensing.CapabilityRequestAcquireProcessor;
import com.tellenix.glservice.licensing.CapabilityRequestDispatcherImplementation;
import com.tellenix.glservice.licensing.CapabilityRequestUndoProcessor;
import com.tellenix.glservice.licensing.ClientExpiryTimerTask;
import com.tellenix.glservice.licensing.ClientReturns;
import com.tellenix.glservice.licensing.LicenseAvailabilityService;
import com.tellenix.glservice.licensing.FeatureUsageProvider;
import com.tellenix.glservice.licensing.ServedFeatureFactory;
import com.tellenix.glservice.licensing.ServedFeatureResolver;
import com.tellenix.glservice.licensing.LicensingDbFinderImplementation;
import com.tellenix.glservice.licensing.LicensingDbUpdatesImplementation;
import com.tellenix.glservice.licensing.LicensingReservationsImplementation;
import com.tellenix.glservice.licensing.LicensingOperations;
import com.tellenix.glservice.licensing.DefaultLicenseProcessor;
import com.tellenix.glservice.licensing.ResponseLoaderImpl;
import com.tellenix.glservice.licensing.ServedFeatureDetailsCollectionImplementation;
import com.tellenix.glservice.licensing.interfaces.CapabilityRequestProcessor;
import com.tellenix.glservice.licensing.interfaces.ClientReservationDetails;
import com.tellenix.glservice.outgoing.BinaryRequestSenderImpl;
import com.tellenix.glservice.outgoing.BinaryRestTemplate;
import com.tellenix.glservice.outgoing.CapabilityResponseTransaction;
import com.tellenix.glservice.outgoing.LicenseRequestorImpl;
import com.tellenix.glservice.outgoing.SyncRequestorImpl;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.glservice.request.LicensingRequest;
import com.tellenix.glservice.reservations.ClientReservationDetailsImplementation;
import com.tellenix.glservice.rest.serializers.JsonGlsHostIdDeserializer;
import com.tellenix.glservice.scheduling.ConfiguredThreadPoolTaskScheduler;
import com.tellenix.glservice.security.SecurityConfigurationBean;
import com.tellenix.glservice.sync.KeySetSyncExecutionTask;
import com.tellenix.glservice.sync.KeySetSyncPaginator;
import com.tellenix.glservice.sync.OfflineSyncInstanceImpl;
import com.tellenix.glservice.sync.SyncAckKeySetTransactions;
import com.tellenix.glservice.sync.SyncAckTx;
import com.tellenix.glservice.sync.SyncExecutionTaskInterface;
import com.tellenix.glservice.sync.SyncHelper;
import com.tellenix.glservice.sync.SyncMessageOpsBeanImplementation;
import com.tellenix.glservice.sync.SyncMessageProcessorImpl;
import com.tellenix.glservice.interfaces.SyncProcessor;
import com.tellenix.glservice.sync.SyncResponseGeneratorImplementation;
import com.tellenix.glservice.sync.SyncStatistics;
import com.tellenix.glservice.sync.SyncTimerTask;
import com.google.common.util.concurrent.RateLimiter;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.time.Clock;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.springframework.aop.Advisor;
import org.springframework.aop.Pointcut;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.interceptor.CustomizableTraceInterceptor;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.NameMatchMethodPointcut;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.interceptor.TransactionAttributeSourceAdvisor;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

/**
 * Configures the beans that are common to all deployment types.
 *
 * Beans that are not used for LLS deployments carry @Profile("!lls").
 *
 */

@Configuration
@PropertySource(value = "classpath:http.properties")
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class CommonBeanConfiguration {

    // decodes the string table used by the bean definitions below
    static {
        // The table has room for ten entries and count points at the next free slot. An eleventh
        // chunk would throw ArrayIndexOutOfBoundsException, which fails class initialization and
        // so every use of this class.
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        // The length is taken once and is later compared with the running index to decide whether
        // another chunk follows in the same source.
        int encodedLength = ""
                .length();
        // The chunk length is held as a char and used as a number. Only the first chunk's length
        // comes from this constant; each later length is read as a character out of the source
        // itself.
        char chunkLength = '\u0185';
        // Starting at -1 lets the increment at the top of the loop put the first chunk at offset
        // 0. On later rounds the same increment steps past the length character.
        int index = -1;
        // The key is combined with a per-position mask for every character. The second pass
        // replaces it, so the two sources are transformed differently.
        int key = 121;
        // This flag marks the second pass, so that the loop exits once that source runs out
        // instead of reloading it.
        boolean lastBlock = false;
        while (!encoded.isEmpty()) {
            index++;
            // Each chunk runs from index for chunkLength characters. A length that reaches past
            // the end of the source makes substring throw StringIndexOutOfBoundsException during
            // class loading.
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask cycles with period 7 over the position within the chunk and restarts at
                // the chunk's first character, because pos is reset for each chunk. For example,
                // pos 9 gives 9 % 7 = 2 and so the third mask.
                switch (pos % 7) {
                    case 0:
                        mask = 59;
                        break;
                    case 1:
                        mask = 26;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 30;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 60;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                // XOR with the same factor is its own inverse, so applying key ^ mask again to a
                // result gives back the source character.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            // Interning makes equal strings share one instance, so any later comparisons by
            // reference against literals see them as the same object.
            decoded[count++] = new String(chars).intern();
            // Chunks and length characters alternate. With a chunk of length 5 at offset 0, index
            // becomes 5; if 5 is inside the source, charAt(5) gives the next length and the loop's
            // increment moves to 6 to start that chunk.
            if ((index += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(index);
                continue;
            }
            // Reaching here means the current source is used up. On the second pass the loop ends;
            // on the first it switches sources below.
            if (lastBlock) {
                break;
            }
            // The second pass has its own source, a first chunk length of 8, a reset index and a
            // different key. Its chunks keep filling decoded from where count stopped.
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = '\b';
            index = -1;
            key = 25;
            lastBlock = true;
        }
        // The table is published only once both passes are done. Slots that no chunk filled keep
        // Java's null default, which is why readers of the table test for null.
        stringTable = decoded;
        // The four auxiliary fields copy fixed slots out of the table, so they are fixed once
        // class loading ends.
        auxStringNine = decoded[9];
        auxStringFive = decoded[5];
        auxStringSix = decoded[6];
        auxStringThree = decoded[3];
    }

    // resolves the application's message bundle
	@Bean(name = "messageSource")
    public static ResourceBundleMessageSource messageSource() {
        // The basename is set only when slot 8 holds a value; otherwise the message source has no
        // bundle to look in. As a static @Bean method, this runs without creating the
        // configuration instance.
        ResourceBundleMessageSource rb = new ResourceBundleMessageSource();
        if (stringTable[8] != null) rb.setBasename(stringTable[8]);
        return rb;
    }

    @Bean(name = "jspViewResolver")
    public static InternalResourceViewResolver jspViewResolver() {
        // With the default empty prefix and suffix, view names are resolved exactly as controllers
        // return them.
        return new InternalResourceViewResolver();
    }

    @Bean (name = "thrsched")
    public ConfiguredThreadPoolTaskScheduler scheduler() {
        // The scheduler is initialized before it is handed to the container, so beans that receive
        // it can schedule tasks at once.
        ConfiguredThreadPoolTaskScheduler scheduler = new ConfiguredThreadPoolTaskScheduler();
        scheduler.initialize();
        return scheduler;
    }


    @Bean(name = "checkoutFilter")
    public CheckoutFilter checkoutFilter() {
        return new CheckoutFilterImpl();
    }

    /**
     * Request scope with an interface proxy means that singletons receive a JDK proxy implementing
     * GlsRequest, which finds the LicensingRequest of the current HTTP request. It must be
     * injected as GlsRequest, and using it outside a web request fails because there is no request
     * to resolve.
     */
    @Bean(name = "glsrequest")
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.INTERFACES)
    public GlsRequest licensingSession() {
        return new LicensingRequest();
    }

    @Bean(name = "capabilityRequestTransaction")
    public CapabilityRequestTransaction capabilityRequestTransaction() {
        return new CapabilityRequestTransaction();
    }

    @Bean(name = "trusted")
    public CapabilityRequestHandler trusted() {
    	return new CapabilityRequestHandler();
    }

    @Bean(name = "untrusted")
    public CapabilityRequestHandler untrusted() {
    	return new CapabilityRequestHandler();
    }

    @Bean(name = "binaryRestTemplate")
    public BinaryRestTemplate binaryRestTemplate() {
        return new BinaryRestTemplate();
    }

    @Bean(name = "binaryRequestSender")
    public BinaryRequestSender binaryRequestSender() {
        return new BinaryRequestSenderImpl();
    }

    @Bean(name = "capabilityResponseTransaction")
    public CapabilityResponseTransaction capabilityResponseTransaction() {
        return new CapabilityResponseTransaction();
    }

    @Bean(name = "licenseRequestor")
    public LicenseRequestor licenseRequestor() {
        return new LicenseRequestorImpl();
    }

    /**
     * Under the sync-disabled profile this bean and every other bean marked !sync-disabled is
     * absent. Code that injects them must be left out of that profile as well, or startup fails.
     */
    @Profile("!sync-disabled")
    @Bean(name = "syncRequestor")
    public SyncRequestor syncRequestor() {
        return new SyncRequestorImpl();
    }




    @Bean(name = "cliconv")
    public ClientConversionBean cliconv() {
    	return new LicenseServiceImpl();
    }

    @Bean(name = "fconv")
    public FeatureConversionBean fconv() {
    	return new GlsFeatureConverter();
    }

    @Bean(name = "glslineitembuilder")
    public GlsLineItemInfoBuilderBean glslineitembuilder() {
    	return new LineItemInfoBuilderBeanImpl();
    }

    @Bean(name = "jsonGlsHostIdDeserializer")
    public JsonGlsHostIdDeserializer jsonGlsHostIdDeserializer() {
    	return new JsonGlsHostIdDeserializer();
    }

    /**
     * The value attribute is an alias of name, so the bean is registered as capRequests.
     */
    @Bean(value = "capRequests")
    public CapabilityRequestFactory capRequestFactory() {
    	return new CapRequestFactoryBean();
    }

    @Bean(name = "configdao")
    public GlsConfigDao configdao() {
    	return new GlsConfigDao();
    }

    @Bean(name = "configmetadao")
    public GlsConfigMetaDao configmetadao() {
    	return new GlsConfigMetaDao();
    }

    @Bean(name = "configsetdao")
    public GlsConfigSetDao configsetdao() {
    	return new GlsConfigSetDao();
    }

    @Bean(name = "provider")
    public GlsProvider provider() {
    	return new GlsProviderImpl();
    }

    @Bean(name = "timesource")
    public GlsTimeSource timesource() {
    	return new GlsTimeSource();
    }


    @Bean(name = "capreqbuilder")
    public CapabilityRequestBuilderBean capreqbuilder() {
    	return new CapabilityRequestBuilderBeanImplementation();
    }

    @Bean(name = "caprespbuilder")
    public CapabilityResponseBuilderBean caprespbuilder() {
    	return new CapabilityResponseBuilderBeanImplementation();
    }

    @Bean(name = "csyncbuilder")
    public ClientSyncBuilderBean csyncbuilder() {
    	return new ClientSyncBuilderBeanImplementation();
    }

    @Bean(name = "cfeatbuilder")
    public ConcurrentFeatureBuilderBean cfeatbuilder() {
    	return new ConcurrentFeatureBuilderBeanImplementation();
    }

    @Bean(name = "fbuilder")
    public FeatureBuilderBean fbuilder() {
    	return new FeatureBuilderBeanImplementation();
    }

    @Bean(name = "mfeatbuilder")
    public MeteredFeatureBuilderBean mfeatbuilder() {
    	return new MeteredFeatureFactory();
    }

    @Bean(name = "syncbuilder")
    public SyncMessageBuilderBean syncbuilder() {
    	return new SyncMessageBuilderFactoryImpl();
    }

    /**
     * The DependsOn forces the bean named PersistedConfiguration to be created first; if no bean
     * has that name, context startup fails.
     */
    @Bean(name = "logconf")
    @DependsOn("PersistedConfiguration")
    public LoggingConfiguration dconfig() {
    	return new LoggingConfigurationImpl();
    }

    @Bean(name = "dbservice")
    public DbService dbService() {
    	return new DbServiceImpl();
    }

    @Bean(name = "erefresh")
    public EntityParameterRefresh erefresh() {
    	return new EntityParameterRefreshImpl();
    }

    @Bean(name = "reserveservice")
    public ReservationService reserveservice() {
    	return new ReservationDbService();
    }

    @Primary
    @Bean(name = "userDetailsService")
    public MultitenantUserDetailsService userDetailsService() {
        return new MultitenantUserDetailsServiceImpl();
    }

    @Bean(name = "timestampService")
    public TimestampDbService timestampService() {
    	return new CurrentTimestampService();
    }


    @Bean(name = "partitioning")
    public PartitioningServiceBean partitioning() {
        return new PartitioningServiceBean();
    }

    @Bean(name = "featureValidator")
    public FeatureValidator featureValidator() {
        return new FeatureValidatorBean();
    }

    /**
     * Only the lls profile has an offline sync instance.
     */
    @Bean(name = "offlinesync")
    @Profile("lls")
	public OfflineSyncInstance offlinesync() {
		return new OfflineSyncInstanceImpl();
	}

    @Bean(name = "syncacktx")
    @Profile("!sync-disabled")
    public SyncAckTx syncackkeytx() {
    	return new SyncAckKeySetTransactions();
    }

    @Bean(name = "synctimer")
    @Profile("!sync-disabled")
    public SyncTimerTask syncTimerTask() {
    	return new SyncTimerTask();
    }

    /**
     * With no name given, the bean is registered under its method name, syncmsg.
     */
    @Bean
    @Profile("!sync-disabled")
    public SyncMessageOps syncmsg() {
    	return new SyncMessageOpsBeanImplementation();
    }

	@Bean(name = "syncrespgen")
	@Profile("!sync-disabled")
	public SyncResponseGenerator syncrespgen() {
		return new SyncResponseGeneratorImplementation();
	}

    /**
     * Guava's limiter hands out 20 permits per second, and this one instance is shared by every
     * caller that injects it. For example, 100 acquire calls made together finish over roughly
     * five seconds.
     */
    @Bean(name = "rateLimiter")
    public RateLimiter rateLimiter() {
        return RateLimiter.create(20.0);
    }

	/**
	 * syncProcessor and syncmsgproc create the same implementation class. This one is a singleton
	 * exposed as SyncProcessor, while the prototype below gives a new SyncMessageProcessor on each
	 * lookup.
	 */
	@Bean
	@Profile("!sync-disabled")
	public SyncProcessor syncProcessor() {
		return new SyncMessageProcessorImpl();
	}

	/**
	 * Prototype scope gives each lookup a new task, so state kept during one sync run is not
	 * shared with another run.
	 */
	@Bean(name = "syncexe-keyset")
	@Profile("!sync-disabled")
	@Scope("prototype")
	public SyncExecutionTaskInterface syncexe_keyset() {
		return new KeySetSyncExecutionTask();
	}

	@Bean(name = "syncexe-paginate")
	@Profile("!sync-disabled")
	public KeySetSyncPaginator syncexe_paginator() {
		return new KeySetSyncPaginator();
	}


	@Bean
	@Profile("!sync-disabled")
	@Scope("prototype")
	public SyncMessageProcessor syncmsgproc() {
		return new SyncMessageProcessorImpl();
	}

	@Bean(name = "syncHelper")
	@Profile("!sync-disabled")
	public SyncHelper syncHelper() {
		return new SyncHelper();
	}



	@Bean(name = "capaacquire")
    public CapabilityRequestProcessor capaacquire() {
        return new CapabilityRequestAcquireProcessor();
    }

    @Bean(name = "capaundo")
    public CapabilityRequestProcessor capaundo() {
        return new CapabilityRequestUndoProcessor();
    }

    @Bean(name = "lic.dispatch")
    public CapabilityRequestDispatcher licDispatch() {
        return new CapabilityRequestDispatcherImplementation();
    }

	/**
	 * Under the expiry-disabled profile no client expiry timer task exists.
	 */
	@Bean(name = "cliexpt")
    @Profile("!expiry-disabled")
	public ClientExpiryTimerTask cliexpt() {
		return new ClientExpiryTimerTask();
	}

    @Bean(name = "clientResDetails")
    public ClientReservationDetails clientResDetails() {
    	return new ClientReservationDetailsImplementation();
    }

    @Bean(name = "clientReturns")
    public ClientReturnsInterface clientReturns() {
    	return new ClientReturns();
    }

    @Bean(name = "lic.db.finder")
    public LicensingDbFinder licDbFinder() {
        return new LicensingDbFinderImplementation();
    }

    @Bean(name = "lic.db.updates")
    public LicensingDbUpdates licDbUpdates() {
        return new LicensingDbUpdatesImplementation();
    }

    @Bean(name = "licensingreservations")
    public LicensingReservations licensingreservations() {
    	return new LicensingReservationsImplementation();
    }

    /**
     * A prototype, so each lookup gets its own empty collection of served-feature details, not
     * state shared between requests.
     */
    @Bean(name = "sfd")
    @Scope("prototype")
    public ServedFeatureDetailsCollection sfd() {
        return new ServedFeatureDetailsCollectionImplementation();
    }

    @Bean(name = "rlimpl")
    public ResponseLoader rlimpl() {
    	return new ResponseLoaderImpl();
    }

    @Bean(name = "anchordatabuilder")
    public GlsAnchorDataBuilderBean anchordatabuilder() {
    	return new GlsAnchorDataBuilderBeanImpl();
    }

    @Bean(name = "bobuilder")
    public GlsBackOfficeResponseBuilderBean bobuilder() {
    	return new GlsBackOfficeResponseBuilderBeanImplementation();
    }

    @Bean(name = "glsclibuilder")
    public GlsClientBuilderBean glsclibuilder() {
    	return new GlsClientBuilderBeanImplementation();
    }

    @Bean(name = "glsfeatbuilder")
    public GlsFeatureBuilderBean glsfeatbuilder() {
    	return new GlsFeatureBuilderBeanImplementation();
    }

    @Bean(name = "glshostidbuilder")
    public GlsHostIdBuilderBean glshostidbuilder() {
    	return new GlsHostIdBuilderBeanImplementation();
    }

    @Bean(name = "glsidbuilder")
    public GlsIdentityDataBuilderBean glsidbuilder() {
    	return new GlsIdentityDataBuilderBeanImplementation();
    }

    @Bean(name = "glsinstbuild")
    public GlsServerInstanceBuilderBean glsinstbuild() {
    	return new GlsServerInstanceBuilderBeanImplementation();
    }

    @Bean(name = "glsusagebuild")
    public GlsUsageBuilderBean glsusagebuild() {
    	return new GlsUsageBuilderBeanImplementation();
    }

    @Bean(name = "glsuserbuild")
    public GlsUserBuilderBean glsuserbuild() {
    	return new GlsUserBuilderBeanImpl();
    }

    @Bean(name = "partitionCollectionBuilder")
	public GlsPartitionCollectionBuilder partitionCollectionBuilder() {
		return new PartitionSpecBuilder();
	}

	@Bean(name = "secconf")
	public SecurityConfiguration securityConfiguration() {
		return new SecurityConfigurationBean();
	}


	@Bean(name = "ltintercept")
	public LicensingTransactionInterceptor licensingTransactionInterceptor() {
		return new LicensingTransactionInterceptor();
	}


    /**
     * Dynamic logging writes through the logger of the advised class instead of the interceptor's
     * own. Whether a call is traced therefore follows that class's log level.
     */
    @Bean(name = "endpointLogger")
    public CustomizableTraceInterceptor endpointLoggingInterceptor() {
    	CustomizableTraceInterceptor interceptor = new CustomizableTraceInterceptor();
    	interceptor.setUseDynamicLogger(true);
   		return interceptor;
    }

	/**
	 * This exists only under the performance profile, as does the advisor that uses it.
	 */
	@Bean(name = "dbPerformance")
	@Profile({"performance"})
	public DbPerformanceInterceptor dbPerformanceInterceptor() {
		return new DbPerformanceInterceptor();
	}

	@Bean(name = "instanceBulkhead")
	public BulkheadManager instanceBulkhead() {
		return new BulkheadManager();
	}

	@Bean(name = "instanceBulkheadInterceptor")
	public ServerInstanceBulkheadInterceptor instanceBulkheadInterceptor() {
		return new ServerInstanceBulkheadInterceptor();
	}

	/*
	 * Apply interceptors
	 */
    @Bean(name = "endpointAdvisor")
	@DependsOn("endpointLogger")
	public Advisor endpointAdvisor() {
        // Slot 0 supplies the endpoint pointcut. pointcutOrNone replaces a missing expression with
        // one that matches nothing, so the logging interceptor is then never applied. Calling
        // endpointLoggingInterceptor() inside this configuration class returns the container's
        // singleton, not a new interceptor.
        AspectJExpressionPointcut pc = new AspectJExpressionPointcut();
        pc.setExpression(stringTable[0]);
        Advisor advisor = new DefaultPointcutAdvisor(pointcutOrNone(pc), endpointLoggingInterceptor());
        ((DefaultPointcutAdvisor)advisor).setOrder(1);
    	return advisor;
    }

    @Bean(name = "transactionAdvisor")
    @DependsOn("ltintercept")
    public Advisor transactionAdvisor(@Lazy PlatformTransactionManager ptm,
			@Lazy DataSource ds,
			@Lazy LicensingTransactionInterceptor licensingTransactionInterceptor) {
        AspectJExpressionPointcut pc = new AspectJExpressionPointcut();
    	// Slot 2 decides the branch below. With an expression, the interceptor runs on whatever it
    	// matches; without one, the attribute-source advisor matches only methods for which the
    	// interceptor's transaction attribute source reports an attribute.
    	pc.setExpression(stringTable[2]);
        // the attribute-source advisor holds the interceptor bean itself: CGLIB's proxy class cache asks the pointcuts
        // of earlier proxies for their attribute source, and a lazy interceptor of a closed context can't answer
        AbstractPointcutAdvisor advisor = pc.getExpression() != null ? new DefaultPointcutAdvisor(pc, licensingTransactionInterceptor)
                : new TransactionAttributeSourceAdvisor(licensingTransactionInterceptor());
        // Both branches share AbstractPointcutAdvisor, so order 2 applies to whichever advisor was
        // built.
        advisor.setOrder(2);
    	return advisor;
    }

	@Bean(name = "performanceAdvisor")
	@DependsOn("dbPerformance")
	@Profile({"performance"})
	public Advisor performanceAdvisor(@Lazy DataSource ds, @Lazy DbPerformanceInterceptor dbPerformanceInterceptor) {
        AspectJExpressionPointcut pc = new AspectJExpressionPointcut();
    	// Unlike the other pointcuts, this one is not passed through pointcutOrNone. Slot 1 must
    	// hold an expression whenever the performance profile is active, since an AspectJ pointcut
    	// with no expression throws IllegalStateException when it is first matched.
    	pc.setExpression(stringTable[1]);
        Advisor advisor = new DefaultPointcutAdvisor(pc, dbPerformanceInterceptor);
        ((DefaultPointcutAdvisor)advisor).setOrder(3);
    	return advisor;
	}

	@Bean(name = "instanceBulkheadAdvisor")
	@DependsOn("instanceBulkheadInterceptor")
	public Advisor instanceBulkheadAdvisor(@Lazy DataSource ds, @Lazy ServerInstanceBulkheadInterceptor instanceBulkheadInterceptor) {
        AspectJExpressionPointcut pc = new AspectJExpressionPointcut();
    	pc.setExpression(stringTable[7]);
        // No order is set here. The advisor takes its order from the interceptor if that
        // implements Ordered, and otherwise has the lowest precedence, running inside the ordered
        // advisors.
        Advisor advisor = new DefaultPointcutAdvisor(pointcutOrNone(pc), instanceBulkheadInterceptor);
    	return advisor;
	}



	/**
	 * @param pc an advisor's AspectJ pointcut
	 * @return the pointcut, or one that matches no method where its expression is absent (hidden)
	 */
	public static Pointcut pointcutOrNone(AspectJExpressionPointcut pc) {
		// A NameMatchMethodPointcut with no names matches no method, so an advisor built on it
		// never applies its advice.
		return pc.getExpression() != null ? pc : new NameMatchMethodPointcut();
	}

	@Bean(name = "unsupportedVerbFilter")
	public Filter traceFilter() {
		// The filter is registered under the name unsupportedVerbFilter, not the method name
		// traceFilter.
		return new UnsupportedVerbFilter();
	}

	@Bean(name = "syncStats")
	@Profile("!sync-disabled")
	public SyncStatistics syncStatistics() {
		return new SyncStatistics();
	}

	@Bean(name =  "osMetrics")
	@Profile({"performance"})
	public MeterBinder osPublicMetrics() {
		return new OperatingSystemMetricsBinder();
	}

	@Bean(name = "events")
	public ServerEvents events() {
		return new ServerEventsBean();
	}

    @Bean(name = "requestMappingBuilder")
    public GlsRequestMappingBuilder requestMappingBuilder() {
    	return new GlsRequestMappingBuilderImpl();
    }

	@Bean(name = "configurationWhitelistSource")
    @Profile({"!aws"})
	public WhitelistSource configurationWhitelistSource() {
		// The aws and !aws profiles cover every case and exclude each other. Exactly one
		// WhitelistSource exists, so injection by type is unambiguous.
		return new ConfigurationWhitelistSource();
	}

	@Bean(name = "environmentWhitelistSource")
    @Profile({"aws"})
	public WhitelistSource environmentWhitelistSource() {
		return new EnvironmentWhitelistSource();
	}

	@Bean(name = "rulesBuilder")
	public GlsRulesBuilder rulesBuilder() {
		return new GlsRulesBuilderImpl();
	}

	@Bean(name = "clientActivity")
	public ClientActivity clientActivity() {
		return new ClientActivityBean();
	}

	@Bean(name = "rulesCache")
	public RulesCache rulesCache() {
		return new RulesCacheImpl();
	}

	@Bean(name = "partitionListener")
	public PartitionListenerRegistry partitionListener() {
		return new PartitionListenerBean();
	}

	@Bean(name = "reqparamhelper")
	public LicensingOperations requestParameterHelper() {
		return new DefaultLicenseProcessor();
	}

	@Bean(name = "licReqProcSvc")
	public FeatureUsageProvider licenseRequestProcessingService() {
		return new ServedFeatureFactory();
	}

	@Bean(name = "licReqProcServiceOld")
	public ServedFeatureResolver licenseRequestProcessingServiceOldStyle() {
		return new ServedFeatureResolver();
	}

	@Bean(name = "licPrevReqProcHelper")
	public LicenseAvailabilityService licensePreviewRequestProcessingHelper() {
		return new LicenseAvailabilityService();
	}


	@Bean(name = "eventManager")
	public EventManager eventManager() {
		return new EventManager();
	}

	@Bean(name = "llsLocksMap")
	@Profile("lls")
	public LocksMap llsLocksMap() {
		// lls and !lls exclude each other, so exactly one LocksMap exists. Its bean name differs
		// between the two variants, so inject it by type.
		return new LlsLocksMap();
	}

	@Bean(name = "clsLocksmap")
	@Profile("!lls")
	public LocksMap locksMap() {
		return new ClsLocksMap();
	}

	@Bean(name = "timerAscpect")
	public ExecutionTimeAspect getTimerAspect() {
		return new ExecutionTimeAspect();
	}



	@Bean(name = "inflightCounterGauge")
	public AtomicInteger inflightCounterGauge(MeterRegistry meterRegistry) {
		// Micrometer's gauge returns the AtomicInteger it was given and reads it through a weak
		// reference. Holding it as a bean keeps it alive, and callers change this shared counter.
		// For example, three requests that each increment and have not yet decremented make the
		// gauge read 3. Without slot 4 the counter still exists but is not registered.
		return stringTable[4] != null ? meterRegistry.gauge(stringTable[4], new AtomicInteger(0)) : new AtomicInteger(0);
	}

	@Bean(name = "metricsUtil")
	public Metrics metricsUtil(MeterRegistry meterRegistry) {
		// One Metrics helper wraps the context's MeterRegistry for every bean that injects it.
		return new Metrics(meterRegistry);
	}


	@Bean(name = "dberror")
	public DbErrorHandler dbErrorService() {
		return new DBErrorServiceBean();
	}


	@Bean(name = "clock")
	public Clock getClock() {
		// Time read through this bean uses the JVM's default time zone.
		return Clock.systemDefaultZone();
	}

	@Bean(name = "captx")
	public TransactionService capRequestTransactionalBean() {
		return new CapRequestTransactionalBean();
	}


	@Bean(name = "reservationProcessingService")
	public ReservationProcessingService reservationProcessingService() {
		return new ReservationProcessingServiceBean();
	}

	private static final String auxStringNine;
	private static final String auxStringFive;
	private static final String auxStringSix;
	private static final String auxStringThree;
   /**
    * The bean methods read this table by index: slot 8 for the message bundle basename, slots 0,
    * 2, 1 and 7 for the endpoint, transaction, performance and bulkhead pointcuts, and slot 4 for
    * the gauge name.
    */
   private static final String[] stringTable;

}
