/*
 * RMI registry whose server sockets bind only to the loopback address, so it accepts connections
 * only from this host.
 */
package com.tellenix.glservice.operations;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;

class LocalhostRmiRegistry implements RMIServerSocketFactory {

	static void createRegistry(int port) throws IOException {
		LocateRegistry.createRegistry(
			port, RMISocketFactory.getDefaultSocketFactory(), new LocalhostRmiRegistry());
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// A backlog of 0 lets ServerSocket use its default queue length.
		return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
	}

}
