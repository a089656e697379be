// Stand-in for the RDP engine (com.garsadex.vpn.rdp.proto), a remote-desktop renderer and protocol
// that is not rebuilt here.
// A session "connects" with a plain TCP connect to the resource's host and port, keeps the list
// of program windows it launched or the host announced (text lines "window <status> <title>"),
// records the input it takes without drawing, and reports what happens through its
// EventListener. The configuration query answers with the visit bundle, completed with the
// resource's host, port and a server id from the provider's server list, or with error 8 (no such resource)
// or 2 (the host refuses connections).
package com.garsadex.vpn.rdp.proto;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garsadex.vpn.client.rdp.RdpServerAddressProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RdpProtocol {

	/** Session event bits, as the client reads them. */
	public static final int CONNECTED = 0x10000000;
	public static final int DISCONNECTED = 0x20000000;
	public static final int FAILED = 0x40000000;

	public interface EventListener {
		void onSessionEvent(int event);

		/** event 1 program added, 2 program closed. */
		void onProgramEvent(long programId, int event);
	}

	private final RdpSessionInfo info;
	private Socket socket = null;
	private Thread thread = null;
	private volatile boolean closing = false;
	private long nextProgramId = 1;
	private final java.util.List<int[]> inputs = new java.util.ArrayList<int[]>();

	private final EventListener listener;

	public RdpProtocol(Options options, EventListener listener) {
		info = new RdpSessionInfo(options);
		this.listener = listener;
	}

	/**
	 * Answers the resource configuration query with message 13: the visit bundle with the host and
	 * port of the resource (from the provider's server list when the visit names none), error 0
	 * and, for a virtual desktop, state 3 (the desktop is up). A resource not in the list gives
	 * error 8, a host that refuses the connection error 2.
	 */
	public static void queryConfig(final Bundle bundle, final RdpServerAddressProvider provider, final Handler handler) {
		final Bundle result = new Bundle(bundle);
		if (result.getString("ip") == null) {
			for (Object item : provider.getServerList()) {
				java.util.Map rc = (java.util.Map) item;
				if (String.valueOf(bundle.getInt("rcid")).equals(rc.get("id"))) {
					result.putString("ip", String.valueOf(rc.get("host")));
					java.util.List ports = (java.util.List) rc.get("ports");
					if (ports != null && !ports.isEmpty()) {
						result.putInt("port", Integer.parseInt(String.valueOf(((java.util.Map) ports.get(0)).get("port_from"))));
					}
				}
			}
		}
		Thread query = new Thread("rdp-query") {
			@Override
			public void run() {
				int error = 0;
				if (result.getString("ip") == null) {
					error = 8;
				} else {
					Socket probe = new Socket();
					try {
						probe.connect(new InetSocketAddress(result.getString("ip"), result.getInt("port", 3389)), 5000);
					} catch (IOException e) {
						error = 2;
					}
					closeQuietly(probe);
				}
				result.putInt("error", error);
				// Apps of the same host share its server id, so a later visit can reuse the session.
				if (error == 0 && result.getInt("serverid") == 0) {
					result.putInt("serverid", ((result.getString("ip") + ":" + result.getInt("port", 3389)).hashCode() & 0x7fffffff) | 1);
				}
				if (bundle.getInt("rctype") == 4) {
					result.putInt("state", 3);
				}
				Message msg = handler.obtainMessage(13);
				msg.setData(result);
				handler.sendMessage(msg);
			}
		};
		query.setDaemon(true);
		query.start();
	}

	/** A delayed retry of a visit: the query is run again. */
	public static void handleCommand(Bundle bundle, RdpServerAddressProvider provider, Handler handler) {
		queryConfig(bundle, provider, handler);
	}

	public static void cancelQuery(Handler handler) {
		handler.removeMessages(13);
	}

	public static void release() {
		com.garsadex.vpn.rdp.proto.channels.eim.ChannelManager.reset();
	}

	public RdpSessionInfo getSessionInfo() {
		return info;
	}

	public RdpSessionInfo getChannels() {
		return info;
	}

	public synchronized boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Connects on a worker thread and reports CONNECTED, then DISCONNECTED when the host closes
	 * the connection, or FAILED when it cannot be reached.
	 */
	public synchronized void connect() {
		disconnect();
		closing = false;
		final Options options = info.options;
		thread = new Thread("rdp-" + options.ip + ":" + options.port) {
			@Override
			public void run() {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(options.ip, options.port), 10000);
				} catch (IOException e) {
					closeQuietly(s);
					if (!closing) {
						listener.onSessionEvent(FAILED);
					}
					return;
				}
				synchronized (RdpProtocol.this) {
					if (closing) {
						closeQuietly(s);
						return;
					}
					socket = s;
				}
				info.eimVChannel.setDisconnected(false);
				if (options.newRapp && (options.rcType == 2 || options.rcType == 5)) {
					launchApp(options.rcName);
				}
				listener.onSessionEvent(CONNECTED);
				try {
					// The remote screen is not decoded; the host may announce program windows as
					// text lines "window <status> <title>".
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						String[] parts = line.split(" ", 3);
						if (parts.length == 3 && parts[0].equals("window")) {
							launchApp(parts[2], Integer.parseInt(parts[1]));
						}
					}
				} catch (IOException | NumberFormatException e) {
					// connection dropped
				}
				info.eimVChannel.setDisconnected(true);
				closeQuietly(s);
				if (!closing) {
					listener.onSessionEvent(DISCONNECTED);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void disconnect() {
		closing = true;
		info.eimVChannel.setDisconnected(true);
		if (socket != null) {
			closeQuietly(socket);
			socket = null;
		}
	}

	/** Launches the visit's app in this session as a new program window. */
	public void launchApp(Bundle bundle) {
		info.options.setRappParam(bundle);
		launchApp(info.options.rcName);
	}

	private void launchApp(String title) {
		launchApp(title, 1);
	}

	private void launchApp(String title, int status) {
		RdpProgramInfo program = new RdpProgramInfo();
		program.status = status;
		synchronized (info.rdpProgramMap) {
			program.programId = nextProgramId++;
			program.windowId = (int) program.programId;
			program.title = title == null ? "" : title;
			info.rdpProgramMap.put(program.programId, program);
		}
		listener.onProgramEvent(program.programId, 1);
	}

	/** 61474 and 61476 close a program window; 61475 brings it to the front. */
	public void sendCommand(int command, long programId) {
		if (command != 61474 && command != 61476) {
			return;
		}
		Object removed;
		synchronized (info.rdpProgramMap) {
			removed = info.rdpProgramMap.remove(programId);
		}
		if (removed != null) {
			listener.onProgramEvent(programId, 2);
		}
	}

	/**
	 * Input is taken while connected and recorded as {type, flags, code}; the stand-in has no
	 * remote screen to apply it to.
	 */
	public boolean sendInput(int type, int flags, int code) {
		if (!isConnected()) {
			return false;
		}
		synchronized (inputs) {
			inputs.add(new int[] {type, flags, code});
		}
		return true;
	}

	/** The input taken so far, oldest first. */
	public java.util.List<int[]> getInputs() {
		synchronized (inputs) {
			return new java.util.ArrayList<int[]>(inputs);
		}
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
