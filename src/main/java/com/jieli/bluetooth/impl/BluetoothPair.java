/*
 * Bonds and unbonds classic Bluetooth devices on top of the discovery layer, either directly
 * through pair and unPair or one at a time through a worker thread fed by tryToPair and
 * tryToUnPair. Each request calls createBond or removeBond by reflection and posts a 30-second
 * timeout on the main handler. A bond-state broadcast ending in BOND_NONE or BOND_BONDED cancels
 * that timeout and wakes the worker, which otherwise waits up to the same 30 seconds before taking
 * its next task. The receiver also answers PIN pairing requests for the device whose address
 * matches the cached one, and construction registers the receiver and starts the worker, which
 * finalize undoes.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 描述: 配对基础类.
 */
public abstract class BluetoothPair extends BluetoothDiscovery {

    /**
     * Null means not registered, which lets registerPairReceiver and unregisterPairReceiver be
     * called repeatedly without effect.
     */
    private BluetoothPairReceiver receiver;

    /**
     * Used both as the delay of the timeout runnable and as the bound on the worker's wait for a
     * bond broadcast.
     */
    private final static int OP_PAIR_TIMEOUT = 30 * 1000;
    /**
     * Null before the first start and after stop; the worker also nulls it itself when run() ends,
     * so the next enqueue starts a new one.
     */
    private PairBtDeviceThread pairThread;
    /**
     * The single pending timeout, shared by pair and unPair; scheduling a new one removes the old
     * one first.
     */
    private PairTaskTimeOut pairTimeOut;

    public BluetoothPair(Context context) {
        super(context);
        registerPairReceiver();
        ensurePairThread();
    }


    @Override
    protected void finalize() {
        unregisterPairReceiver();
        stopPairThread();
        super.finalize();
    }

    /**
     * 判断设备是否已配对
     *
     * @param device 蓝牙设备
     * @return true : 已配对
     */
    @Override
    public boolean isPaired(BluetoothDevice device) {
        return device != null && BluetoothDevice.BOND_BONDED == device.getBondState();
    }

    /**
     * 判断设备是否正在配对
     *
     * @param device 蓝牙设备
     * @return true : 正在配对
     */
    protected boolean isPairing(BluetoothDevice device) {
        return null != device && BluetoothDevice.BOND_BONDING == device.getBondState();
    }

    /**
     * 直接配对蓝牙设备
     *
     * @param device 蓝牙设备
     * @return 错误码
     */
    @Override
    public int pair(BluetoothDevice device) {
        // A null device returns 2, the same value as a refused createBond, so callers see both as
        // one failure.
        if (device == null) {
            JL_Log.w(TAG, "-pair- device is null");
            return 2;
        }
        if (isBleScanning()) {
            JL_Log.i(TAG, "-pair- stopBLEScan: ");
            stopBLEScan();
        }
        if (isDeviceScanning()) {
            stopDeviceScan();
        }
        // A successful request only means bonding has started; the outcome arrives later as
        // ACTION_BOND_STATE_CHANGED, or as the timeout error after 30 s. The timeout is posted
        // first, so a broadcast that comes before createBond returns still finds it to cancel.
        schedulePairTimeout(device);
        boolean isOk = createBondByReflection(device);
        JL_Log.w(TAG, "-pair- createBond ret = " + isOk);
        // The timeout is removed on failure so a request that never started does not later report
        // the timeout error.
        if (!isOk) {
            cancelPairTimeout(device);
            return 2;
        }
        return 0;
    }

    /**
     * 解配蓝牙设备
     *
     * @param device 蓝牙设备
     * @return 错误码
     */
    @Override
    public int unPair(BluetoothDevice device) {
        // Null yields 4097 and a refused removeBond yields 4102, values distinct from those of
        // pair.
        if (device == null) {
            JL_Log.e(TAG, "-unPair- error : 4097");
            return 4097;
        }
        // Unpairing uses the same timeout as pairing, so a missing BOND_NONE broadcast still ends
        // in the 12291 error after 30 s; it is posted first, as in pair.
        schedulePairTimeout(device);
        boolean result = removeBondByReflection(device);
        JL_Log.w(TAG, "-unPair- result : " + result);
        if (!result) {
            cancelPairTimeout(device);
            return 4102;
        }
        return 0;
    }

