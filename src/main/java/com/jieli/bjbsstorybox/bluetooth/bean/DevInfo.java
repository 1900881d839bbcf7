package com.jieli.bjbsstorybox.bluetooth.bean;

/**
 * Device information event; no field of it is read or written.
 */
public class DevInfo {
}
