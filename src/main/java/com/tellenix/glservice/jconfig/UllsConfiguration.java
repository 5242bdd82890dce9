/*
 * Builds the Spring beans for the lls profile: a shutdown handler, a resource-constraint
 * interceptor with its advisor, and a customizer that sets up the embedded Tomcat's plain and TLS
 * connectors, a RemoteIpValve and an optional access log. Most literal settings come from a static
 * string table filled at class load, and the TLS profile and enabled protocols are derived from it
 * in the same block. The customizer picks a connector layout from which ports are positive. It
 * hands TLS setup to helpers that build an Ssl object from system properties.
 */
package com.tellenix.glservice.jconfig;

import com.tellenix.glservice.CommonBeanConfiguration;
import com.tellenix.glservice.FreeSpaceInterceptor;
import com.tellenix.glservice.PublisherConfiguration;
import com.tellenix.glservice.db.H2DatabaseProperties;
import com.tellenix.glservice.interfaces.ShutdownHandler;
import com.tellenix.glservice.main.CmdlineOptions;
import com.tellenix.glservice.operations.ShutdownUtils;
import com.tellenix.glservice.types.TlsProfile;
import com.tellenix.glservice.types.Port;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprStatus;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.catalina.valves.RemoteIpValve;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.coyote.http2.Http2Protocol;
import org.eclipse.jetty.util.security.Password;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * <p>Spring container configuration definition for the ULLS edition of the license
 * server backend.</p>
 * 
 */
@Profile({"lls"})
@Configuration
public class UllsConfiguration {
    // Chooses the cipher list in applySslConfig: MODERN and COMPATIBLE each get their own list,
    // and any other value leaves Tomcat's cipher default.
    private static final TlsProfile tlsProfile;

    private static final String sslDefaultValue;

    // Passed to setSslEnabledProtocols and read once at class load; null leaves the protocol
    // handler's default.
    private static final String sslEnabledProtocols;

    /**
     * Exposes {@link ShutdownUtils#shutdown} as the handler for shutdown
     * requests.
     * 
     * @return the shutdown handler.
     */
    @Bean(name = "shutdownRequest", destroyMethod = "")
    public ShutdownHandler serverShutdown() {
        // Method reference, so each shutdown request goes straight to ShutdownUtils.shutdown; the
        // empty destroyMethod stops Spring from calling an inferred close or shutdown method on
        // this bean when the context ends.
        return ShutdownUtils::shutdown;
    }

    /**
     * This is just here to get an object to serve as the
     * {@link ApplicationContext}; no other function.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * The {@link CmdlineOptions} structure holds configuration values for the
     * embedded Web Server.
     */
    private final CmdlineOptions cmdlineOptions = LocallyDeployedServiceConfigurationImpl
            .getCmdlineOptions();

    /**
     * @return the interceptor enforcing resource constraints, applied through
     * {@link #rsrcConstraintAdvisor()}.
     */
    @Bean(name = "rsrcConstraintInterceptor")
    public FreeSpaceInterceptor rsrcConstraintInterceptor() {
        // Inside this @Configuration class, the call from rsrcConstraintAdvisor is routed to this
        // same singleton bean and does not build a second interceptor.
        return new FreeSpaceInterceptor();
    }

    /**
     * @return the advisor applying {@link #rsrcConstraintInterceptor()} at the
     * configured pointcut.
     */
    @Bean(name = "rsrcConstraintAdvisor")
    public Advisor rsrcConstraintAdvisor() {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // The pointcut expression is table entry 16, and CommonBeanConfiguration.pointcutOrNone
        // decides which pointcut the advisor finally gets.
        pointcut.setExpression(strings[16]);
        return new DefaultPointcutAdvisor(CommonBeanConfiguration.pointcutOrNone(pointcut), rsrcConstraintInterceptor());
    }

