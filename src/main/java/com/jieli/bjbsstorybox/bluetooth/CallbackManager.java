/*
 * Attaches itself to the JL_BluetoothManager singleton as an event listener when constructed, and
 * fans each library event out to every registered BluetoothEventCallbackImpl through
 * handleCallback. On a connection with status 1 it makes sure device target info exists: it uses
 * the cached DeviceStatusManager entry, or else requests it with GetTargetInfoCmd. It then stores
 * the info in BluetoothClient and raises a mandatory-upgrade event when flagged. Device commands
 * with id 9 carry attribute lists, which handlerAttrChange decodes into typed beans and dispatches
 * through the handel methods. release() detaches it from the manager.
 */
package com.jieli.bjbsstorybox.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bjbsstorybox.bluetooth.bean.BatteryInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.Channel;
import com.jieli.bjbsstorybox.bluetooth.bean.EqInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.FileFormatInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.FmStatusInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.MusicNameInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.MusicStatusInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.PlayModeInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.VolumeInfo;
import com.jieli.bjbsstorybox.utils.ContextUtil;
import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.GetTargetInfoCmd;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.bean.parameter.GetTargetInfoParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.tool.DeviceStatusManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.component.Logcat;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CallbackManager implements IBluetoothEventListener {
	/**
	 * CopyOnWriteArraySet ignores duplicate registrations and lets handleCallback iterate a
	 * snapshot, so a listener may register or unregister others during dispatch without a
	 * ConcurrentModificationException.
	 */
	private Set<BluetoothEventCallbackImpl> set = new CopyOnWriteArraySet<>();

	public CallbackManager()
	{
		// Registration happens as a side effect of construction; the instance receives events
		// until release() is called.
		JL_BluetoothManager.getInstance(ContextUtil.getContext()).addEventListener(this);
	}
	public void release() {
		// After this no library events arrive, and the cleared set means the handel methods also
		// reach nobody.
		JL_BluetoothManager.getInstance(ContextUtil.getContext()).removeEventListener(this);
		set.clear();
	}


	public void registerEventListener(BluetoothEventCallbackImpl mEventCallback) {
		set.add(mEventCallback);
	}

	public void unregisterEventListener(BluetoothEventCallbackImpl mEventCallback) {
		set.remove(mEventCallback);
	}

	@Override
	public void onAdapterStatus(final boolean bEnabled, final boolean bHasBle) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onAdapterStatus(bEnabled, bHasBle);
			}
		});
	}

	@Override
	public void onDiscoveryStatus(final boolean bDevice, final boolean bStart) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onDiscoveryStatus(bDevice, bStart);
			}
		});
	}

	@Override
	public void onDiscovery(final BluetoothDevice device) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onDiscovery(device);
			}
		});
	}

	@Override
	public void onBondStatus(final BluetoothDevice device, final int status) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onBondStatus(device, status);
			}
		});
	}

	@Override
	public void onConnection(final BluetoothDevice device, final int status) {
		// Only status 1 triggers the device-info lookup; every status still reaches listeners
		// below.
		if (status == 1) {
			TargetInfoResponse info = DeviceStatusManager.getInstance().getDeviceInfo(device);
			JL_Log.e("CallbackManager", "-onConnection- connect success, device : " + BluetoothUtil.printBtDeviceInfo(device) +
					"\nDeviceInfo : " + info);
			// No cached info, so the info is requested with a 2000 timeout argument; listeners'
			// onConnection is dispatched without waiting, so BluetoothClient's device info can
			// still be unset when they run.
			if (info == null) {
				BluetoothClient.getInstance().sendCommandAsync(new GetTargetInfoCmd(new GetTargetInfoParam(-1)), 2000, new CommandCallback() {

					@Override
					public void onCommandResponse(CommandBase command) {
						JL_Log.d("CallbackManager", "onCommandResponse : " + command);
						// Only status 0 is processed; other statuses and onErrCode just log,
						// leaving BluetoothClient without device info.
						if (command.getStatus() == 0) {
							TargetInfoResponse response = ((GetTargetInfoCmd) command).getResponse();
							if (response != null) {
								// The response is stored both per device in DeviceStatusManager
								// and in BluetoothClient before any upgrade event, so upgrade
								// listeners can read it.
								DeviceStatusManager.getInstance().updateDeviceTargetInfo(device, response);

								BluetoothClient.getInstance().setDeviceInfo(response);
								if (response.getMandatoryUpgradeFlag() == 1) {
									handleMandatoryUpgrade();
								}
							}
						}
					}

					@Override
					public void onErrCode(BaseError error) {
						JL_Log.w("CallbackManager", "onErrCode : " + error);
					}
				});
			} else {
				// In the cached path the upgrade event fires before setDeviceInfo, the reverse of
				// the async path.
				if (info.getMandatoryUpgradeFlag() == 1) {
					handleMandatoryUpgrade();
				}

				BluetoothClient.getInstance().setDeviceInfo(info);
			}

		}
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onConnection(device, status);
			}
		});
	}

	@Override
	public void onA2dpStatus(final BluetoothDevice device, final int status) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onA2dpStatus(device, status);
			}
		});
	}

	@Override
	public void onHfpStatus(final BluetoothDevice device, final int status) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onHfpStatus(device, status);
			}
		});
	}

	@Override
	public void onSppStatus(final BluetoothDevice device, final int status) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onSppStatus(device, status);
			}
		});
	}

	@Override
	public void onDeviceCommand(final BluetoothDevice device, final CommandBase cmd) {
		// Listeners get the raw command first; attribute decoding and the typed events it produces
		// come after.
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onDeviceCommand(device, cmd);
			}
		});

		// Id 9 is treated as UpdateSysInfoCmd; its function byte selects the attribute layout in
		// handlerAttrChange.
		if (cmd.getId() == 9) {
			UpdateSysInfoParam param = ((UpdateSysInfoCmd) cmd).getParam();
			List<AttrBean> attrBeanList = param.getAttrBeanList();
			handlerAttrChange(param.getFunction(), attrBeanList);
		}
	}

	@Override
	public void onDeviceData(final BluetoothDevice device, final byte[] data) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onDeviceData(device, data);
			}
		});
	}

	@Override
	public void onDeviceVoiceData(final BluetoothDevice device, final byte[] data) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onDeviceVoiceData(device, data);
			}
		});
	}

	@Override
	public void onDeviceVadEnd(final BluetoothDevice device) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onDeviceVadEnd(device);
			}
		});
	}

	/**
	 * Intentionally dispatches nothing, so no registered listener sees this event.
	 */
	@Override
	public void onShowDialog(final BluetoothDevice device, final BleScanMessage bleScanMessage) {

	}

	@Override
	public void onError(final BaseError error) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onError(error);
			}
		});
	}

	/**
	 * Runs the action on each listener of the current snapshot in turn; an exception thrown by one
	 * listener propagates and skips the rest.
	 */
	public void handleCallback(Action action) {
		for (BluetoothEventCallbackImpl eventCallback : set) {
			action.action(eventCallback);
		}
	}

	/**
	 * Each handel method wraps its bean in an Action and fans it out unchanged; they are public so
	 * other code can raise these events too.
	 */
	public void handelMusicStatusChange(final MusicStatusInfo musicStatusInfo) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onMusicStatusChange(musicStatusInfo);
			}
		});
	}

	public void handelMusicNameChange(final MusicNameInfo musicNameInfo) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onMusicNameChange(musicNameInfo);
			}
		});
	}

	public void handelPlayModeChange(final PlayModeInfo playModeInfo) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onPlayModeChange(playModeInfo);
			}
		});
	}

	public void handelBatteryChange(final BatteryInfo batteryInfo) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onBatteryChange(batteryInfo);
			}
		});
	}

	public void handelVolumeChange(final VolumeInfo volumeInfo) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onVolumeChange(volumeInfo);
			}
		});
	}

	/**
	 * Private, so EQ events are produced only by decoding EQ attributes below.
	 */
	private void handelEqChange(final EqInfo eqInfo) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onEqChange(eqInfo);
			}
		});
	}

	public void handelModeChange(final byte mode) {
		JL_Log.e("sen", "handelModeChange:" + mode);
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onDeviceFunChange(mode);
			}
		});
	}

	public void handelFileFormatChange(final FileFormatInfo fileFormatInfo) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onFileFormatChange(fileFormatInfo);
			}
		});
	}

	public void handelAuxStatusChange(final boolean isplay) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onAuxStatusChange(isplay);
			}
		});
	}


	/**
	 * Called from both branches of onConnection when the mandatory upgrade flag is 1.
	 */
	public void handleMandatoryUpgrade() {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onMandatoryUpgrade();
			}
		});
	}

	public void handelFmChannelListChange(final List<Channel> channels) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onFmChannelsChange(channels);
			}
		});
	}

	public void handelFmStatusChange(final FmStatusInfo fmStatusInfo) {
		handleCallback(new Action() {
			@Override
			public void action(BluetoothEventCallbackImpl listener) {
				listener.onFmStatusChange(fmStatusInfo);
			}
		});
	}

	/**
	 * Function 1 carries music attributes, -1 (byte 0xFF) system attributes, 3 aux and 4 FM; other
	 * functions and attribute types are ignored. Nothing is decoded until BluetoothClient has
	 * device info, because volume decoding needs its max volume.
	 */
	public void handlerAttrChange(byte function, List<AttrBean> attrBeans) {

		if (BluetoothClient.getInstance().getDeviceInfo() == null || attrBeans == null) {
			return;
		}
		if (function == 1) {
			for (AttrBean attrBean : attrBeans) {
				switch (attrBean.getType()) {
					case 0://播放信息
						// Needs 9 bytes: bit 0 of byte 0 is the play flag, bytes 1 to 4 the total
						// time and bytes 5 to 8 the current time, both multiplied by 1000, so a
						// decoded 60 becomes 60000.
						if (!hasLength(attrBean.getAttrData(), 9)) {
							break;
						}
						boolean isplay = (attrBean.getAttrData()[0] & 0x01) == 0x01;//isplay
						byte[] buffer = new byte[4];
						System.arraycopy(attrBean.getAttrData(), 1, buffer, 0, buffer.length);
						int totalTime = CHexConver.bytesToInt(buffer) * 1000;//总时间s
						System.arraycopy(attrBean.getAttrData(), 5, buffer, 0, buffer.length);
						int currTime = CHexConver.bytesToInt(buffer) * 1000;//当前时间s

						// Mode is read from the last byte of the attribute, whatever its length.
						byte mode = attrBean.getAttrData()[attrBean.getAttrData().length - 1];

						handelMusicStatusChange(new MusicStatusInfo(isplay, totalTime, currTime, mode));
						break;
					case 1://歌曲名
						if (!hasLength(attrBean.getAttrData(), 5)) {
							break;
						}
						try {
							//文件名编码
							boolean isgbk = (attrBean.getAttrData()[4] & 0xff) == 0x01;

							// The name spans from byte 5 to the end, length minus 5 bytes; a
							// 13-byte attribute gives 8 bytes, four UTF-16LE characters.
							String filename = new String(attrBean.getAttrData(), 5, attrBean.getAttrData().length - 4 - 1, isgbk ? "gbk" : "utf-16le");

							//文件号
							buffer = new byte[4];
							System.arraycopy(attrBean.getAttrData(), 0, buffer, 0, 4);
							int filenumber = CHexConver.bytesToInt(buffer);

							handelMusicNameChange(new MusicNameInfo(filenumber, filename));
						} catch (UnsupportedEncodingException e) {
							// An unsupported charset only prints the stack trace; no name event is
							// raised.
							e.printStackTrace();
						}
						break;
					case 2://播放模式
						if (!hasLength(attrBean.getAttrData(), 1)) {
							break;
						}
						handelPlayModeChange(new PlayModeInfo(attrBean.getAttrData()[0]));
						break;
				}
			}
		} else if (function == -1) {
			for (AttrBean attrBean : attrBeans) {
				switch (attrBean.getType()) {
					case 0://电池信息
						if (!hasLength(attrBean.getAttrData(), 1)) {
							break;
						}
						handelBatteryChange(new BatteryInfo(attrBean.getAttrData()[0]));
						break;
					case 1://音量
						if (!hasLength(attrBean.getAttrData(), 1)) {
							break;
						}
						// The volume event pairs the raw byte with the max volume from
						// BluetoothClient's device info.
						handelVolumeChange(new VolumeInfo(BluetoothClient.getInstance().getDeviceInfo().getMaxVolume(), attrBean.getAttrData()[0]));
						break;
					case 4://EQ信息
						// Byte 0 is the EQ mode and bytes 1 to 10 the ten band values; bytes past
						// 11 are ignored.
						if (!hasLength(attrBean.getAttrData(), 11)) {
							break;
						}
						EqInfo eqInfo = new EqInfo();
						eqInfo.setMode(attrBean.getAttrData()[0]);
						//10段eq
						byte[] buf = new byte[10];
						System.arraycopy(attrBean.getAttrData(), 1, buf, 0, buf.length);
						eqInfo.setValue(buf);
						handelEqChange(eqInfo);
						break;
					case 5://文件格式
						// The whole attribute is decoded as a string with the platform default
						// charset.
						handelFileFormatChange(new FileFormatInfo(new String(attrBean.getAttrData())));
						break;
					case 6:
						//同步设备端的模式和状态给手机
						if (!hasLength(attrBean.getAttrData(), 1)) {
							break;
						}
						handelModeChange(attrBean.getAttrData()[0]);
						break;
				}
			}
		} else if (function == 3) {//aux模式
			for (AttrBean attrBean : attrBeans) {
				switch (attrBean.getType()) {
					case 0:
						if (!hasLength(attrBean.getAttrData(), 1)) {
							break;
						}
						// Bytes are signed, so only 1 to 127 count as playing; 0 and 0x80 to 0xFF
						// read as stopped.
						handelAuxStatusChange(attrBean.getAttrData()[0] > 0);
						break;
				}
			}
		} else if (function == 4) {//fm模式
			for (AttrBean attrBean : attrBeans) {
				switch (attrBean.getType()) {
					case 0: //fm状态
					{
						if (!hasLength(attrBean.getAttrData(), 5)) {
							break;
						}
						FmStatusInfo fmStatusInfo = new FmStatusInfo();
						fmStatusInfo.setPlay(attrBean.getAttrData()[0] == 1);
						fmStatusInfo.setChannle(attrBean.getAttrData()[1]);
						// Frequency is byte 2 times 10 plus byte 3, over 10; bytes 98 and 5 give
						// 985 / 10 = 98.5.
						fmStatusInfo.setFreq(((float) (attrBean.getAttrData()[2] * 10 + attrBean.getAttrData()[3])) / 10);
						fmStatusInfo.setMode(attrBean.getAttrData()[4]);
						Logcat.e("sen", "handelFmStatusChange-->" + fmStatusInfo.toString());
						handelFmStatusChange(fmStatusInfo);
						break;
					}

					case 1: //列表
					{
						if (attrBean.getAttrData() == null) {
							break;
						}
						List<Channel> channels = new ArrayList<>();
						// Byte 0 is skipped, then each three-byte record holds index, whole
						// frequency and tenths; a 7-byte attribute yields records at 1 and 4, two
						// channels, and a trailing partial record is dropped.
						for (int i = 1; i + 2 < attrBean.getAttrData().length; i += 3) {
							Channel channel = new Channel();
							channel.setIndex((attrBean.getAttrData()[i]));
							channel.setFreq((((float) (attrBean.getAttrData()[i + 1] * 10 + attrBean.getAttrData()[i + 2])) / 10));
							channels.add(channel);
						}
						// Dispatched even when empty, for example when the data has fewer than 4
						// bytes.
						handelFmChannelListChange(channels);
						Logcat.e("sen", "handelFmChannelListChange-->" + channels);
						break;
					}
				}
			}
		}
	}

	/**
	 * Null-safe guard used before any fixed-offset read, so short or missing data skips the
	 * attribute.
	 */
	private static boolean hasLength(byte[] data, int minLength) {
		return data != null && data.length >= minLength;
	}

	/**
	 * One event applied to one listener; handleCallback repeats it for every registered listener.
	 */
	private interface Action {
		void action(BluetoothEventCallbackImpl listener);
	}

}
