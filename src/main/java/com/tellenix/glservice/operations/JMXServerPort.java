package com.tellenix.glservice.operations;

import com.tellenix.glservice.main.CmdlineOptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The RMI port of the running server's JMX operations. The server writes it to a file in its
 * trusted storage, one file for each listening port, where the command line reads it.
 */
final class JMXServerPort {

	private JMXServerPort() {
	}

	/**
	 * @return the port, 0 when no server has written one
	 */
	static int getServerRmiPort(CmdlineOptions opts, String trustedStoragePath) {
		try {
			byte[] port = Files.readAllBytes(portFile(opts, trustedStoragePath).toPath());
			return Integer.parseInt(new String(port, StandardCharsets.US_ASCII).trim());
		} catch (IOException | NumberFormatException e) {
			return 0;
		}
	}

	static void setServerRmiPort(CmdlineOptions opts, String trustedStoragePath, int port) throws IOException {
		Files.write(portFile(opts, trustedStoragePath).toPath(), Integer.toString(port).getBytes(StandardCharsets.US_ASCII));
	}

	private static File portFile(CmdlineOptions opts, String trustedStoragePath) {
		return new File(trustedStoragePath, "jmx-" + opts.getListeningPort().getNumber() + ".port");
	}
}
