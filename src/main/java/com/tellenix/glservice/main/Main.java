package com.tellenix.glservice.main;

import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;
import com.tellenix.glservice.logging.LoggingBootstrap;
import com.tellenix.glservice.logging.LoggingStyle;
import com.tellenix.glservice.operations.JmxServices;

import java.io.File;
import java.nio.file.Paths;

import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * The program's start: parses the command line, sets up logging in the chosen style, then either
 * sends the one command to a running server or runs the service in the chosen state.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		CmdlineOptionImpl opts;
		try {
			opts = new CmdlineOptionImpl(args);
		} catch (CmdlineOptionImpl$UsageException e) {
			e.print();
			System.exit(e instanceof CmdlineOptionImpl$VersionException ? 0 : 1);
			return;
		}
		setupLogging(opts.getLoggingStyle());
		LocallyDeployedServiceConfigurationImpl.setCmdlineOptions(opts);
		if (opts.getCommand() != CmdlineOptionImpl.Command.NONE) {
			boolean done;
			try {
				done = runCommand(opts);
			} catch (SecurityException e) {
				// the running server's credentials were refused
				System.err.println(e.getMessage());
				done = false;
			}
			System.exit(done ? 0 : 1);
			return;
		}
		switch (Main$1.$SwitchMap$com$tellenix$glservice$main$RunState[opts.getRunState().ordinal()]) {
		case 1:
		case 2:
		case 3:
			// as a service, the server also offers its operations over JMX (ServiceModeConfiguration)
			new SpringApplicationBuilder(WebAppInitializer.class)
					.profiles(opts.getRunState() == RunState.CONSOLE ? new String[0] : new String[] {"service"}).run(args);
			break;
		default:
			System.exit(1);
		}
	}

	private static void setupLogging(LoggingStyle style) {
		LoggingBootstrap.initialize(Main.class.getSimpleName());
		String logDirectory = new File(System.getProperty("user.dir"), "logs").getAbsolutePath();
		switch (Main$1.$SwitchMap$com$tellenix$glservice$logging$LoggingStyle[style.ordinal()]) {
		case 2:
		case 3:
			LoggingBootstrap.setLogFile(logDirectory, false, true);
			break;
		case 4:
		case 5:
			LoggingBootstrap.setLogFile(logDirectory, false, false);
			break;
		default:
			break;
		}
		LoggingBootstrap.configureFromResource(style.getConfiguration());
	}

	private static boolean runCommand(CmdlineOptionImpl opts) {
		switch (opts.getCommand().name()) {
		case "SHUTDOWN":
			JmxServices.requestServerShutdown(opts);
			return true;
		case "STATUS":
			return JmxServices.status(opts);
		case "ACTIVATE_RIGHTS":
			return JmxServices.activateRightsId(opts, opts.getActivationIds());
		case "ACTIVATE_HOSTID":
			JmxServices.setServerActiveHostId(opts, CmdlineOptionImpl.hostid(opts.getCommandArgument()));
			return true;
		case "THRESHOLD":
			return opts.getLogThreshold().map(level -> JmxServices.setLogThreshold(opts, level)).orElse(false);
		case "SERVER_ALIAS":
			return JmxServices.setServerAlias(opts, opts.getCommandArgument());
		case "OFFLINE_REQUEST":
			return JmxServices.offlineCapabilityRequest(opts);
		case "OFFLINE_RESPONSE":
			return JmxServices.offlineCapabilityResponse(opts, Paths.get(opts.getCommandArgument()));
		case "PERFORMANCE_DATA":
			return JmxServices.performanceData(opts);
		default:
			return false;
		}
	}
}