    /**
     * 通过线程来配对
     *
     * @param device 蓝牙设备
     * @return true : 提交成功
     */
    @Override
    public boolean tryToPair(BluetoothDevice device) {
        // Only queues the task: true means the worker accepted it, not that bonding succeeded;
        // pair runs later on the worker thread.
        if (device != null) {
            return enqueuePairTask(new PairTask(PairTask.OP_PAIR, device));
        }
        return false;
    }

    /**
     * 通过线程来解配
     *
     * @param device 蓝牙设备
     * @return true : 提交成功
     */
    @Override
    public boolean tryToUnPair(BluetoothDevice device) {
        if (device != null) {
            return enqueuePairTask(new PairTask(PairTask.OP_CANCEL_PAIR, device));
        }
        return false;
    }

    /**
     * ACTION_PAIRING_REQUEST is a public action only from API 19, so it is added to the filter
     * only there.
     */
    private void registerPairReceiver() {
        if (null != receiver) {
            return;
        }
        receiver = new BluetoothPairReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        // Registered on the context from CommonUtil, not the constructor's, so
        // unregisterPairReceiver must use that same context.
        CommonUtil.getMainContext().registerReceiver(receiver, intentFilter);
    }

    private void unregisterPairReceiver() {
        if (null == receiver) {
            return;
        }
        CommonUtil.getMainContext().unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * Looks up createBond by name on the device's runtime class and returns its boolean; any
     * lookup, invocation or cast failure is logged and gives false, which pair treats like a
     * refusal.
     */
    private boolean createBondByReflection(BluetoothDevice device) {
        boolean result = false;
        Class<? extends BluetoothDevice> btClass = device.getClass();
        try {
            Method createBond = btClass.getMethod("createBond");
            result = (Boolean) createBond.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            JL_Log.e(TAG, "Invoke createBond : " + e.getMessage());
        }
        return result;
    }

    /**
     * Same pattern for the hidden removeBond method: any reflection failure yields false.
     */
    private boolean removeBondByReflection(BluetoothDevice device) {
        boolean result = false;
        Class<? extends BluetoothDevice> btClass = device.getClass();
        try {
            Method removeBond = btClass.getMethod("removeBond");
            result = (Boolean) removeBond.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            JL_Log.e(TAG, "Invoke removeBond : " + e.getMessage());
        }
        return result;
    }

    private class BluetoothPairReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    int bond = device.getBondState();
                    JL_Log.i(TAG, "recv action :" + "ACTION_BOND_STATE_CHANGED ... device : " + BluetoothUtil.printBtDeviceInfo(device) + " ,bound : " + bond);
                    // Only the two final states end a request; BOND_BONDING leaves the timeout
                    // pending and the worker waiting.
                    if (BluetoothDevice.BOND_NONE == bond || BluetoothDevice.BOND_BONDED == bond) {
                        cancelPairTimeout(device);
                        if (pairThread != null) {
                            pairThread.wakeWaiters(device);
                        }
                    }
                    // Subclasses receive every bond state, including BOND_BONDING, after the
                    // timeout and worker have been handled.
                    onBondStatus(device, bond);
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The expected classic address is looked up from the cached BLE address; a request
                // for any other device is left to the system.
                String bleAddr = DeviceAddrManager.getInstance().getCacheBleDeviceAddr();
                String edrAddr = DeviceAddrManager.getInstance().getDeviceAddr(bleAddr);
                boolean isMatched = (device != null) && (device.getAddress().equals(edrAddr));
                if (!isMatched || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    return;
                }
                int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
                int key = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, -1);
                JL_Log.i(TAG, "recv PAIRING_REQUEST, pin : " + variant + " ,key : " + key);
                // Only the PIN variant is answered, with the fixed PIN "0000"; other variants such
                // as passkey confirmation are left untouched.
                if (variant == BluetoothDevice.PAIRING_VARIANT_PIN) {
                    boolean ret = device.setPin("0000".getBytes());
                    JL_Log.i(TAG, "set pin code [0000], result : " + ret);
                }
            }
        }
    }

    /**
     * Lazy creation lets enqueuePairTask replace a worker that has exited and nulled the field.
     */
    private void ensurePairThread() {
        if (pairThread == null) {
            pairThread = new PairBtDeviceThread();
            pairThread.start();
        }
    }

    private boolean enqueuePairTask(PairTask pairTask) {
        boolean added = false;
        if (pairTask != null) {
            ensurePairThread();
            added = pairThread.enqueue(pairTask);
        }
        return added;
    }

    /**
     * Only signals the worker; it leaves its loop once its current wait ends.
     */
    private void stopPairThread() {
        if (pairThread != null) {
            pairThread.stopThread();
            pairThread = null;
        }
    }

    /**
     * Pairs an operation with a device; the worker runs unPair for any operation other than
     * OP_PAIR.
     */
    public class PairTask {
        public static final int OP_PAIR = 0;
        public static final int OP_CANCEL_PAIR = 1;
        private int op;
        private BluetoothDevice device;

        public PairTask(int op, BluetoothDevice device) {
            this.op = op;
            this.device = device;
        }

        public int getOp() {
            return op;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        @Override
        public String toString() {
            return "PairTask{" +
                    "mOp=" + op +
                    ", mDevice=" + device +
                    '}';
        }
    }

    /**
     * Keeps only the latest timeout: pair(A) then pair(B) within 30 s removes A's runnable, so
     * only B's can fire, at 30 s after B.
     */
    private void schedulePairTimeout(BluetoothDevice device) {
        if (device != null) {
            if (pairTimeOut != null) {
                CommonUtil.getMainHandler().removeCallbacks(pairTimeOut);
                pairTimeOut = null;
            }
            pairTimeOut = new PairTaskTimeOut(device);
            CommonUtil.getMainHandler().postDelayed(pairTimeOut, OP_PAIR_TIMEOUT);
        }
    }

    /**
     * Matched by device, so a final broadcast for another device leaves the pending timeout in
     * place.
     */
    private void cancelPairTimeout(BluetoothDevice device) {
        if (device != null && pairTimeOut != null && BluetoothUtil.deviceEquals(device, pairTimeOut.device)) {
            CommonUtil.getMainHandler().removeCallbacks(pairTimeOut);
            pairTimeOut = null;
        }
    }

    /**
     * Runs on the main handler when no final broadcast came in time: it wakes the worker if that
     * is waiting on this device, then reports an error with code 12291 and the device address.
     */
    public class PairTaskTimeOut implements Runnable {
        private BluetoothDevice device;

        PairTaskTimeOut(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            if (device != null) {
                if (pairThread != null) {
                    pairThread.wakeWaiters(device);
                }
                onError(new BaseError(3, 12291, device.getAddress()));
            }
        }
    }

    private class PairBtDeviceThread extends Thread {
        /**
         * The flags are read from enqueue and the broadcast receiver as well as from the worker
         * thread. idle is set before the worker checks the queue, so an enqueue that finds it
         * false has put its task before that check and the worker takes it without waiting.
         */
        private boolean running;
        private volatile boolean idle;  // 唤醒标志
        private volatile boolean awaitingCallback;
        /**
         * The device of the task being processed; wakeWaiters ignores wake requests for any other
         * device.
         */
        private BluetoothDevice currentDevice;
        /**
         * Also serves as the monitor for wait and notify; a task stays at the head while it runs
         * and is removed only when it ends.
         */
        private LinkedBlockingQueue<PairTask> taskQueue = new LinkedBlockingQueue<>();

        private PairBtDeviceThread() {
            super("PairBtDeviceThread");
        }


        /**
         * put on this unbounded queue does not block, so the InterruptedException path is not
         * expected in practice.
         */
        private boolean enqueue(PairTask pairTask) {
            boolean added = false;
            if (pairTask != null) {
                try {
                    taskQueue.put(pairTask);
                    added = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Notifies only when the worker sits idle on an empty queue; a busy worker finds the
            // task on its next loop.
            if (added && idle && !awaitingCallback) {
                synchronized (taskQueue) {
                    // Checked again under the lock: the worker may have started a task meanwhile.
                    if (idle && !awaitingCallback) {
                        idle = false;
                        JL_Log.i(TAG, "=" + "PairBtDeviceThread" + "= -addPairTask- " + "notify");
                        taskQueue.notify();
                    }
                }
            }
            return added;
        }

        /**
         * A null device wakes the worker whatever it is doing, which stopThread relies on.
         */
        private void wakeWaiters(BluetoothDevice device) {
            if (device == null || BluetoothUtil.deviceEquals(currentDevice, device)) {
                synchronized (taskQueue) {
                    if (awaitingCallback) {
                        if (idle) {
                            taskQueue.notifyAll();
                        } else {
                            taskQueue.notify();
                        }
                    } else if (idle) {
                        taskQueue.notify();
                    }
                }
            }
        }

        /**
         * Synchronizes on the thread object, not the queue; the actual wake goes through
         * wakeWaiters and its queue lock.
         */
        public synchronized void stopThread() {
            JL_Log.i(TAG, "---" + "stopThread" + "---");
            running = false;
            currentDevice = null;
            wakeWaiters(null);
        }

        @Override
        public void run() {
            Log.i(TAG, "PairBtDeviceThread start..");
            running = true;
            // The worker holds the queue lock for its whole loop and releases it only inside wait,
            // so enqueue and wakeWaiters on other threads block until it waits and their notify
            // cannot slip in before the wait.
            synchronized (taskQueue) {
                while (running) {
                    // 每次重新循环后，还原判断
                    awaitingCallback = false;
                    currentDevice = null;
                    idle = true;
                    if (taskQueue.isEmpty()) {
                        JL_Log.i(TAG, "-PairBtDeviceThread- mPairTaskQueue is empty, wait ...");
                        try {
                            // Untimed wait, ended by enqueue, wakeWaiters or stopThread.
                            taskQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        JL_Log.i(TAG, "-PairBtDeviceThread- mPairTaskQueue is not empty, notify ...");
                    } else {
                        idle = false;
                        // peek, not poll, so the task stays queued while it runs.
                        PairTask pairTask = taskQueue.peek();
                        boolean isOk = false;
                        if (pairTask != null) {
                            currentDevice = pairTask.getDevice();
                            if (pairTask.getOp() == PairTask.OP_PAIR) {
                                // pair or unPair runs here on the worker thread, which also posts
                                // the main-handler timeout.
                                isOk = 0 == pair(currentDevice);
                            } else {
                                isOk = 0 == unPair(currentDevice);
                            }
                            JL_Log.i(TAG, "-PairBtDeviceThread- do task ret : " + isOk);
                            if (!isOk) {
                                // A request that failed to start is removed at once and reported
                                // with code 4102 for either operation.
                                taskQueue.poll();
                                onError(new BaseError(1, 4102,
                                        currentDevice == null ? "" : currentDevice.getAddress()));
                            } else {
                                awaitingCallback = true;
                                JL_Log.i(TAG, "-PairBtDeviceThread- wait for system callback");
                                try {
                                    // Bounded by the same 30 s as the timeout: if bonding ends
                                    // after 5 s, the broadcast wakes the worker at 5 s and the
                                    // next task starts.
                                    taskQueue.wait(OP_PAIR_TIMEOUT);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                JL_Log.i(TAG, "-PairBtDeviceThread- system callback, notify and poll ...");
                                // The task is removed whether the wait ended by broadcast, by the
                                // timeout runnable or by elapsed time; the bond result is not
                                // checked here.
                                taskQueue.poll();
                            }
                        } else {
                            JL_Log.i(TAG, "-PairBtDeviceThread- mPairTask is null,  poll...");
                            taskQueue.poll();
                        }
                    }
                }
            }
            if (taskQueue != null) {
                // Tasks still queued when the thread stops are dropped without running.
                taskQueue.clear();
            }
            pairThread = null;
            Log.i(TAG, "PairBtDeviceThread exit..");
        }
    }
}
