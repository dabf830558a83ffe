package com.zendavel.qphoto.service.transfer_v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.service.transfer_v2.componet.PhotoDownloadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.zendavel.qphoto.service.transfer_v2.manager.TaskManager;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StandInNas;

/**
 * The transfer jobs' common ground: the stand-in NAS with beach.jpg in its Multimedia share, the
 * NAS in the server list as the app saves it, and TransferServiceV2 started and bound through
 * QPhotoManager. Robolectric does not create a service that is started or bound, so the bed creates
 * it and gives its binder to the bind that QPhotoManager makes, as the system does.
 */
public class TransferTestBed {
    public final Application context = RuntimeEnvironment.getApplication();
    public final Path library;
    public StandInNas nas;
    public final QCL_Server server = new QCL_Server();
    private ServiceController<TransferServiceV2> mService;

    public TransferTestBed() throws Exception {
        newProcess();
        library = Files.createTempDirectory("nas");
        Files.createDirectories(library.resolve("Multimedia"));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", library.resolve("Multimedia/beach.jpg").toFile());
        nas = StandInNas.start(library, "admin", "secret", 0);
        server.setServerInfo("Home NAS", "127.0.0.1", "admin", "secret", "1", String.valueOf(nas.getPort()), "0", new HashMap<>(), "", "",
                "", "", false, "", "", "", "", -1, -1, -1, -1, "", "", new HashMap<>(), new ArrayList<>(), -1);
        QBW_ServerController servers = new QBW_ServerController(context);
        servers.newServer(server);
        server.setUniqueID(servers.getLatestServerUniqueID());
        // The phone's free space, on both roots that Robolectric gives its storage folders.
        for (File root : new File[]{Environment.getExternalStorageDirectory(), Environment.getExternalStoragePublicDirectory("")}) {
            ShadowStatFs.registerStats(root.getParentFile(), 100000, 90000, 90000);
        }
        network(ConnectivityManager.TYPE_WIFI);
        startService();
    }

    /** Forgets what a new process would not know: the app's singletons. The databases stay. */
    public static void newProcess() throws Exception {
        for (String[] field : new String[][]{{QPhotoManager.class.getName(), "sInstance"},
                {QPhotoManager.class.getName(), "mServerController"}, {FileTransferDB.class.getName(), "instance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        QBW_SessionManager.releaseSingletonObject();
    }

    private void startService() {
        QPhotoManager.init(context);
        mService = Robolectric.buildService(TransferServiceV2.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, TransferServiceV2.class),
                mService.get().onBind(new Intent(context, TransferServiceV2.class)));
        service();
    }

    /** Waits until the service's worker and control threads are done, so that no work outlives the bed. */
    private void quiet() throws Exception {
        Field pool = TransferServiceV2.class.getDeclaredField("mTaskExecutor");
        Field control = TransferServiceV2.class.getDeclaredField("mThread");
        pool.setAccessible(true);
        control.setAccessible(true);
        ThreadPoolExecutor workers = (ThreadPoolExecutor) pool.get(mService.get());
        Looper controlLooper = ((QCL_EasyHandlerThread) control.get(mService.get())).useHandler().getLooper();
        for (int round = 0; round < 3; round++) {
            while (workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            shadowOf(controlLooper).idle();
        }
    }

    /** The service stops, the process ends, and a new one starts the service again. */
    public void restart() throws Exception {
        quiet();
        mService.destroy();
        newProcess();
        startService();
    }

    /** The NAS goes down ({@code up} false) or comes back on its port. */
    public void nas(boolean up) throws Exception {
        if (up) {
            nas = StandInNas.start(library, "admin", "secret", Integer.parseInt(server.getPort()));
        } else {
            nas.stop();
        }
    }

    /** The phone's connection: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
    public void network(int type) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The app's "Wi-Fi only" setting, which new tasks take as their network policy. */
    public void wifiOnly(boolean on) {
        context.getSharedPreferences("qphoto_preferences", Context.MODE_PRIVATE).edit().putBoolean("wifi_only", on).commit();
    }

    /** The service as the screens get it, through QPhotoManager. */
    public TransferServiceV2 service() {
        TransferServiceV2[] bound = new TransferServiceV2[1];
        QPhotoManager.getInstance(context).acquireTransferService(service -> bound[0] = service);
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    /** Logs in as the login page does and opens the main page's NAS; returns the session id. */
    public String login() {
        QBW_SessionManager manager = QBW_SessionManager.getSingletonObject();
        manager.init(new QBW_SessionManagerConfiguration.Builder(context).setAuthenticationAPI(new PhotoStationAPI(context, server)).build());
        String sid = manager.acquireSession(server, new QBW_CommandResultController(true)).getSid();
        QPhotoManager.getInstance().updateLoginServer(server);
        return sid;
    }

    /** The photos of the NAS's library, as the browsing pages list them. */
    public List<QCL_MediaEntry> photos() {
        login();
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        return new PhotoStationAPI(context, server).getContentList(0, 0, "", "", "", 1, cancel).getList();
    }

    /** A download task as the photo pages queue it (QphotoBasePageFragment.PrepareDownloadListRunnable). */
    public TransferTask download(QCL_MediaEntry photo, String localPath) {
        return new PhotoDownloadTask.Builder()
                .setName(photo.getFileName())
                .setServerID(server.getUniqueID())
                .setAction(2)
                .setLocalFilePath(localPath + photo.getFileName())
                .setRemoteFilePath(photo.getPath())
                .setFileId(photo.getId())
                .setFileSize(Long.parseLong(photo.getFileSize()))
                .setCode(photo.getCode())
                .setImgDLResolution("32")
                .setNetworkPolicy(TransferHelper.getNetworkPolicy(context))
                .Build();
    }

    /** An upload task as the upload screens queue it (UploadFilesListFragment, PhotoGallery). */
    public TransferTask upload(File file, String remotePath) {
        return new TransferTask.Builder()
                .setName(file.getName())
                .setServerID(server.getUniqueID())
                .setAction(1)
                .setLocalFilePath(file.getPath())
                .setRemoteFilePath(remotePath)
                .setAlbumId("")
                .setFileSize(file.length())
                .setNetworkPolicy(TransferHelper.getNetworkPolicy(context))
                .Build();
    }

    /** A call to the NAS's photo service with the session of the photo pages, answered in JSON. */
    public String ask(String call) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/photo/api/" + call + "&json=1&sid=" + login());
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** All tasks of a group, unfinished first, as the background-task pages get them. */
    public List<TransferTask> tasks(TransferServiceV2.Key<? extends TaskManager> group) {
        TaskManager.TaskList list = service().doWith(group).prepareTaskList();
        List<TransferTask> all = new ArrayList<>(list.uncompleted);
        if (list instanceof com.zendavel.qphoto.service.transfer_v2.manager.UploadTaskManager.UploadTaskList) {
            all.addAll(((com.zendavel.qphoto.service.transfer_v2.manager.UploadTaskManager.UploadTaskList) list).instantUploadUncompleted);
        }
        all.addAll(list.complete);
        return all;
    }

    /** Lets the main looper's time pass with the real time until the condition holds, for at most 20 seconds. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status of the group's only task with this name, or -1 while there is none. */
    public int status(TransferServiceV2.Key<? extends TaskManager> group, String name) {
        for (TransferTask task : tasks(group)) {
            if (task.getName().equals(name)) {
                return task.getStatus();
            }
        }
        return -1;
    }

    public void close() throws Exception {
        quiet();
        mService.destroy();
        nas.stop();
    }
}
