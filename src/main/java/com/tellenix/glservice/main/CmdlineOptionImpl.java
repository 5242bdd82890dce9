package com.tellenix.glservice.main;

import com.tellenix.glservice.PublisherConfiguration;
import com.tellenix.glservice.db.H2DatabaseProperties;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.logging.LoggingStyle;
import com.tellenix.glservice.types.Port;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.HostId;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Parses the command line: the options of the service and the one command sent to a running server.
 * {@code -help} (or {@code -usage}) and {@code -version} answer through
 * {@link CmdlineOptionImpl$UsageException} and {@link CmdlineOptionImpl$VersionException}; an unknown
 * option is refused with the usage error.
 */
public class CmdlineOptionImpl implements CmdlineOptions {

	/** The commands to a running server. */
	public enum Command {
		NONE, SHUTDOWN, STATUS, ACTIVATE_RIGHTS, ACTIVATE_HOSTID, THRESHOLD, SERVER_ALIAS,
		OFFLINE_REQUEST, OFFLINE_RESPONSE, PERFORMANCE_DATA
	}

	private RunState runState = RunState.CONSOLE;
	private LoggingStyle loggingStyle = LoggingStyle.SYSTEMD;
	private Command command = Command.NONE;
	private String commandArgument;
	private Port listeningPort = new Port(7070);
	private Port tlsListeningPort = new Port(1443);
	private HostId activeHostId;
	private HostId backupServerId;
	private HostId overrideHostId;
	private final List<ActivationId> activationIds = new ArrayList<>();
	private Boolean capabilityPollingDisabled;
	private SslClientConfiguration sslClient;
	private final H2DatabaseProperties databaseProperties = new H2DatabaseProperties();
	private boolean resetDatabase;
	private String extendedHostIdSuffix;
	private String serverAlias;
	private File overrideDatabaseDirectory;
	private boolean performanceLogging;
	private boolean showSql;
	private boolean analyze;
	private String nativeDirectory;
	private Path saveAsPath;
	/** The publisher's settings are the system properties the server is started with. */
	private final PublisherConfiguration publisherConfiguration = new PublisherConfiguration(System.getProperties());

	/**
	 * @param args the command line
	 * @throws CmdlineOptionImpl$UsageException for -help, -usage, -version and a refused command line
	 * @throws IOException when a configuration file named on the command line can't be read
	 */
	public CmdlineOptionImpl(String[] args) throws IOException {
		for (int i = 0; i < args.length; i++) {
			String opt = args[i].startsWith("--") ? args[i].substring(1) : args[i];
			switch (opt.toLowerCase(Locale.ROOT)) {
			case "-help":
			case "-usage":
				throw new CmdlineOptionImpl$UsageException("", true);
			case "-version":
				throw new CmdlineOptionImpl$VersionException();
			case "-console": runState = RunState.CONSOLE; break;
			case "-service": runState = RunState.SERVICE; break;
			case "-service-update": runState = RunState.SERVICE_UPDATE; break;
			case "-logging": loggingStyle = loggingStyle(value(args, ++i, opt)); break;
			case "-port": listeningPort = port(value(args, ++i, opt)); break;
			case "-tls-port": tlsListeningPort = port(value(args, ++i, opt)); break;
			case "-hostid": activeHostId = hostid(value(args, ++i, opt)); break;
			case "-backup-hostid": backupServerId = hostid(value(args, ++i, opt)); break;
			case "-override-hostid": overrideHostId = hostid(value(args, ++i, opt)); break;
			case "-rights": activationIds.add(rightsId(value(args, ++i, opt))); break;
			case "-no-polling": capabilityPollingDisabled = Boolean.TRUE; break;
			case "-ssl-client": sslClient = new SslClientConfiguration(new File(value(args, ++i, opt))); break;
			case "-reset-db": resetDatabase = true; break;
			case "-hostid-suffix": extendedHostIdSuffix = value(args, ++i, opt); break;
			case "-alias": serverAlias = value(args, ++i, opt); break;
			case "-db-dir": overrideDatabaseDirectory = new File(value(args, ++i, opt)); break;
			case "-perf-log": performanceLogging = true; break;
			case "-show-sql": showSql = true; break;
			case "-analyze": analyze = true; break;
			case "-native-dir": nativeDirectory = value(args, ++i, opt); break;
			case "-save-as": saveAsPath = Paths.get(value(args, ++i, opt)); break;
			case "-shutdown": command(Command.SHUTDOWN, null); break;
			case "-status": command(Command.STATUS, null); break;
			case "-activate-rights": command(Command.ACTIVATE_RIGHTS, null); break;
			case "-activate-hostid": command(Command.ACTIVATE_HOSTID, value(args, ++i, opt)); break;
			case "-threshold": command(Command.THRESHOLD, value(args, ++i, opt)); break;
			case "-server-alias": command(Command.SERVER_ALIAS, value(args, ++i, opt)); break;
			case "-offline-request": command(Command.OFFLINE_REQUEST, null); break;
			case "-offline-response": command(Command.OFFLINE_RESPONSE, value(args, ++i, opt)); break;
			case "-performance-data": command(Command.PERFORMANCE_DATA, null); break;
			default:
				throw new CmdlineOptionImpl$UsageException("unknown option: " + args[i], false);
			}
		}
		if (command == Command.ACTIVATE_RIGHTS && activationIds.isEmpty())
			throw new CmdlineOptionImpl$UsageException("-activate-rights needs -rights", false);
	}

