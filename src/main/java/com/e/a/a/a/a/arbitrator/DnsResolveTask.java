/*
 * Runnable that builds a socket address for a backup host and port and stores it in the session's
 * address map under the host name, logging failures instead of throwing them.
 */
package com.e.a.a.a.a.arbitrator;

import com.e.oraleval.core.util.Logger;

import java.net.InetSocketAddress;

	class DnsResolveTask implements Runnable {
		final OnlinePrivTask.OnlinePrivSession connection;
		final String host;
		final int port;

		DnsResolveTask(OnlinePrivTask.OnlinePrivSession mConnection, String backupServerIp, int backupServerPort) {
			this.connection = mConnection;
			this.host = backupServerIp;
			this.port = backupServerPort;
		}

		@Override
		public void run() {
			try {
				// The InetSocketAddress constructor tries to resolve the name, and an unresolved
				// host still produces an entry; only an exception, such as an out-of-range port,
				// leaves the map unchanged.
				InetSocketAddress address = new InetSocketAddress(host, port);
				connection.addresses.put(host, address);
			} catch (Exception e) {
				Logger.AppLog.error("OnlinePriv", "resolve dns", e);
			}
		}

	}
