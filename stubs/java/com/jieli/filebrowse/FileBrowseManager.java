/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse;

import android.os.Handler;
import android.os.Looper;

import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;
import com.jieli.filebrowse.bean.PathData;
import com.jieli.filebrowse.bean.SDCardBean;
import com.jieli.filebrowse.interfaces.FileBrowseCallback;
import com.jieli.filebrowse.interfaces.FileBrowseOperator;
import com.jieli.filebrowse.interfaces.FileObserver;
import com.jieli.filebrowse.interfaces.lrc.LrcDecoder;
import com.jieli.filebrowse.interfaces.lrc.LrcReadCallback;
import com.jieli.filebrowse.interfaces.lrc.LrcReadObserver;
import com.jieli.filebrowse.interfaces.lrc.LrcReadOperator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The speaker's storages, folders and lyric files, over the protocol layer's operators.
 * <p>
 * Storages come from the speaker's public attribute 2; observers hear when the online ones change.
 * Browsing keeps a current folder per storage: loadMore lists it page by page (a page is at most
 * 255 entries; pages are asked for until pageSize entries came or the folder ended), appenBrowse
 * enters a sub-folder, backBrowse returns to the parent. Each browse data packet holds entries of
 * [flags (bit 0 file, bit 1 GBK name, else UTF-16LE)][cluster, 4][file number, 2][name length][name].
 * <p>
 * A lyric read gathers the lyric data packets, each [1 on the last][bytes...], and has the decoder
 * write them as the file named by the track's hex name in the lyric cache folder (field s).
 * A storage going offline aborts the reads on it.
 */
public class FileBrowseManager implements FileBrowseCallback, LrcReadCallback {
    public static final int ERROR_DEVICE_OFFLINE = -1;
    private static volatile FileBrowseManager instance;
    private FileBrowseOperator fileBrowseOperator;
    private LrcReadOperator lrcReadOperator;
    private LrcDecoder lrcDecoder;
    private boolean openLrcCache = true;
    /** the lyric cache folder; the app sets it by reflection, by this name */
    private String s;
    private int pageSize = 10;
    private final List<SDCardBean> onlineDev = new ArrayList<>();
    private final Map<Integer, Folder> currentFolders = new HashMap<>();
    private final List<FileObserver> fileObservers = new CopyOnWriteArrayList<>();
    private final List<LrcReadObserver> lrcObservers = new CopyOnWriteArrayList<>();
    private SDCardBean readingDev;
    private int pageReceived;
    private FileStruct lrcFile;
    private SDCardBean lrcDev;
    private final ByteArrayOutputStream lrcData = new ByteArrayOutputStream();

    public static FileBrowseManager getInstance() {
        if (instance == null) {
            synchronized (FileBrowseManager.class) {
                if (instance == null) instance = new FileBrowseManager();
            }
        }
        return instance;
    }

    public void setFileBrowseOperator(FileBrowseOperator operator) {
        fileBrowseOperator = operator;
    }

    public void setLrcReadOperator(LrcReadOperator operator) {
        lrcReadOperator = operator;
    }

    public void setLrcDecoder(LrcDecoder decoder) {
        lrcDecoder = decoder;
    }