    /**
     * Registers the application context with {@link ShutdownUtils}.
     */
    @PostConstruct
    public void init() {
        // Runs after field injection, so context is already set when it is handed to
        // ShutdownUtils.
        ShutdownUtils.registerSpringContext(context);
    }

    private void applySslConfig(Connector connector, Ssl ssl) {
        // The cast assumes the connector uses the NIO HTTP/1.1 handler; any other handler type
        // raises ClassCastException here.
        final Http11NioProtocol protocol = (Http11NioProtocol) connector
                .getProtocolHandler();

        if (sslEnabledProtocols != null) protocol.setSslEnabledProtocols(sslEnabledProtocols);
        // getExtension gives the text after the last dot, or an empty string when there is none,
        // so a keystore path without an extension falls through to the second branch.
        String keystoreExt = FilenameUtils.getExtension(ssl.getKeyStore());
        // If entry 15 exists and the extension equals entry 15 or entry 27, ignoring case, the
        // keystore type becomes entry 6. Otherwise entry 46 is used if present, and if neither
        // applies Tomcat's default type stays.
        if (strings[15] != null && (strings[15].equalsIgnoreCase(keystoreExt) || strings[27].equalsIgnoreCase(keystoreExt))) {
            protocol.setKeystoreType(strings[6]);
        } else if (strings[46] != null) {
            protocol.setKeystoreType(strings[46]);
        }
        protocol.setKeystoreFile(ssl.getKeyStore());
        // The password may be null when its system property is unset or empty, and it is passed on
        // unchanged.
        protocol.setKeystorePass(ssl.getKeyStorePassword());
        if (ssl.getKeyAlias() != null) {
            protocol.setKeyAlias(ssl.getKeyAlias());
        }
        if (tlsProfile == TlsProfile.MODERN) {
            // The list is built by joining table entries with no separator, so each entry must
            // carry its own delimiters.
            protocol.setCiphers(String.join("", strings[34], strings[31], strings[14]));
        } else if (tlsProfile == TlsProfile.COMPATIBLE) {
            protocol.setCiphers(String.join("", strings[7], strings[23],
                    strings[42], strings[0], strings[24], strings[26],
                    strings[33], strings[48],
                    strings[45], strings[36], strings[4]));
        }

        // Makes the server's cipher order win over the client's, whatever the profile.
        protocol.setSSLHonorCipherOrder(true);
    }

    /** Sets a connector property; one whose name is absent (hidden) is skipped. */
    private static void setConnectorProperty(Connector connector, String name, String value) {
        if (name != null) {
            connector.setProperty(name, value);
        }
    }

    private void http2ConfigureTlsConnectorProtocols(Connector connector) {
        configureTlsConnectorProtocols(connector);
        // The full TLS setup runs first, and then HTTP/2 is added as an upgrade protocol on the
        // same connector.
        connector.addUpgradeProtocol(new Http2Protocol());
    }

    private void configureTlsConnectorProtocols(Connector connector) {
        // The port is always the TLS port, even when the connector given is Tomcat's default one.
        connector.setPort(cmdlineOptions.getTlsListeningPort().getNumber());
        connector.setSecure(true);
        connector.setScheme(strings[44]);
        // The properties named by entries 47, 12 and 38 are set only where those names exist,
        // through setConnectorProperty.
        setConnectorProperty(connector, strings[47], strings[3]);
        setConnectorProperty(connector, strings[12],
                strings[3]);
        setConnectorProperty(connector, strings[38], strings[2]);
        // A fresh Ssl object is built from system properties on each call, so the keystore
        // password property is rewritten each time.
        applySslConfig(connector, getSslConfiguration());
    }

