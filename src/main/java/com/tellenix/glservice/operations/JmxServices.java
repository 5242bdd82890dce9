/*
 * Sends commands to a running server's operations MXBean over JMX on the loopback address. Each
 * public method wraps its remote call in a JMXProxyActions lambda and passes it to
 * performOperation. performOperation finds the RMI port, gets credentials from the vault,
 * connects, builds the proxy, runs the action and closes the connector. The static initializer
 * fills the string table, logger and vault before any method can run, and URLs, object names, the
 * environment key and log messages all come from that table. Several commands write bytes returned
 * by the server to the save-as path taken from the options.
 */
package com.tellenix.glservice.operations;

import com.tellenix.CredentialVault;
import com.tellenix.glservice.asc.TraSingleton;
import com.tellenix.glservice.jconfig.LocallyDeployedServiceConfigurationImpl;
import com.tellenix.glservice.logging.LogLevel;
import com.tellenix.glservice.main.CmdlineOptions;
import com.tellenix.lm.binary.ActivationId;
import com.tellenix.lm.binary.HostId;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.JMX;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.ServiceUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxServices {

	private static final Logger log;

	private static final CredentialVault traSingleton;


	/**
	 * Builds the URL from table pieces placed around the loopback address, which is used twice,
	 * and the given RMI port, so the client only connects to a server on this host.
	 */
	public static JMXServiceURL jmxUrl(int rmiPort) throws MalformedURLException {
		InetAddress localhost = InetAddress.getLoopbackAddress();
		String localhostString = localhost.getHostAddress();
		String url =
			strings[8] + localhostString + strings[20] + localhostString +
			':' + rmiPort + strings[12];
		return new JMXServiceURL(url);
	}

	/**
	 * Returns true only when the action finished without throwing, and every caught failure
	 * returns false. With ll set, no error-level logs are written: MalformedObjectName and MBean
	 * failures still log at debug, EOF is silent and other IOExceptions return at once.
	 * MalformedURLException from jmxUrl is an IOException and lands in the last catch.
	 */
	private static boolean performOperation(CmdlineOptions opts, JMXProxyActions action,
			boolean ll) {
		// The port comes from the options together with the trusted storage path, so client and
		// server agree without it being passed in.
		int rmiPort = JMXServerPort.getServerRmiPort(
				opts,
				LocallyDeployedServiceConfigurationImpl.getTrustedStoragePathImpl());
		try {
			// Credentials are fetched from the vault on every call, not cached, and go to the
			// connector as one array under a single environment key.
			String auth_s[] = new String[] {
					traSingleton.getCredential(81889793), traSingleton.getCredential(56598401)
			};
			Map<String, String[]> auth = Collections.<String, String[]>singletonMap(strings[5], auth_s);
			// try-with-resources closes the connector even when the action throws.
			try (JMXConnector connector = JMXConnectorFactory.connect(jmxUrl(rmiPort), auth)) {
				MBeanServerConnection mbsc = connector.getMBeanServerConnection();
				// Each method call on this proxy is a remote call, so IOExceptions raised inside
				// the action reach the outer catch.
				UllsOperationsMXBean ulls = JMX.newMXBeanProxy(
					mbsc,
					new ObjectName(strings[16]),
					UllsOperationsMXBean.class);
				action.invoke(ulls);
				return true;
			}
		} catch (MalformedObjectNameException e) {
			log.debug(strings[2], e);
			if (!ll) log.error(strings[13], e);
		} catch (MBeanException e) {
			log.debug(strings[13], e);
			// Logs the target exception, the cause raised on the server side, rather than the
			// wrapper.
			if (!ll) log.error(e.getTargetException().toString());
		} catch (EOFException e) {
			if (!ll) log.error(strings[13], e);
		} catch (IOException e) {
			if (ll) return false;
			// A ServiceUnavailableException cause gets a one-line message without a stack trace.
			if (e.getCause() instanceof ServiceUnavailableException) {
				log.error(strings[1]);
			} else {
				log.error(strings[13], e);
			}
		}
		return false;
	}

	public static void requestServerShutdown(CmdlineOptions opts) {
		log.info(strings[14]);
		JMXProxyActions action = (ulls) -> ulls.doShutdown();
		// Quiet mode is used and the result is ignored, so a failed shutdown request is not
		// reported here.
		performOperation(opts, action, true);
	}

	public static void setServerActiveHostId(CmdlineOptions opts, final HostId hostid) {
		log.info(strings[10]);
		JMXProxyActions action = (ulls) -> ulls.activateServerHostId(hostid.getValue(), hostid.getType());
		performOperation(opts, action, false);
	}

	/**
	 * Sends both listening ports from the options and runs quietly, so the caller learns of
	 * failure only through the false result.
	 */
	public static boolean status(CmdlineOptions opts) {
		JMXProxyActions action = (ulls) ->
			ulls.status(opts.getListeningPort().getNumber(), opts.getTlsListeningPort().getNumber());
		return performOperation(opts, action, true);
	}

	public static boolean activateRightsId(
		CmdlineOptions opts, final List<ActivationId> rightsids) {
		log.debug(strings[4]);
		Path saveAsPath = opts.getSaveAsPath();
		// With no save-as path, rights are activated online. With one, the server returns an
		// offline request that is written to that file.
		if (saveAsPath == null) {
			JMXProxyActions action = (ulls) -> {
				ulls.activateRightsIds(MXRightsId.fromRights(rightsids));
			};
			return performOperation(opts, action, true);
		}
		JMXProxyActions offlineact = (ulls) -> {
			byte[] rsp = ulls.offlineActivateRightsIds(MXRightsId.fromRights(rightsids));
			// A null response is logged but does not throw, so the method still returns true.
			if (rsp != null) {
				Files.write(saveAsPath, rsp);
			} else {
				log.error(strings[11]);
			}
		};
		return performOperation(opts, offlineact, false);
		
	}

	public static boolean setLogThreshold(CmdlineOptions opts, final LogLevel logLevel) {
		log.debug(strings[9]);
		return performOperation(opts, (ulls) -> ulls.setLogThreshold(logLevel.toString()), false);
	}

	public static boolean setServerAlias(CmdlineOptions opts, String alias) {
		log.debug(strings[0]);
		return performOperation(opts, (ulls) -> ulls.setServerAlias(alias), false);
	}

	public static boolean offlineCapabilityRequest(CmdlineOptions opts) {
		log.info(strings[3]);
		Path saveAsPath = opts.getSaveAsPath();
		// The missing path is detected before any connection is opened.
		if (saveAsPath == null) {
			log.error(strings[6]);
			return true;
		}
		JMXProxyActions action = (ulls) -> {
			byte[] rsp = ulls.offlineCapabilityRequest();
			if (rsp != null) {
				log.info(strings[7] + saveAsPath);
				Files.write(saveAsPath, rsp);
			} else {
				log.error(strings[15]);
			}
		};
		return performOperation(opts, action, false);
		
	}

	public static boolean offlineCapabilityResponse(CmdlineOptions opts, Path responsePath) {
		log.debug(strings[17] + responsePath);
		try {
			// The whole file is read into memory before connecting, and a read failure skips the
			// server call entirely.
			byte[] rsp = Files.readAllBytes(responsePath);
			JMXProxyActions action = (ulls) -> ulls.offlineCapabilityResponse(rsp);
			return performOperation(opts, action, false);
		} catch (IOException e) {
			log.error(strings[18]);
		}
		return true;
	}

	public static boolean performanceData(CmdlineOptions opts) {
		log.debug(strings[19]);
		Path saveAsPath = opts.getSaveAsPath();
		// The response is always logged at info, then written as UTF-8 to the save-as path or
		// printed to standard output.
		JMXProxyActions action = (ulls) -> {
			String rsp = ulls.performanceData();
			log.info(rsp);
			if (saveAsPath != null) {
				Files.write(saveAsPath, rsp.getBytes(StandardCharsets.UTF_8));
			} else {
				System.out.println(rsp);
			}
		};
		return performOperation(opts, action, false);
	}

    /**
     * Looked up by fixed index throughout the class, so entry order must not change.
     */
    private static final String[] strings;
    // Decodes the string table from two encoded blocks; each segment after the
    // first is prefixed by its length.
    static {
        String[] ss = new String[21];
        int x = 0;
        String[] blocks = { "", "" };
        int[] firstLengths = { 20, 24 };
        int[] keys = { 58, 4 };
        for (int block = 0; block < blocks.length; block++) {
            String s = blocks[block];
            int y = firstLengths[block];
            int dk = -1;
            while (s.length() > 0) {
                // dk starts at -1, so pre-increment gives 0 for the first segment. Later, dk
                // points at a length char, and the pre-increment skips it before reading the
                // segment.
                char[] c = s.substring(++dk, dk + y).toCharArray();
                for (int i = 0; i < c.length; i++) {
                    // A seven-entry mask repeats along each segment and is combined with the
                    // block's key.
                    int z = switch (i % 7) {
                        case 0 -> 75;
                        case 1 -> 100;
                        case 2 -> 96;
                        case 3 -> 12;
                        case 4 -> 12;
                        case 5 -> 119;
                        default -> 76;
                    };
                    c[i] ^= keys[block] ^ z;
                }
                // Interned so equal table entries share one instance.
                ss[x++] = new String(c).intern();
                if ((dk += y) >= s.length()) break;
                // The char after a segment holds the next segment's length, which bounds the
                // following substring.
                y = s.charAt(dk);
            }
        }
        strings = ss;
        log = LoggerFactory.getLogger(JmxServices.class);
        traSingleton = TraSingleton.getInstance();
    }
}
