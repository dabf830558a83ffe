package com.lanmetro.camera2lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.zendavel.qphoto.camera.showcase.InstantUploadShowCaseHelper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.database.FileTransferDB;
import com.zendavel.qphoto.database.ServerLocalSettingDatabase;
import com.zendavel.qphoto.setting.camera.CameraSettingFragment;
import com.zendavel.qphoto.service.transfer_v2.componet.InstantUploadTask;
import com.zendavel.qphoto.service.transfer_v2.componet.TransferTask;
import com.lanmetro.camera2lib.camera.Camera2ControllerV2;
import com.lanmetro.camera2lib.camera.CameraCtrl;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.camera2lib.camera.Properties.CameraProperties;
import com.lanmetro.camera2lib.sensor.CameraLocationHelper;
import com.zendavel.qphoto.mainpage.MainPageWithStandIn;
import com.zendavel.qphoto.mainpage.QphotoMainPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import standin.StandInCamera;
import standin.StandInYuvImage;

/** The in-app camera against the stand-in camera and the stand-in NAS, opened from the main page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Frame.class, StandInCamera.Encoder.class, StandInYuvImage.class})
public class CameraActivity2Test {
    private MainPageWithStandIn standIn;
    private QphotoMainPageActivity page;

    @Before
    public void logIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a new process: the app's singletons of an earlier test are forgotten
        for (String[] field : new String[][]{{QPhotoManager.class.getName(), "sInstance"},
                {QPhotoManager.class.getName(), "mServerController"}, {FileTransferDB.class.getName(), "instance"},
                {QCamera2.class.getName(), "mInstance"}, {"com.zendavel.qphoto.service.websocket.PSWebSocketManager", "mInstance"},
                {CameraLocationHelper.class.getName(), "mInstance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        QPhotoManager.init(app);
        standIn = new MainPageWithStandIn();
        StandInCamera.install(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        page = standIn.openMainPageFromLoginPage();
    }

    @After
    public void stop() {
        standIn.nas.stop();
    }

    /** The page's photo (index 1) or video (index 0) camera button. */
    private View cameraButton(int index) {
        List<View> buttons = new ArrayList<>();
        collect(page.getWindow().getDecorView(), FloatingActionButton.class, buttons);
        return buttons.get(index);
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Presses a camera button, takes the offered upload folder and opens the camera it starts. */
    private ActivityController<CameraActivity2> openCamera(int button) throws Exception {
        cameraButton(button).performClick();
        MainPageWithStandIn.settle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.defaultPathRegion).performClick();
        MainPageWithStandIn.settle();
        if (ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            // offline: keep the output on the phone
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainPageWithStandIn.settle();
        }
        Intent started = Shadows.shadowOf(page).getNextStartedActivity();
        ActivityController<CameraActivity2> camera = Robolectric.buildActivity(CameraActivity2.class, started).setup();
        StandInCamera.showPreview(camera.get().findViewById(R.id.camera_preview_autofit_textureview));
        MainPageWithStandIn.waitFor(StandInCamera::isStreaming);
        return camera;
    }

    private static CameraFragmentV2 fragment(ActivityController<CameraActivity2> camera) {
        return (CameraFragmentV2) camera.get().getSupportFragmentManager().findFragmentById(R.id.camera_fragment_replace_target);
    }

    /** With no upload folder set, the camera button asks for one first, then opens the camera in photo mode. */
    @Test
    public void cameraButtonPicksUploadFolderThenOpensCamera() throws Exception {
        cameraButton(1).performClick();
        MainPageWithStandIn.settle();
        assertNull("no camera before a folder is chosen", Shadows.shadowOf(page).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.defaultPathRegion).performClick();
        MainPageWithStandIn.settle();

        Intent started = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(CameraActivity2.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra(CameraActivity2.START_MODE, -1));
        assertTrue(((QCamera2.OpenState) started.getParcelableExtra(CameraActivity2.OPEN_STATE)).hasNetworkConnection);
    }

    /** The coach marks lead from the camera button into the camera, where the shutter's mark hands over to the gear's. */
    @Test
    public void coachMarksLeadFromCameraButtonToCameraSettings() throws Exception {
        ShowcaseView button = showcase(page);
        assertEquals(page.getString(R.string.str_instant_upload_guide_1), text(button));
        button.performClick();
        assertFalse(button.isShowing());

        CameraActivity2 camera = openCamera(1).get();
        ShowcaseView shutter = showcase(camera);
        assertEquals(page.getString(R.string.str_instant_upload_guide_2), text(shutter));
        shutter.performClick();
        ShowcaseView gear = showcase(camera);
        assertEquals(page.getString(R.string.str_instant_upload_guide_6), text(gear));
        assertEquals("the chain is at step 2", 2, page.getSharedPreferences("qphoto_preferences", 0)
                .getInt(InstantUploadShowCaseHelper.PREFERENCE_SHOWCASE_INSTANT_UPLOAD_CHAIN, 0));
    }

    /** The one coach mark over the activity. */
    private static ShowcaseView showcase(android.app.Activity activity) {
        List<View> marks = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), ShowcaseView.class, marks);
        assertEquals(1, marks.size());
        return (ShowcaseView) marks.get(0);
    }

    /** The coach mark's text, below its title. */
    private static String text(ShowcaseView mark) {
        List<View> texts = new ArrayList<>();
        collect(mark, TextView.class, texts);
        return ((TextView) texts.get(1)).getText().toString();
    }

    /** A photo shot is saved and reaches the upload folder of the stand-in NAS. */
    @Test
    public void photoShotReachesTheNas() throws Exception {
        ActivityController<CameraActivity2> camera = openCamera(1);
        assertTrue("the preview runs", QCamera2.getInstance(page).getCameraState().isOpen);
        camera.get().findViewById(R.id.camera_shot_btn).performClick();
        MainPageWithStandIn.waitFor(() -> uploaded().size() == 1);
        List<Path> files = uploaded();
        assertEquals(1, files.size());
        assertTrue(files.get(0).getFileName().toString().endsWith(".jpg"));
    }

    /**
     * A manual burst held for three shots makes a file a shot, and its group is closed on the NAS. A shot taken while
     * the third is being queued is kept too, so the shots are counted from what the burst queued.
     */
    @Test
    public void manualBurstOfThreeShotsClosesItsGroup() throws Exception {
        ActivityController<CameraActivity2> camera = openCamera(1);
        View shutter = camera.get().findViewById(R.id.camera_shot_btn);
        shutter.performLongClick();
        MainPageWithStandIn.waitFor(() -> burst().size() >= 3);
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // the rows read once a check, as the burst may still be queueing
        MainPageWithStandIn.waitFor(() -> {
            List<TransferTask> rows = burst();
            return !rows.isEmpty() && ((InstantUploadTask) rows.get(rows.size() - 1)).isEndOfSequence()
                    && uploaded().size() == rows.size() - 1 && group().getStatus() == 1;
        });

        List<TransferTask> parts = burst();
        int shots = parts.size() - 1;
        assertTrue("three shots or more, were " + shots, shots >= 3);
        for (int i = 0; i < shots; i++) {
            assertTrue(parts.get(i).getLocalFilePath().endsWith(String.format("-%05d.jpg", i + 1)));
        }
        assertTrue("the end of the group", ((InstantUploadTask) parts.get(shots)).isEndOfSequence());
        assertEquals("", parts.get(shots).getLocalFilePath());
        assertEquals("a file a shot on the NAS", shots, uploaded().size());
        assertEquals("the group is complete", 1, group().getStatus());
    }

    /** The burst's group row (action 1025). */
    private TransferTask group() {
        return FileTransferDB.getInstance(page).queryList(new int[]{1025}, "_id").get(0);
    }

    /** The burst photos queued for instant upload (action 7), in order. */
    private List<TransferTask> burst() {
        return FileTransferDB.getInstance(page).queryList(new int[]{7}, "_id");
    }

    /** Switching the camera reopens the controller on the front camera and keeps the choice. */
    @Test
    public void switchCameraReopensTheFrontCamera() throws Exception {
        ActivityController<CameraActivity2> camera = openCamera(1);
        MainPageWithStandIn.waitFor(() -> "0".equals(StandInCamera.cameraId()));
        assertEquals("0", StandInCamera.cameraId());
        camera.get().findViewById(R.id.rotate_region).performClick();
        MainPageWithStandIn.waitFor(() -> "1".equals(StandInCamera.cameraId()));
        assertEquals("the front camera", "1", StandInCamera.cameraId());
        assertEquals(0, CameraPreference.getPreferences(page).getInt("CAMERA_FACING", 1));
    }

    /** On a phone with only a back camera, a switch to the front one fails to open and leaves the controller prepared, not opening. */
    @Test
    public void switchToMissingFrontCameraLeavesControllerPrepared() throws Exception {
        Shadows.shadowOf(page.getSystemService(CameraManager.class)).removeCamera("1");
        ActivityController<CameraActivity2> camera = openCamera(1);
        camera.get().findViewById(R.id.rotate_region).performClick();
        CameraCtrl controller = QCamera2.getInstance(page).getCameraController();
        MainPageWithStandIn.waitFor(() -> controller.isState(1));
        assertTrue("prepared, was opening: " + controller.isState(2), controller.isState(1));
    }

    /** A pause without a stop (a window over the camera) closes the camera, and the resume opens it again. */
    @Test
    public void pauseAndResumeReopensThePreview() throws Exception {
        ActivityController<CameraActivity2> camera = openCamera(1);
        camera.pause();
        MainPageWithStandIn.waitFor(() -> !StandInCamera.isStreaming());
        assertFalse("closed while paused", StandInCamera.isStreaming());
        camera.resume();
        MainPageWithStandIn.waitFor(StandInCamera::isStreaming);
        assertTrue("the preview runs again", StandInCamera.isStreaming());
    }

    /** The flash button sets the controller's flash on, and a shot then runs focus and precapture and is taken. */
    @Test
    public void flashOnShotRunsPrecaptureAndIsTaken() throws Exception {
        ActivityController<CameraActivity2> camera = openCamera(1);
        camera.get().findViewById(R.id.flash_btn).performClick();
        Field properties = Camera2ControllerV2.class.getDeclaredField("mProperties");
        properties.setAccessible(true);
        assertEquals("flash on", 1, ((CameraProperties) properties.get(QCamera2.getInstance(page).getCameraController())).flash);

        camera.get().findViewById(R.id.camera_shot_btn).performClick();
        MainPageWithStandIn.waitFor(() -> uploaded().size() == 1);
        assertEquals(1, uploaded().size());
    }

    /** The camera's gear opens its settings for this NAS; a new time-lapse interval resets the speeds to its default. */
    @Test
    public void settingsShowUploadFolderAndIntervalPicksItsSpeed() throws Exception {
        ActivityController<CameraActivity2> camera = openCamera(1);
        camera.get().findViewById(R.id.setting_btn).performClick();
        Intent started = Shadows.shadowOf(camera.get()).getNextStartedActivity();
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class, started).setup().get();
        CameraSettingFragment fragment = (CameraSettingFragment) settings.getSupportFragmentManager().getFragments().get(0);

        ServerLocalSettingDatabase database = new ServerLocalSettingDatabase(page);
        String folder = database.getInstantUploadPath(standIn.server.getUniqueID());
        database.close();
        assertEquals(folder, fragment.findPreference("camera_instant_upload_path").getSummary().toString());
        fragment.findPreference("TIMELAPSE_PREF_FRAME_INTERVAL").callChangeListener("5");
        assertEquals(Collections.singleton("120"), CameraPreference.getPreferences(page).getStringSet("TIMELAPSE_PREF_VIDEO_SPEED", null));
    }

    /** A time-lapse at a one-second interval saves its frames a second apart and ends its group. */
    @Test
    public void timeLapseSavesFramesAtItsInterval() throws Exception {
        CameraPreference.getPreferences(page).edit().putString("TIMELAPSE_PREF_FRAME_INTERVAL", "1").commit();
        ActivityController<CameraActivity2> camera = openCamera(1);
        ViewGroup picker = camera.get().findViewById(R.id.mode_select_recycle_view);
        for (int i = 0; i < picker.getChildCount(); i++) {
            TextView mode = picker.getChildAt(i).findViewById(R.id.mode_text);
            if (page.getString(R.string.str_camera_mode_time_lapse).contentEquals(mode.getText())) {
                picker.getChildAt(i).performClick();
            }
        }
        // the picker lays out its items again on a display frame
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MainPageWithStandIn.settle();
        MainPageWithStandIn.waitFor(StandInCamera::isStreaming);
        camera.get().findViewById(R.id.camera_shot_btn).performClick();
        inRealTime(() -> frames(8).size() == 4);
        camera.get().findViewById(R.id.camera_shot_btn).performClick();
        inRealTime(() -> frames(8).size() == 5);

        List<TransferTask> frames = frames(8);
        assertEquals(5, frames.size());
        long gap = (frames.get(3).getCreateTime() - frames.get(0).getCreateTime()) / 3;
        assertTrue("a second between frames, was " + gap, gap > 800 && gap < 1300);
        assertTrue("the end of the time-lapse", ((InstantUploadTask) frames.get(4)).isEndOfSequence());

        // the group is complete once the NAS has made its video of the frames
        inRealTime(() -> frames(1026).size() == 1 && frames(1026).get(0).getStatus() == 1);
        List<Path> videos = uploaded().stream().filter(f -> f.toString().endsWith(".avi")).collect(Collectors.toList());
        assertEquals("one video on the NAS", 1, videos.size());
        List<byte[]> jpegs = aviFrames(videos.get(0));
        assertEquals("the frames in it", 4, jpegs.size());
        for (byte[] jpeg : jpegs) {
            assertNotNull("a JPEG with bytes", ImageIO.read(new ByteArrayInputStream(jpeg)));
        }
    }

    /** The frames of a Motion-JPEG AVI: the "00dc" chunks of its "movi" list. */
    private static List<byte[]> aviFrames(Path avi) throws IOException {
        byte[] bytes = Files.readAllBytes(avi);
        ByteBuffer riff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int movi = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("movi");
        List<byte[]> frames = new ArrayList<>();
        for (int at = movi + 4, length; at < movi + riff.getInt(movi - 4); at += 8 + length + (length & 1)) {
            length = riff.getInt(at + 4);
            if (new String(bytes, at, 4, StandardCharsets.ISO_8859_1).equals("00dc")) {
                frames.add(Arrays.copyOfRange(bytes, at + 8, at + 8 + length));
            }
        }
        return frames;
    }

    /** A video paused once goes up in two parts while it records, and the stand-in NAS joins them into one file. */
    @Test
    public void videoPartsAreJoinedOnTheNas() throws Exception {
        recordPausedVideo(openCamera(0));
        inRealTime(() -> uploaded().size() == 1 && frames(4).stream().allMatch(part -> part.getStatus() == 1));

        List<TransferTask> parts = frames(4);
        assertEquals(2, parts.size());
        assertTrue(parts.get(0).getLocalFilePath().endsWith("-1.mp4"));
        assertTrue("the last part ends the video", ((InstantUploadTask) parts.get(1)).isEndOfSequence());
        List<Path> files = uploaded();
        assertEquals("one video on the NAS", 1, files.size());
        assertEquals("both parts in it", parts.get(0).getFileSize() + parts.get(1).getFileSize(), Files.size(files.get(0)));
    }

    /** With no network and the mic off, a video paused once is kept on the phone as one file, queued without a NAS folder. */
    @Test
    public void offlineVideoIsKeptOnThePhoneAsOneFile() throws Exception {
        Shadows.shadowOf(page.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<CameraActivity2> camera = openCamera(0);
        camera.get().findViewById(R.id.audio_switch_btn).performClick();
        MainPageWithStandIn.settle();
        Field properties = Camera2ControllerV2.class.getDeclaredField("mProperties");
        properties.setAccessible(true);
        assertEquals("mic off", 1, ((CameraProperties) properties.get(QCamera2.getInstance(page).getCameraController()))
                .getModeProperties(CameraProperties.Video).audioMode);
        recordPausedVideo(camera);
        // the toast is posted to the main thread as the video is queued
        inRealTime(() -> frames(5).size() == 1 && ShadowToast.showedToast(page.getString(R.string.str_record_video_success_store_to_device)));

        assertTrue("no parts", frames(4).isEmpty());
        TransferTask video = frames(5).get(0);
        assertTrue(video.getLocalFilePath().endsWith(".mp4"));
        assertTrue(new java.io.File(video.getLocalFilePath()).length() > 0);
        assertTrue(ShadowToast.showedToast(page.getString(R.string.str_record_video_success_store_to_device)));
    }

    /** Records a second, pauses for a second, resumes for a second and stops. */
    private static void recordPausedVideo(ActivityController<CameraActivity2> camera) throws InterruptedException {
        View record = camera.get().findViewById(R.id.camera_shot_btn);
        for (int state : new int[]{1, 2, 1}) {
            record.performClick();
            inRealTime(() -> recordState(camera) == state);
            assertEquals(state, recordState(camera));
            long second = System.currentTimeMillis() + 1000;
            inRealTime(() -> System.currentTimeMillis() > second);
        }
        camera.get().findViewById(R.id.video_record_stop_btn).performClick();
    }

    /** The video panel's state: 0 stopped, 1 recording, 2 paused. */
    private static int recordState(ActivityController<CameraActivity2> camera) {
        try {
            Field state = fragment(camera).mBottomFragment.getClass().getDeclaredField("mRecordState");
            state.setAccessible(true);
            return state.getInt(fragment(camera).mBottomFragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A shot whose upload cannot finish shows at the top of the main page as a placeholder tile of the phone's own picture. */
    @Test
    public void unfinishedUploadShowsAsPlaceholderOnTheMainPage() throws Exception {
        ActivityController<CameraActivity2> camera = openCamera(1);
        standIn.nas.stop();
        camera.get().findViewById(R.id.camera_shot_btn).performClick();
        MainPageWithStandIn.waitFor(() -> frames(3).size() == 1);
        camera.pause().stop().destroy();
        ViewGroup grid = page.findViewById(R.id.photoGridListView);
        MainPageWithStandIn.waitFor(() -> grid.getChildCount() > 1 && placeholder(grid.getChildAt(1).findViewById(R.id.qbu_base_item_graph)));

        TextView header = grid.getChildAt(0).findViewById(R.id.qbu_base_item_title);
        assertEquals(page.getString(R.string.str_instant_upload_uncompleted_tasks), header.getText().toString());
        assertTrue("the phone's picture", placeholder(grid.getChildAt(1).findViewById(R.id.qbu_base_item_graph)));
        assertFalse("still to upload", frames(3).get(0).getStatus() == 1);
    }

    /** Recreated for a configuration change, the camera still runs: the note of unfinished uploads waits for its real close. */
    @Test
    public void recreatedCameraLeavesTheCloseNoteToItsRealClose() throws Exception {
        ActivityController<CameraActivity2> camera = openCamera(1);
        standIn.nas.stop();
        camera.get().findViewById(R.id.camera_shot_btn).performClick();
        MainPageWithStandIn.waitFor(() -> frames(3).size() == 1);
        String note = page.getString(R.string.str_instant_upload_not_yet_complete_notification);
        camera.recreate();
        assertFalse("no note while the camera stays open", ShadowToast.showedToast(note));
        camera.pause().stop().destroy();
        assertTrue("the note at the close", ShadowToast.showedToast(note));
    }

    /** Whether the tile shows the phone's 640 x 480 shot decoded at a quarter of its size, not a NAS thumbnail or the error icon. */
    private static boolean placeholder(ImageView tile) {
        return tile != null && tile.getDrawable() instanceof BitmapDrawable
                && Shadows.shadowOf(((BitmapDrawable) tile.getDrawable()).getBitmap()).getDescription().contains("inSampleSize=4");
    }

    /** A tap on the preview focuses there; once focus locks the EV selector shows, and a step up sets and locks the exposure. */
    @Test
    public void tapFocusesThenEvStepSetsExposure() throws Exception {
        ActivityController<CameraActivity2> camera = openCamera(1);
        View preview = camera.get().findViewById(R.id.camera_preview_autofit_textureview);
        View evRegion = camera.get().findViewById(R.id.camera_ev_region);
        float x = preview.getWidth() / 2f;
        float y = preview.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        MainPageWithStandIn.waitFor(() -> evRegion.getVisibility() == View.VISIBLE);

        CaptureRequest trigger = StandInCamera.captures().stream().filter(request -> Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START)
                .equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER))).findFirst().orElseThrow(AssertionError::new);
        MeteringRectangle[] regions = trigger.get(CaptureRequest.CONTROL_AF_REGIONS);
        assertTrue("the region is around the sensor's centre", regions[0].getRect().contains(320, 240));
        assertEquals("the EV selector shows once focus locks", View.VISIBLE, evRegion.getVisibility());

        camera.get().findViewById(R.id.camera_ev_seekbar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        MainPageWithStandIn.waitFor(() -> Integer.valueOf(1).equals(StandInCamera.repeatingRequest().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)));
        assertEquals(1, (int) StandInCamera.repeatingRequest().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertTrue("AE locked", StandInCamera.repeatingRequest().get(CaptureRequest.CONTROL_AE_LOCK));
    }

    /** A shot taken with a known phone location reaches the NAS with EXIF that reads back as that place, and the NAS lists it there for the map. */
    @Test
    public void photoShotCarriesThePhoneLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.3769);
        here.setLongitude(8.5417);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf(page.getSystemService(LocationManager.class)).simulateLocation(here);
        openCamera(1).get().findViewById(R.id.camera_shot_btn).performClick();
        MainPageWithStandIn.waitFor(() -> frames(3).size() == 1 && frames(3).get(0).getStatus() == 1);

        Path shot = uploaded().get(0);
        float[] place = new float[2];
        assertTrue("a readable place", new ExifInterface(shot.toString()).getLatLong(place));
        assertEquals(47.3769, place[0], 1e-4);
        assertEquals(8.5417, place[1], 1e-4);
        QCL_MediaEntry listed = standIn.photo(shot.getFileName().toString());
        assertEquals(47.3769, Double.parseDouble(listed.getLatitude()), 1e-5);
        assertEquals(8.5417, Double.parseDouble(listed.getLongitude()), 1e-5);
    }

    /** An auto burst run to its end, then one stopped early by a second tap, each end their group once: photos and a burst album on the NAS, no row left uploading. */
    @Test
    public void autoBurstsEndTheirGroupOnce() throws Exception {
        CameraPreference.getPreferences(page).edit().putString("PHOTO_PREF_BURST_AMOUNT", "5").commit();
        ActivityController<CameraActivity2> camera = openCamera(1);
        camera.get().findViewById(R.id.auto_burst_mode_btn).performClick();
        View shutter = camera.get().findViewById(R.id.camera_shot_btn);
        shutter.performClick();
        inSeconds(() -> burstsDone(1));
        int shots = StandInCamera.captures().size();
        shutter.performClick();
        // the second tap comes right after the first photo is taken (uploads that log in move the app's clock on)
        for (int i = 0; i < 100 && StandInCamera.captures().size() == shots; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        }
        shutter.performClick();
        inSeconds(() -> burstsDone(2));

        List<TransferTask> rows = burst();
        assertEquals("five photos, then one and the end of its group", 7, rows.size());
        assertEquals("each group ended once", 2, rows.stream().filter(row -> ((InstantUploadTask) row).isEndOfSequence()).count());
        assertTrue("no row left uploading", Stream.concat(rows.stream(), frames(1025).stream()).allMatch(row -> row.getStatus() == 1));
        assertEquals(6, uploaded().size());
        assertEquals(List.of(1, 5), burstAlbums());
    }

    /** Settles until the condition holds, the app's clock going on a second at a time, for at most a hundred seconds of it. */
    private static void inSeconds(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
    }

    /** The rows of the given number of bursts are all done, and the NAS holds their albums. */
    private boolean burstsDone(int bursts) {
        return frames(1025).size() == bursts && burstAlbums().size() == bursts
                && Stream.concat(burst().stream(), frames(1025).stream()).allMatch(row -> row.getStatus() == 1);
    }

    /** The photo counts of the NAS's burst albums, smallest first. */
    private List<Integer> burstAlbums() {
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        List<Integer> counts = new ArrayList<>();
        for (PhotoAlbumEntry album : standIn.api.getAlbumList("burstAlbums", "ASC", "name", null, 1, 100, cancel).data) {
            counts.add(Integer.parseInt(album.getPhotoCount()));
        }
        Collections.sort(counts);
        return counts;
    }

    /** Settles until the condition holds, for at most thirty seconds (a loaded machine), the app's clock keeping up with the camera's. */
    private static void inRealTime(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** The rows of the given upload action, in order. */
    private List<TransferTask> frames(int action) {
        return FileTransferDB.getInstance(page).queryList(new int[]{action}, "_id");
    }

    /** The photos on the NAS; a walk is made again when a part file the NAS is writing goes meanwhile. */
    private List<Path> uploaded() {
        while (true) {
            try (Stream<Path> files = Files.walk(standIn.library.resolve("Multimedia"))) {
                List<Path> list = new ArrayList<>();
                files.filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().startsWith(".") && !f.toString().contains("/2023/") && !f.toString().contains("/2024/"))
                        .forEach(list::add);
                return list;
            } catch (java.io.UncheckedIOException e) {
                if (!(e.getCause() instanceof java.nio.file.NoSuchFileException)) {
                    throw new AssertionError(e);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