    /**
     * Configures the embedded Tomcat's listening connectors, TLS and access
     * logging from the command-line options.
     * 
     * @return the web server factory customization.
     */
    @Bean
    WebServerFactoryCustomizer<TomcatServletWebServerFactory> containerCustomizer() {
        final boolean tlsListening;
        final boolean nontlsListening;
        // Marks APR as initialized but unavailable, so Tomcat does not try to load its native APR
        // library.
        AprStatus.setAprAvailable(false);
        AprStatus.setAprInitialized(true);

        final Port tlsListeningPort = cmdlineOptions.getTlsListeningPort();
        final Port listeningPort = cmdlineOptions.getListeningPort();
        // A port number above zero means that listener is wanted; zero or a negative number turns
        // it off.
        tlsListening = tlsListeningPort.getNumber() > 0;
        nontlsListening = listeningPort.getNumber() > 0;
        if (!nontlsListening && !tlsListening) {
            throw new IllegalStateException(strings[25]);
        }
        // Equal numbers such as 8080 and 8080 are rejected. After the check above, at least one is
        // positive, so both listeners would bind the same port.
        if (tlsListeningPort.getNumber() == listeningPort.getNumber()) {
            throw new IllegalStateException(strings[43]);
        }

        // The checks above run when the bean is created. The returned lambda runs later, when
        // Spring Boot customizes the factory.
        return (final TomcatServletWebServerFactory factory) -> {
            addAccessLogValve(factory);
            final RemoteIpValve valve = new RemoteIpValve();
            // The RemoteIpValve reads the host from the header named by entry 28.
            valve.setHostHeader(strings[28]);
            factory.addContextValves(valve);
            // HTTP/2 is added only to the extra TLS connector built below. In the TLS-only layout
            // the default connector gets TLS without the HTTP/2 upgrade.
            final boolean isHttp2Configured = factory.getHttp2() != null && factory
                    .getHttp2().isEnabled();
            
            // There are three layouts. With ports 8080 and 8443, the default connector listens
            // plain on 8080 and an extra connector serves TLS on 8443. With only TLS, the default
            // connector itself becomes the TLS one. With only the plain port, the default
            // connector listens plain.
            if (tlsListening) {
                if (nontlsListening) {
                    factory.setAddress(listeningPort.getAddress());
                    factory.addConnectorCustomizers(
                            new TomcatConnectorCustomizer() {

                                @Override
                                public void customize(final Connector connector) {
                                    // The port is read again from cmdlineOptions at customize
                                    // time, not taken from listeningPort captured above.
                                    connector.setPort(cmdlineOptions
                                            .getListeningPort().getNumber());
                                    setConnectorProperty(connector, strings[12],
                                            strings[3]);
                                }

                            });

                    // A separate connector made with the protocol named by entry 21; it gets the
                    // TLS setup and is added beside the default one.
                    final Connector connector = new Connector(
                            strings[21]);
                    if (isHttp2Configured) {
                        http2ConfigureTlsConnectorProtocols(connector);
                    } else {
                        configureTlsConnectorProtocols(connector);
                    }
                    factory.addAdditionalTomcatConnectors(connector);
                } else {
                    factory.addConnectorCustomizers(
                            new TomcatConnectorCustomizer() {
                                @Override
                                public void customize(final Connector connector) {
                                    configureTlsConnectorProtocols(connector);
                                }

                            });
                }
            } else {
                factory.setAddress(listeningPort.getAddress());
                factory.addConnectorCustomizers(
                        new TomcatConnectorCustomizer() {

                            @Override
                            public void customize(final Connector connector) {
                                connector.setPort(cmdlineOptions
                                        .getListeningPort().getNumber());
                                // In the plain-only layout, entry 13 set to entry 19 takes the
                                // place of the entry 12 setting used when TLS also listens.
                                setConnectorProperty(connector, 
                                        strings[13],
                                        strings[19]);
                            }

                        });
            }
        };
    }