    /**
     * With the cache open, a lyric file already in the cache folder is handed out without asking the
     * speaker again.
     */
    public void setOpenLrcCache(boolean open) {
        openLrcCache = open;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public synchronized List<SDCardBean> getOnlineDev() {
        return new ArrayList<>(onlineDev);
    }

    public void addFileObserver(FileObserver observer) {
        if (observer != null && !fileObservers.contains(observer)) fileObservers.add(observer);
    }

    public void addLrcReadObserver(LrcReadObserver observer) {
        if (observer != null && !lrcObservers.contains(observer)) lrcObservers.add(observer);
    }

    public void removeLrcReadObserver(LrcReadObserver observer) {
        lrcObservers.remove(observer);
    }

    /**
     * The folder being browsed on the storage (its root at first).
     */
    public synchronized Folder getCurrentReadFile(SDCardBean dev) {
        Folder folder = currentFolders.get(dev.getIndex());
        if (folder == null) {
            FileStruct root = new FileStruct();
            root.setName("/");
            root.setDevIndex(dev.getIndex());
            folder = new Folder(root, null);
            currentFolders.put(dev.getIndex(), folder);
        }
        return folder;
    }

    /**
     * Lists the next entries of the current folder.
     */
    public void loadMore(SDCardBean dev) {
        synchronized (this) {
            readingDev = dev;
            pageReceived = 0;
        }
        for (FileObserver observer : fileObservers) observer.onFileReadStart();
        requestPage(dev);
    }

    private void requestPage(SDCardBean dev) {
        Folder folder = getCurrentReadFile(dev);
        PathData pathData = new PathData();
        pathData.setType(PathData.TYPE_BROWSE);
        pathData.setReadNum((byte) Math.min(Math.max(pageSize - pageReceived, 1), 255));
        pathData.setStartIndex((short) (folder.getReadCount() + 1));
        pathData.setDevHandler(dev.getDevHandler());
        pathData.setPath(folder.getPath());
        if (fileBrowseOperator != null) fileBrowseOperator.sendPathDataCmd(pathData);
    }

    /**
     * Enters a sub-folder of the current folder and lists it.
     */
    public void appenBrowse(FileStruct folder, SDCardBean dev) {
        synchronized (this) {
            currentFolders.put(dev.getIndex(), new Folder(folder, getCurrentReadFile(dev)));
        }
        loadMore(dev);
    }

    public void backBrowse(SDCardBean dev) {
        backBrowse(dev, true);
    }

    /**
     * Returns to the parent folder, listing it again from its start when refresh is set.
     */
    public void backBrowse(SDCardBean dev, boolean refresh) {
        Folder parent;
        synchronized (this) {
            parent = getCurrentReadFile(dev).getParent();
            if (parent == null) return;
            currentFolders.put(dev.getIndex(), new Folder(parent.getFileStruct(), parent.getParent()));
        }
        if (refresh) loadMore(dev);
    }

    /**
     * Asks the speaker to play the file.
     */
    public void playFile(FileStruct file, SDCardBean dev) {
        PathData pathData = new PathData();
        pathData.setType(PathData.TYPE_PLAY);
        pathData.setDevHandler(dev.getDevHandler());
        List<Integer> path = getCurrentReadFile(dev).getPath();
        path.add(file.getCluster());
        pathData.setPath(path);
        if (fileBrowseOperator != null) fileBrowseOperator.sendPathDataCmd(pathData);
    }

    /**
     * Reads the lyrics of a track (named by its hex name, found by its cluster on storage devIndex).
     */
    public void startLrcRead(FileStruct file) {
        for (LrcReadObserver observer : lrcObservers) observer.onLrcReadStart();
        File target = lrcTarget(file);
        if (openLrcCache && target != null && target.isFile()) {
            notifyLrcStop(target.getAbsolutePath());
            return;
        }
        SDCardBean dev = null;
        synchronized (this) {
            for (SDCardBean bean : onlineDev) {
                if (bean.getIndex() == file.getDevIndex()) dev = bean;
            }
            if (dev == null && !onlineDev.isEmpty()) dev = onlineDev.get(0);
            lrcFile = dev == null ? null : file;
            lrcDev = dev;
            lrcData.reset();
        }
        if (dev == null || lrcReadOperator == null) {
            notifyLrcFailed(ERROR_DEVICE_OFFLINE);
            return;
        }
        lrcReadOperator.startLrcRead(dev.getDevHandler(), file.getCluster());
    }

    private File lrcTarget(FileStruct file) {
        return s == null || file.getName() == null ? null : new File(s, file.getName());
    }

    @Override
    public void onBluetoothConnectionChange(int status) {
        if (status == 0 || status == 2) onSdCardChange(new ArrayList<>());
    }

    @Override
    public void onFileDataReceive(byte[] data) {
        SDCardBean dev;
        synchronized (this) {
            dev = readingDev;
        }
        if (dev == null || data == null) return;
        List<FileStruct> list = new ArrayList<>();
        int index = 0;
        while (index + 8 <= data.length) {
            int flags = data[index] & 0xFF;
            int cluster = ((data[index + 1] & 0xFF) << 24) | ((data[index + 2] & 0xFF) << 16)
                    | ((data[index + 3] & 0xFF) << 8) | (data[index + 4] & 0xFF);
            int fileNum = ((data[index + 5] & 0xFF) << 8) | (data[index + 6] & 0xFF);
            int nameLen = data[index + 7] & 0xFF;
            if (index + 8 + nameLen > data.length) break;
            FileStruct file = new FileStruct();
            file.setFile((flags & 1) == 1);
            file.setCluster(cluster);
            file.setFileNum(fileNum);
            file.setDevIndex(dev.getIndex());
            file.setName(new String(data, index + 8, nameLen, Charset.forName((flags & 2) == 2 ? "GBK" : "UTF-16LE")));
            list.add(file);
            index += 8 + nameLen;
        }
        synchronized (this) {
            pageReceived += list.size();
            Folder folder = getCurrentReadFile(dev);
            folder.setReadCount(folder.getReadCount() + list.size());
        }
        if (!list.isEmpty()) {
            for (FileObserver observer : fileObservers) observer.onFileReceiver(list);
        }
    }

    @Override
    public void onFileReadStop(boolean isEnd) {
        SDCardBean dev;
        synchronized (this) {
            dev = readingDev;
            if (dev == null) return;
            if (!isEnd && pageReceived < pageSize) {
                requestPage(dev);
                return;
            }
            readingDev = null;
        }
        for (FileObserver observer : fileObservers) observer.onFileReadStop(isEnd);
    }

    @Override
    public void OnFlayCallback(boolean needConfirm) {
        for (FileObserver observer : fileObservers) observer.OnFlayCallback(needConfirm);
    }

    @Override
    public void onFileReadFailed(int reason) {
        synchronized (this) {
            readingDev = null;
        }
        for (FileObserver observer : fileObservers) observer.onFileReadFailed(reason);
    }

    /**
     * The speaker's storages: keeps the online ones, aborts the reads on a storage that went
     * offline, and tells the observers when the online ones changed.
     */
    @Override
    public void onSdCardChange(List<SDCardBean> list) {
        List<SDCardBean> online = new ArrayList<>();
        for (SDCardBean bean : list) {
            if (bean.isOnline()) online.add(bean);
        }
        boolean fileAborted, lrcAborted;
        synchronized (this) {
            if (sameDevs(online, onlineDev)) return;
            fileAborted = readingDev != null && !containsDev(online, readingDev);
            lrcAborted = lrcFile != null && !containsDev(online, lrcDev);
            if (fileAborted) readingDev = null;
            if (lrcAborted) lrcFile = null;
            for (SDCardBean bean : onlineDev) {
                if (!containsDev(online, bean)) currentFolders.remove(bean.getIndex());
            }
            onlineDev.clear();
            onlineDev.addAll(online);
        }
        if (fileAborted) {
            for (FileObserver observer : fileObservers) observer.onFileReadFailed(ERROR_DEVICE_OFFLINE);
        }
        if (lrcAborted) notifyLrcFailed(ERROR_DEVICE_OFFLINE);
        for (FileObserver observer : fileObservers) observer.onSdCardStatusChange(getOnlineDev());
    }

    private static boolean containsDev(List<SDCardBean> list, SDCardBean dev) {
        for (SDCardBean bean : list) {
            if (bean.getIndex() == dev.getIndex() && bean.getDevHandler() == dev.getDevHandler()) return true;
        }
        return false;
    }

    private static boolean sameDevs(List<SDCardBean> a, List<SDCardBean> b) {
        if (a.size() != b.size()) return false;
        for (SDCardBean bean : a) {
            if (!containsDev(b, bean)) return false;
        }
        return true;
    }

    @Override
    public void onLrcDataReceive(byte[] data) {
        if (data == null || data.length == 0) return;
        FileStruct file;
        byte[] lrc;
        synchronized (this) {
            if (lrcFile == null) return;
            lrcData.write(data, 1, data.length - 1);
            if (data[0] != 1) return;
            file = lrcFile;
            lrc = lrcData.toByteArray();
            lrcFile = null;
            lrcData.reset();
        }
        File target = lrcTarget(file);
        if (target == null) {
            notifyLrcFailed(ERROR_DEVICE_OFFLINE);
            return;
        }
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
            lrcDecoder.decode(lrc, target);
            notifyLrcStop(target.getAbsolutePath());
        } catch (IOException e) {
            notifyLrcFailed(ERROR_DEVICE_OFFLINE);
        }
    }

    @Override
    public void onLrcReadFailed(int code) {
        synchronized (this) {
            lrcFile = null;
            lrcData.reset();
        }
        notifyLrcFailed(code);
    }

    private void notifyLrcStop(String path) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (LrcReadObserver observer : lrcObservers) observer.onLrcReadStop(path);
        });
    }

    private void notifyLrcFailed(int code) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (LrcReadObserver observer : lrcObservers) observer.onLrcReadFailed(code);
        });
    }
}
