/*
 * Parses one data row of the Linux ARP table into its columns, and treats two rows as the same
 * device when their IP addresses match.
 */
package it.bribenia.walkietooth.tethering;

/**
 * A small class for storing info about devices connected to the hotspot.
 */
public class ConnectedDevice {

	private String ipAddress;
	private int hwType;
	private int flags;
	private String macAddress;
	private String type;

	public ConnectedDevice(String raw) {
		// Runs of spaces count as one separator; a row with fewer than six fields throws, and
		// Integer.decode accepts the table's 0x-prefixed hex, so "0x2" gives 2.
		String[] fields = raw.split(" +");
		ipAddress = fields[0];
		hwType = Integer.decode(fields[1]);
		flags = Integer.decode(fields[2]);
		macAddress = fields[3];
		// Index 4, the mask column, is skipped.
		type = fields[5];
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getHwType() {
		return hwType;
	}

	public int getFlags() {
		return flags;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) ||
			(obj != null && obj instanceof ConnectedDevice &&
				ipAddress != null &&
				ipAddress.equals(((ConnectedDevice) obj).getIpAddress()));
	}
}
