package com.garsadex.vpn.client.service.timeqry;

/**
 * Bytes received and sent since the session began.
 */
public class TrafficStats {

	public long rxBytes;

	public long txBytes;

	public TrafficStats(long rxBytes, long txBytes) {
		this.rxBytes = rxBytes;
		this.txBytes = txBytes;
	}
}
