/*
 * Single-method callback that signals a completed connection with no arguments.
 */
package com.jieli.bjbsstorybox.bluetooth;

/**
 * @Desc: 检测是否连接成功
 **/
public interface ConnectedCheck {
	void connected();
}