	/** Prints the message to standard error and ends the program with status 1. */
	static void errExit(String message) {
		System.err.println(message);
		System.exit(1);
	}

	private void command(Command c, String argument) {
		if (command != Command.NONE)
			throw new CmdlineOptionImpl$UsageException("only one command may be given", false);
		command = c;
		commandArgument = argument;
	}

	private static String value(String[] args, int i, String opt) {
		if (i >= args.length)
			throw new CmdlineOptionImpl$UsageException(opt + " needs a value", false);
		return args[i];
	}

	private static LoggingStyle loggingStyle(String name) {
		try {
			return LoggingStyle.valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_'));
		} catch (IllegalArgumentException e) {
			throw new CmdlineOptionImpl$UsageException("unknown logging style: " + name, false);
		}
	}

	private static Port port(String spec) {
		try {
			return new Port(spec);
		} catch (IllegalArgumentException e) {
			throw new CmdlineOptionImpl$UsageException("bad port: " + spec, false);
		}
	}

	static HostId hostid(String expression) {
		return new CmdlineOptionImpl$ParsedHostid(expression).hostid();
	}

	/** A rights id is {@code id} or {@code id:copies}. */
	private static ActivationId rightsId(String spec) {
		int colon = spec.lastIndexOf(':');
		try {
			return colon < 0 ? new ActivationId(spec, 1)
					: new ActivationId(spec.substring(0, colon), Integer.parseInt(spec.substring(colon + 1)));
		} catch (NumberFormatException e) {
			throw new CmdlineOptionImpl$UsageException("bad rights id: " + spec, false);
		}
	}

	public RunState getRunState() {
		return runState;
	}

	public LoggingStyle getLoggingStyle() {
		return loggingStyle;
	}

	public Command getCommand() {
		return command;
	}

	public String getCommandArgument() {
		return commandArgument;
	}

	/** @return the log threshold the threshold command names, empty when it names none */
	public Optional<LogLevel> getLogThreshold() {
		return com.tellenix.glservice.logging.LoggingBootstrap.parseThreshold(commandArgument);
	}

	@Override
	public Port getListeningPort() {
		return listeningPort;
	}

	@Override
	public Port getTlsListeningPort() {
		return tlsListeningPort;
	}

	@Override
	public HostId getActiveHostId() {
		return activeHostId;
	}

	@Override
	public HostId getBackupServerId() {
		return backupServerId;
	}

	@Override
	public HostId getOverrideHostId() {
		return overrideHostId;
	}

	@Override
	public List<ActivationId> getActivationIds() {
		return activationIds;
	}

	@Override
	public Boolean isCapabilityPollingDisabled() {
		return capabilityPollingDisabled;
	}

	@Override
	public boolean getSslHostVerify() {
		return sslClient != null && sslClient.hostVerification();
	}

	@Override
	public boolean getSslSelfSignedEnabled() {
		return sslClient != null && sslClient.allowSelfSigned();
	}

	@Override
	public H2DatabaseProperties getDatabaseProperties() {
		return databaseProperties;
	}

	@Override
	public boolean isResetDatabaseRequested() {
		return resetDatabase;
	}

	@Override
	public String getExtendedHostIdSuffix() {
		return extendedHostIdSuffix;
	}

	@Override
	public String getServerAlias() {
		return serverAlias;
	}

	@Override
	public File getOverrideDatabaseDirectory() {
		return overrideDatabaseDirectory;
	}

	@Override
	public boolean isPerformanceLoggingRequested() {
		return performanceLogging;
	}

	@Override
	public boolean isShowSqlEnabled() {
		return showSql;
	}

	@Override
	public boolean isAnalyzeEnabled() {
		return analyze;
	}

	@Override
	public Optional<String> getNativeDirectory() {
		return Optional.ofNullable(nativeDirectory);
	}

	@Override
	public Path getSaveAsPath() {
		return saveAsPath;
	}

	@Override
	public PublisherConfiguration getPublisherConfiguration() {
		return publisherConfiguration;
	}
}
