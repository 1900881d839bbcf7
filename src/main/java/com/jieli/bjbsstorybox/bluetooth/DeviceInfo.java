/*
 * Mutable holder of device properties with plain getters and setters and no validation. Most
 * fields default to zero or null. type starts at -1 and stSdk at true. The values are whatever
 * callers set; nothing here reads them from a device.
 */
package com.jieli.bjbsstorybox.bluetooth;

public class DeviceInfo {

	private String version;

	private int battery;

	private int maxVolume;

	private int volume;

	/**
	 * Kept as a byte, unlike the int counters around it.
	 */
	private byte currentDevIndex;

	private int cluster;

	/**
	 * Reads -1 until setType is called, so an unset type is told apart from 0.
	 */
	private int type = -1;

	private String license;

	private byte deviceFun;

	/**
	 * The fuctionMask spelling is shared by the field, getter and setter, so callers must use it
	 * as written.
	 */
	private int fuctionMask;

	private String protocolVersion;

	/**
	 * Defaults to true, so isStSdk() reports true until setStSdk(false) is called.
	 */
	private boolean stSdk = true;

	private String name;

	public void setFuctionMask(int fuctionMask) {
		this.fuctionMask = fuctionMask;
	}

	public int getFuctionMask() {
		return fuctionMask;
	}

	public void setCluster(int cluster) {
		this.cluster = cluster;
	}

	public int getCluster() {
		return cluster;
	}

	public void setCurrentDevIndex(byte currentDevIndex) {
		this.currentDevIndex = currentDevIndex;
	}

	public byte getCurrentDevIndex() {
		return currentDevIndex;
	}


	public DeviceInfo() {
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the license
	 */
	public String getLicense() {
		return license;
	}

	/**
	 * @param license the license to set
	 */
	public void setLicense(String license) {
		this.license = license;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}


	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getBattery() {
		return battery;
	}

	public int getMaxVolume() {
		return maxVolume;
	}

	public void setMaxVolume(int maxVolume) {
		this.maxVolume = maxVolume;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setDeviceFun(byte deviceFun) {
		this.deviceFun = deviceFun;
	}

	public byte getDeviceFun() {
		return deviceFun;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setStSdk(boolean stSdk) {
		this.stSdk = stSdk;
	}

	public boolean isStSdk() {
		return stSdk;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}


}
