package com.jieli.bluetooth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import org.robolectric.RuntimeEnvironment;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.tool.DeviceStatusManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import speaker.Host;
import speaker.Speaker;

@RunWith(RobolectricTestRunner.class)
public class JL_BluetoothManagerTest {
    private Speaker speaker;
    private JL_BluetoothManager manager;
    private final List<Integer> statuses = new ArrayList<>();
    private final List<BluetoothDevice> found = new ArrayList<>();

    @Before
    public void setUp() {
        Host.resetProtocolLayer();
        Host.grantBluetoothPermissions();
        speaker = new Speaker().turnOn();
        manager = JL_BluetoothManager.getInstance(RuntimeEnvironment.getApplication());
        BluetoothOption option = new BluetoothOption();
        option.setEnterLowPowerMode(true);
        option.setMtu(512);
        manager.configure(option);
        manager.addEventListener(new EventAdapter() {
            @Override
            public void onDiscovery(BluetoothDevice device) {
                found.add(device);
            }

            @Override
            public void onConnection(BluetoothDevice device, int status) {
                statuses.add(status);
            }
        });
    }

    @Test
    public void scanThenConnect() {
        manager.scan(20000);
        assertTrue(Host.runUntil(() -> found.contains(speaker.getDevice()), 5000));
        manager.connect(speaker.getDevice());
        assertTrue(Host.runUntil(() -> statuses.contains(1), 10000));
        TargetInfoResponse info = DeviceStatusManager.getInstance().getDeviceInfo(speaker.getDevice());
        assertEquals(speaker.getVolume(), info.getVolume());
    }
}