    private void addAccessLogValve(final TomcatServletWebServerFactory factory) {
        final PublisherConfiguration publisherConfig = cmdlineOptions
                .getPublisherConfiguration();
        // Logging is off when this option equals entry 9, ignoring case. equalsIgnoreCase is false
        // for null, so a null option keeps logging on.
        final String logging = publisherConfig
                .getString(strings[18]);
        // Entry 11 names the option holding the log file path, so when that name is absent no
        // valve is added.
        if (strings[11] != null && !strings[9].equalsIgnoreCase(logging)) {
            AccessLogValveDetails logDirectoriesAndConfig = prepareAccessLogDirectoriesAndConfig();
            final AccessLogValve valve = new AccessLogValve();
            // Lets the valve log request attributes, such as the client address that the
            // RemoteIpValve sets.
            valve.setRequestAttributesEnabled(true);
            logDirectoriesAndConfig.applyTo(valve);
            factory.addContextValves(valve);
        }
    }

    /**
     * Helper method to create and populate a {@link Ssl} object with the
     * configuration needed from the system properties.
     * 
     * @return {@link Ssl} a populated command-line-specific structure handier
     * than system properties.
     */
    private Ssl getSslConfiguration() {
        // Each property name comes from the table, and an absent name gives null without a lookup.
        final String keystorePath = strings[1] != null ? System.getProperty(strings[1]) : null;
        final String keystorePass = deobfuscate(strings[10]);
        final String keystoreAlias = strings[49] != null ? System
                .getProperty(strings[49], null) : null;
        Ssl ssl = new Ssl();
        ssl.setEnabled(true);
        if (keystoreAlias != null) {
            ssl.setKeyAlias(keystoreAlias);
        }
        ssl.setKeyStore(keystorePath);
        if (keystorePass != null) {
            ssl.setKeyStorePassword(keystorePass);
            // The same password is also used for the trust store.
            ssl.setTrustStorePassword(keystorePass);
        }
        return ssl;
    }

    /**
     * Helper method to deobfuscate a single string property from system
     * properties, with the additional change of then replacing the property in
     * system properties with its deobfuscated form.
     * 
     * @param property The property to deobfuscate.
     * @return {@link String} clear-text property.
     */
    private static String deobfuscate(final String property) {
        // A null or empty value is returned as is and leaves the system property untouched.
        String value = property != null ? System.getProperty(property) : null;
        if (value != null && !value.isEmpty()) {
            // The string form of Jetty's Password for this value is written back into the system
            // property and returned, so later reads of the property see this form.
            value = new Password(value).toString();
            System.setProperty(property, value);
        }
        return value;
    }

