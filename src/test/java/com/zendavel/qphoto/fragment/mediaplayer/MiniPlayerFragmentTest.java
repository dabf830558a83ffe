package com.zendavel.qphoto.fragment.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.app.Dialog;
import android.widget.TextView;

import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.QphotoApplication;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.backgroundtask.QphotoBackgroundTaskActivityV2;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.multizone.MultiZoneManagerV2;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;
import com.zendavel.qphoto.photoplay.PhotoMapFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerFragmentTest {
    private MainPageWithStandIn standIn;

    @Before
    public void logIn() throws Exception {
        newProcess();
        standIn = new MainPageWithStandIn();
    }

    /** Each test starts the app anew: the singletons of the one before do not outlive it. */
    public static void newProcess() throws Exception {
        for (String[] field : new String[][]{{MediaPlayerManagerV2.class.getName(), "mInstance"}, {MultiZoneManagerV2.class.getName(), "instance"},
                {QphotoApplication.class.getName(), "mCastMgr"}, {ChromeCastManager.class.getName(), "sInstance"}, {QPhotoManager.class.getName(), "sInstance"},
                {QPhotoManager.class.getName(), "mServerController"}, {FileTransferDB.class.getName(), "instance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        QPhotoManager.init(RuntimeEnvironment.getApplication());
        SystemConfig.SHOW_FACE_RECT = false;
        Constants.GPSINFO_LIST.clear();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Drags a finger from the right edge to the left edge of the view, as a swipe to the next page. */
    static void swipeLeft(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 900, 500, 0));
        for (int x = 800; x >= 100; x -= 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time += 10, MotionEvent.ACTION_MOVE, x, 500, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /** Lets the shadow clock run, so that the player's delayed work on its own threads comes due. */
    static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 250) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Opens the main page on the stand-in NAS and taps the item at position in its list. */
    private MiniPlayerFragment openPlayerAt(int position) throws Exception {
        QphotoMainPageActivity page = standIn.openMainPage();
        View root = page.getWindow().getDecorView();
        layout(root);
        QBU_RecycleView grid = root.findViewById(R.id.photoGridListView);
        grid.getChildAt(position).performClick();
        MainPageWithStandIn.settle();
        layout(root);
        return (MiniPlayerFragment) page.getSupportFragmentManager().findFragmentById(R.id.mini_player);
    }

    /** Tapping an item of the list opens the full-screen viewer at that item; a swipe moves to the next, after the last to the first. */
    @Test
    public void tapOpensTheFullScreenViewerAtTheItem() throws Exception {
        MainPageWithStandIn.photo(standIn.library.resolve("Multimedia/2023/forest.jpg"), 0x43A047, "2023-10-01T10:00:00Z");
        MiniPlayerFragment player = openPlayerAt(1);
        assertTrue(player.isState(2));
        TextView title = player.getView().findViewById(R.id.play_item_tittle);
        assertEquals("forest", title.getText().toString());

        View pager = player.getView().findViewById(R.id.player_swipe_viewpager);
        swipeLeft(pager);
        MainPageWithStandIn.settle();
        assertEquals("snow", title.getText().toString());
        swipeLeft(pager);
        MainPageWithStandIn.settle();
        assertEquals("beach", title.getText().toString());
    }

    /** The slideshow, started from the player's play button, moves on to the next photo by itself. */
    @Test
    public void slideshowAdvancesByItself() throws Exception {
        MiniPlayerFragment player = openPlayerAt(0);
        TextView title = player.getView().findViewById(R.id.play_item_tittle);
        assertEquals("beach", title.getText().toString());

        player.getView().findViewById(R.id.btnPlay).performClick();
        // the timer ticks on its own thread by the shadow clock: let it run for 5 s and a bit more
        for (int i = 0; i < 30 && title.getText().toString().equals("beach"); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals("snow", title.getText().toString());
    }

    /** A NAS video asks for its quality first; then its page plays it at that quality in the video player. */
    @Test
    public void videoOpensWithTheQualityChoice() throws Exception {
        Path video = standIn.library.resolve("Multimedia/2024/walk.mp4");
        Files.write(video, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // the list shows photos and videos
        RuntimeEnvironment.getApplication().getSharedPreferences("qphoto_preferences", 0).edit().putInt("qphoto_file_type", 2).commit();
        ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        MiniPlayerFragment player = openPlayerAt(2);
        assertTrue(player.isState(0));
        ListView qualities = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.listView_Items) != null) {
                qualities = dialog.findViewById(R.id.listView_Items);
            }
        }
        // the original file, last of the qualities
        qualities.getAdapter().getView(qualities.getCount() - 1, null, qualities).performClick();
        MainPageWithStandIn.settle();
        assertTrue(player.isState(2));
        assertEquals("walk", ((TextView) player.getView().findViewById(R.id.play_item_tittle)).getText().toString());

        player.getView().findViewById(R.id.btnPlay).performClick();
        MainPageWithStandIn.settle();
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        assertEquals("/photo/api/video.php", playing.getSourceUri().getPath());
        assertEquals("default", playing.getSourceUri().getQueryParameter("vt"));
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
    }

    /** A vertical drag on a video that starts between the brightness and the volume edges changes neither. */
    @Test
    public void dragFromTheMiddleOfAVideoAdjustsNothing() throws Exception {
        Files.write(standIn.library.resolve("Multimedia/2024/walk.mp4"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        RuntimeEnvironment.getApplication().getSharedPreferences("qphoto_preferences", 0).edit().putInt("qphoto_file_type", 2).commit();
        MiniPlayerFragment player = openPlayerAt(2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ListView qualities = dialog.isShowing() ? dialog.findViewById(R.id.listView_Items) : null;
            if (qualities != null) {
                qualities.getAdapter().getView(qualities.getCount() - 1, null, qualities).performClick();
            }
        }
        MainPageWithStandIn.settle();
        AudioManager audio = (AudioManager) player.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        DisplayMetrics screen = new DisplayMetrics();
        player.getActivity().getWindowManager().getDefaultDisplay().getMetrics(screen);
        float middle = screen.widthPixels / 2f;

        View video = player.getView().findViewById(R.id.video_preview_imageview);
        long time = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, middle, 400, 0));
        for (int y = 300; y >= 100; y -= 100) {
            video.dispatchTouchEvent(MotionEvent.obtain(time, time += 10, MotionEvent.ACTION_MOVE, middle, y, 0));
        }
        video.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, middle, 100, 0));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(player.isState(2));
    }

    /** A photo turned right and confirmed is turned on the NAS, which keeps it so. */
    @Test
    public void rotatedPhotoIsKeptByTheNas() throws Exception {
        MiniPlayerFragment player = openPlayerAt(0);
        player.getView().findViewById(R.id.btnRightTurn).performClick();
        MainPageWithStandIn.settle();
        shadowOf(player.getActivity()).clickMenuItem(R.id.confirm_rotate);
        MainPageWithStandIn.settle();

        BufferedImage kept = ImageIO.read(standIn.library.resolve("Multimedia/2023/beach.jpg").toFile());
        assertEquals(48, kept.getWidth());
        assertEquals(64, kept.getHeight());
    }

    /** "face recognition" frames the faces that the NAS found in the photo. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void facesAreFramedOnThePhoto() throws Exception {
        Files.write(standIn.library.resolve("Multimedia/2023/beach.jpg.faces"), "Ann 16 12 32 24\n".getBytes());
        // logged in again: the NAS now says that it finds faces
        QBW_SessionManager.getSingletonObject().removeAllSession(standIn.server);
        QBW_SessionManager.getSingletonObject().acquireSession(standIn.server, new QBW_CommandResultController(true));
        MiniPlayerFragment player = openPlayerAt(0);
        shadowOf(player.getActivity()).clickMenuItem(R.id.faceRecognition);
        MainPageWithStandIn.settle();

        ImageView photo = player.getView().findViewById(R.id.photo_view_image_matrix);
        Bitmap shown = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        photo.draw(new Canvas(shown));
        // the face in the pixels of the picture shown (the NAS gives them in the photo's own)
        float scale = photo.getDrawable().getIntrinsicWidth() / 64f;
        RectF face = new RectF(16 * scale, 12 * scale, 48 * scale, 36 * scale);
        photo.getImageMatrix().mapRect(face);
        assertEquals(Color.YELLOW, shown.getPixel((int) face.left, (int) face.centerY()));
    }

    /** A 360-degree photo offers the 360 view, which shows it in the VR view. */
    @Test
    public void sphericalPhotoOpensInTheVrView() throws Exception {
        Path sphere = standIn.library.resolve("Multimedia/2024/sphere.jpg");
        MainPageWithStandIn.photo(sphere, 0x8E24AA, "2024-02-01T10:00:00Z");
        byte[] jpeg = Files.readAllBytes(sphere);
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\"/></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream withXmp = new ByteArrayOutputStream();
        withXmp.write(jpeg, 0, 2);
        withXmp.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
        withXmp.write(xmp);
        withXmp.write(jpeg, 2, jpeg.length - 2);
        Files.write(sphere, withXmp.toByteArray());
        MiniPlayerFragment player = openPlayerAt(2);
        Menu menu = shadowOf(player.getActivity()).getOptionsMenu();
        player.getActivity().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_360_mode).isVisible());
        // a moment after the photo shows, the VR view opens by itself; the 360 item leaves it and opens it again
        assertTrue(player.getView().findViewById(R.id.photo_vr_view) != null);
        shadowOf(player.getActivity()).clickMenuItem(R.id.action_360_mode);
        MainPageWithStandIn.settle();
        assertTrue(player.getView().findViewById(R.id.photo_vr_view) == null);
        shadowOf(player.getActivity()).clickMenuItem(R.id.action_360_mode);
        runFor(2000);
        MainPageWithStandIn.settle();

        ViewGroup vr = player.getView().findViewById(R.id.photo_vr_view);
        assertTrue(((ImageView) vr.getChildAt(0)).getDrawable() != null);
    }

    /** "download" in the player brings the photo into the download folder and shows the downloads. */
    @Test
    public void photoIsDownloadedFromThePlayer() throws Exception {
        // the NAS among the saved ones, where the transfer service looks it up; the phone's free space
        QBW_ServerController servers = new QBW_ServerController(RuntimeEnvironment.getApplication());
        standIn.server.setRememberPassword("1");
        servers.newServer(standIn.server);
        standIn.server.setUniqueID(servers.getLatestServerUniqueID());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getParentFile(), 100000, 90000, 90000);
        MiniPlayerFragment player = openPlayerAt(1);
        shadowOf(player.getActivity()).clickMenuItem(R.id.download_to_downloadfolder);
        MainPageWithStandIn.settle();
        // the resolution asked for, the original preselected
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File downloaded = new File(Utils.getDownloadFolder(player.getActivity()), "snow.jpg");
        MainPageWithStandIn.waitFor(downloaded::isFile);

        assertArrayEquals(Files.readAllBytes(standIn.library.resolve("Multimedia/2024/snow.jpg")), Files.readAllBytes(downloaded.toPath()));
        Intent shown = shadowOf(player.getActivity()).getNextStartedActivity();
        assertEquals(QphotoBackgroundTaskActivityV2.class.getName(), shown.getComponent().getClassName());
        assertEquals(1, shown.getIntExtra("bg_task_page_type", 0));
    }

    /** "map" opens the map page at the position that the photo's EXIF gives. */
    @Test
    public void mapOpensForAPhotoWithGpsData() throws Exception {
        ExifInterface exif = new ExifInterface(standIn.library.resolve("Multimedia/2023/beach.jpg").toString());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "25/1,2/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        MiniPlayerFragment player = openPlayerAt(0);
        shadowOf(player.getActivity()).clickMenuItem(R.id.map);
        MainPageWithStandIn.settle();

        Intent shown = shadowOf(player.getActivity()).getNextStartedActivity();
        assertEquals(PhotoMapFragmentActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(25.0333, Double.parseDouble(Constants.GPSINFO_LIST.get(0).getLatitude()), 0.001);
        assertEquals(121.5, Double.parseDouble(Constants.GPSINFO_LIST.get(0).getLongitude()), 0.001);
        PhotoMapFragmentActivity map = Robolectric.buildActivity(PhotoMapFragmentActivity.class, shown).setup().get();
        assertFalse(map.isFinishing());
    }

    /** A cast receiver picked while the player is open is sent the photo and shows it. */
    @Test
    public void castReceiverShowsThePhoto() throws Exception {
        MiniPlayerFragment player = openPlayerAt(1);
        ChromeCastManager cast = QphotoApplication.getCastManager(player.getActivity());
        cast.connect(new CastDevice("Living room TV"));
        MainPageWithStandIn.settle();
        assertTrue(((TextView) player.getView().findViewById(R.id.textView_remote_deviceName)).getText().toString().contains("Living room TV"));
        assertEquals("snow", cast.getLoadedMedia().getTitle());
        assertEquals(ChromeCastManager.PLAYER_STATE_PLAYING, cast.getPlayerState());
        cast.disconnect();
    }

    /** A renderer of the NAS, picked in the output menu, is given the play list and plays it. */
    @Test
    public void rendererReceivesThePlayList() throws Exception {
        MiniPlayerFragment player = openPlayerAt(1);
        player.getActivity().findViewById(R.id.multizone_action_icon_imageview).performClick();
        MainPageWithStandIn.settle();
        // the output menu: the pop-up window that holds a list, among the windows shown (the main page's notice too)
        ListView devices = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(player.getActivity().getWindowManager())).getViews()) {
            View outputs = window;
            while (outputs instanceof ViewGroup && !(outputs instanceof ListView)) {
                outputs = ((ViewGroup) outputs).getChildAt(0);
            }
            if (outputs instanceof ListView) {
                devices = (ListView) outputs;
            }
        }
        View picked = null;
        for (int i = 0; i < devices.getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            TextView name = row.findViewById(R.id.textView_DeviceOutputDeviceName);
            if (name != null && name.getText().toString().equals("Living room TV")) {
                picked = row;
            }
        }
        picked.performClick();
        MainPageWithStandIn.settle();
        // the list now playing is kept for the renderer
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(3000);

        QCL_DmcPlayerStatus status = new QCL_DmcPlayerStatus();
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        standIn.api.getDmcPlaybackStatus(status, "renderer1", cancel);
        assertEquals("PLAY", status.getPlayerState());
        assertEquals("2", status.getTotalTracks());
        assertEquals("2", status.getCurrTrack());
    }
}