    /**
     * Resolves the access log location, creating its directory if needed, and
     * derives the valve's prefix, suffix and date format from the configured
     * file name.
     */
    private AccessLogValveDetails prepareAccessLogDirectoriesAndConfig() {
        final PublisherConfiguration publisherConfig = cmdlineOptions
                .getPublisherConfiguration();
        // The configured path may be a bare file name. Then getParentFile is null and the logging
        // directory supplies the parent, so access.log with directory /var/log/app becomes
        // /var/log/app/access.log.
        File logFile = new File(
                publisherConfig.getString(strings[11]));
        File parentDir = logFile.getParentFile();
        if (parentDir == null) {
            String loggingDirectory = LocallyDeployedServiceConfigurationImpl
                    .getLoggingDirectoryImpl();
            if (StringUtils.isBlank(loggingDirectory)) {
                throw new RuntimeException(strings[41]);
            }
            logFile = new File(loggingDirectory, logFile.getName());
            parentDir = logFile.getParentFile();
        }
        // The checks run in order: the path is absolute, it is not an existing directory, its
        // parent exists or can be made, and the parent is writable. Each failure throws
        // RuntimeException with the path.
        if (!logFile.isAbsolute()) {
            throw new RuntimeException(strings[5] + logFile);
        }
        if (logFile.isDirectory()) {
            throw new RuntimeException(strings[29] + logFile);
        }
        // mkdirs runs only when the parent is not yet a directory, and it also creates any missing
        // ancestors.
        if (!(parentDir.isDirectory() || parentDir.mkdirs())) {
            throw new RuntimeException(strings[30]
                    + parentDir.getAbsolutePath());
        }
        if (!parentDir.canWrite()) {
            throw new RuntimeException(strings[40] + logFile);
        }
        // Entry 17 is the regex that finds the date part of the file name. Entries 39, 32 and 20
        // are the date format, prefix and suffix used when it does not match.
        Pattern patdat = Pattern
                .compile(strings[17]);
        Matcher match = patdat.matcher(logFile.getName());
        String datmat = strings[39];
        String[] fileNameParts = { strings[32],
                strings[20] };
        if (match.find()) {
            datmat = match.group();
            // split treats the matched text as a regex and drops trailing empty strings. For a
            // name aMb with match M the parts are a and b. For aM only a is left, and the next
            // branch turns that into prefix a and an empty suffix.
            fileNameParts = logFile.getName().split(datmat);
            if (fileNameParts.length < 2 && fileNameParts.length == 1) {
                // When the name starts with the match, the single part becomes the suffix;
                // otherwise it becomes the prefix.
                boolean prefixFile = logFile.getName().startsWith(datmat);
                fileNameParts = new String[] { prefixFile ? "" : fileNameParts[0],
                        prefixFile ? fileNameParts[0] : "" };
            }
        }
        // The matched date text, or entry 39 when nothing matched, is passed on as the file date
        // format.
        return new AccessLogValveDetails(fileNameParts[0],
                fileNameParts[1],
                datmat
                        .replaceAll("",
                                ""),
                parentDir);

    }

    // Class-wide holder filled through setH2Properties; the static initializer resets it to null
    // before building the string table.
    private static H2DatabaseProperties[] h2Properties = null;

    public static void setH2Properties(H2DatabaseProperties[] tomcatProps) {
        h2Properties = tomcatProps;
    }

    public static H2DatabaseProperties[] getH2Properties() {
        return h2Properties;
    }

    // Class-wide holder with no default; the array reference is stored and returned as given.
    private static String[] prefixes = null;

    public static void setPrefixes(String[] newPrefixes) {
        prefixes = newPrefixes;
    }

    public static String[] getPrefixes() {
        return prefixes;
    }

    private static final String[] strings;

    // Decodes the packed string table: two blocks of length-prefixed
    // segments, each XOR-masked with its own seed.
    static {
        // Holds up to 50 entries. Slots that no segment reaches stay null, which is why callers
        // test entries against null before use.
        String[] decoded = new String[50];
        int count = 0;
        setH2Properties((H2DatabaseProperties[]) null);
        String packed = "";
        int packedLength = packed.length();
        // The first segment's length is preset, and each later length is read from the char just
        // before that segment.
        char segmentLength = '\u001d';
        int pos = -1;
        int seed = 49;
        boolean lastBlock = false;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 22;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 110;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                // Each char is XORed with the block's seed combined with a key chosen by its index
                // modulo 7, so indexes 1 and 8 share a key.
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // pos moves past the segment. While input remains, the char there gives the next
            // segment's length, and the increment at the top of the loop steps over it.
            if ((pos += segmentLength) < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // After the first block ends, the second is decoded with seed 99 into the same array,
            // continuing the count. lastBlock stops the loop after that block.
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u001d';
            pos = -1;
            seed = 99;
            lastBlock = true;
        }
        strings = decoded;
        // These derived statics are set only after strings is filled, because each one reads from
        // it.
        sslDefaultValue = strings[37];
        // Enabled protocols come from the system property named by entry 35, with entry 8 as the
        // default. Without that name, entry 8 is used directly.
        sslEnabledProtocols = strings[35] != null ? System.getProperty(strings[35],
                strings[8]) : strings[8];
        // The TLS profile is parsed once here and stays fixed for the life of the class.
        tlsProfile = TlsProfile.parse(strings[22]);
    }
}
