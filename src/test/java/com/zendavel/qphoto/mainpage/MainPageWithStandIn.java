/*
 * Test fixture that builds a temporary library of two JPEG photos in two year folders and a short
 * video, then starts a StandInNas on that library. The constructor points a QCL_Server at the
 * NAS's port. It then resets and re-initialises the QBW_SessionManager singleton with a
 * PhotoStationAPI for that server, acquires a session, and registers a TransferServiceV2 binder
 * for bindService. A fixture must be built before any page is opened. Because the session manager
 * is a singleton, building a second fixture replaces the first one's configuration. The instance
 * helpers query or change the NAS through the same api. The static helpers drive the UI and
 * alternate real sleeps with main-looper runs, so that results posted by worker threads are
 * delivered.
 */
package com.zendavel.qphoto.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumData;
import com.zendavel.qdk.qtshttp.photostation.PhotoAlbumEntry;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttpapi.photostation.AddMediaToAlbumConfig;
import com.zendavel.qdk.qtshttpapi.photostation.AlbumConfig;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.login.QPhotoLogin;
import com.zendavel.qphoto.service.transfer_v2.TransferServiceV2;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StandInNas;

/**
 * Test helper: a stand-in NAS holding two photos of two months in two folders and a video, logged in to as
 * the app logs in (session manager with the photo-service API), and the main page opened on it.
 */
public class MainPageWithStandIn {
    /**
     * Root of the NAS's files; tests resolve paths under it to add, delete or inspect what the NAS
     * holds.
     */
    public final Path library;
    public final StandInNas nas;
    /**
     * Filled in by the constructor and passed to pages as the "server" extra.
     */
    public final QCL_Server server = new QCL_Server();
    /**
     * Used both for the session login and for the direct queries of photos(), trash(), album() and
     * albums().
     */
    public final PhotoStationAPI api;

    public MainPageWithStandIn() throws Exception {
        // No extra properties: the properties file is written empty.
        this("");
    }

    /** nasProperties: lines of the stand-in's .nas/nas.properties, such as "func_bits=4". */
    public MainPageWithStandIn(String nasProperties) throws Exception {
        library = Files.createTempDirectory("nas");
        Files.createDirectories(library.resolve(".nas"));
        // The properties file is written before the NAS is started on the library.
        Files.writeString(library.resolve(".nas/nas.properties"), nasProperties);
        // Each photo gets a fixed modification time, so the two photos fall in different months.
        photo(library.resolve("Multimedia/2023/beach.jpg"), 0x1E88E5, "2023-07-14T10:00:00Z");
        photo(library.resolve("Multimedia/2024/snow.jpg"), 0xE53935, "2024-01-20T10:00:00Z");
        Path video = library.resolve("Multimedia/2023/walk.mp4");
        // A four-byte file is enough to be listed as a video by its extension; its time is set
        // like the photos'.
        Files.write(video, new byte[]{0, 0, 0, 24});
        Files.setLastModifiedTime(video, FileTime.from(Instant.parse("2023-07-20T10:00:00Z")));
        nas = StandInNas.start(library, "admin", "secret", 0);
        Context context = RuntimeEnvironment.getApplication();
        server.setUniqueID("home-nas");
        server.setName("Home NAS");
        server.setHost("127.0.0.1");
        // The port comes from the running NAS, so the server must be set up after start.
        server.setPort(String.valueOf(nas.getPort()));
        server.setUsername("admin");
        server.setPassword("secret");
        api = new PhotoStationAPI(context, server);
        QBW_SessionManager manager = QBW_SessionManager.getSingletonObject();
        // Reset before init so that configuration left by an earlier fixture in the same JVM does
        // not stay in the singleton.
        manager.resetConfiguration();
        manager.init(new QBW_SessionManagerConfiguration.Builder(context).setAuthenticationAPI(api).build());
        // A session with a non-empty sid proves that the login against the NAS succeeded before
        // any page is opened.
        assertFalse(manager.acquireSession(server, new QBW_CommandResultController(true)).getSid().isEmpty());
        // Robolectric hands a bound service its binder only when told which service it is.
        TransferServiceV2 service = Robolectric.buildService(TransferServiceV2.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, TransferServiceV2.class), service.onBind(new Intent()));
    }

    /**
     * Creates the parent folders, paints a 64 by 48 image in one colour, writes it as JPEG and
     * sets its modification time. JPEG is lossy, so the stored pixels need not equal rgb exactly.
     */
    public static void photo(Path file, int rgb, String time) throws Exception {
        Files.createDirectories(file.getParent());
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "jpg", file.toFile());
        Files.setLastModifiedTime(file, FileTime.from(Instant.parse(time)));
    }

    public QphotoMainPageActivity openMainPage() throws InterruptedException {
        // Opens the page directly with the server extra, relying on the session already acquired
        // in the constructor.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QphotoMainPageActivity.class).putExtra("server", server);
        QphotoMainPageActivity page = Robolectric.buildActivity(QphotoMainPageActivity.class, intent).setup().get();
        settle();
        return page;
    }

    /** Opens the main page as a user does: the NAS saved in the server list, its row tapped on the login page. */
    public QphotoMainPageActivity openMainPageFromLoginPage() throws InterruptedException {
        // a new process: the app has no session yet, so the login page logs in
        QBW_SessionManager.getSingletonObject().removeAllSession(server);
        // The flag is set to "1" before newServer saves the server, and the test then taps row 0,
        // so this must be the first saved server.
        server.setRememberPassword("1");
        new QBW_ServerController(RuntimeEnvironment.getApplication()).newServer(server);
        QPhotoLogin login = Robolectric.buildActivity(QPhotoLogin.class).setup().get();
        ListView list = login.findViewById(R.id.listView_ServerLogin);
        list.getAdapter().getView(0, null, list).performClick();
        // peek leaves the intent queued, so the get below still returns it; this waitFor does not
        // assert by itself.
        waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(QphotoMainPageActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent must target the main page before that page is built from it and
        // allowed to settle.
        QphotoMainPageActivity page = Robolectric.buildActivity(QphotoMainPageActivity.class, intent).setup().get();
        settle();
        return page;
    }

    /** Taps the slide-menu row with this id (NAS section n has id 102 + n) and lets the page load. */
    public static void openDrawerEntry(QphotoMainPageActivity page, int id) throws InterruptedException {
        // For each group, packed starts at the group's own position. The inner loop is skipped
        // when the group itself has the id; otherwise a matching child expands the group and
        // replaces packed with the child position. For example, if id matches child 2 of group 1,
        // packed becomes the child position (1, 2), which differs from the group position. That
        // row is then clicked at its flat list position.
        ExpandableListView list = page.findViewById(R.id.qbu_slide_menu_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            long packed = ExpandableListView.getPackedPositionForGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g) && adapter.getGroupId(g) != id; c++) {
                if (adapter.getChildId(g, c) == id) {
                    list.expandGroup(g);
                    packed = ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
            // Clicks when a child matched or the group itself has the id; the first match found
            // wins.
            if (packed != ExpandableListView.getPackedPositionForGroup(g) || adapter.getGroupId(g) == id) {
                list.performItemClick(null, list.getFlatListPosition(packed), id);
                settle();
                return;
            }
        }
        // Reached only after all groups were checked without a match.
        throw new AssertionError("no slide menu entry " + id);
    }

    /** Picks an entry of the selection's action bar, shown or in its overflow, and lets the page work. */
    public static void clickActionModeItem(Activity page, int id) throws InterruptedException {
        // Breadth-first walk of the window's view tree. The list grows while it is read, so each
        // view's children are visited after it.
        ArrayList<View> views = new ArrayList<>();
        views.add(page.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // The selection bar is a shown ActionMenuView inside an ActionBarContextView.
            // performIdentifierAction runs the item by id whether it sits on the bar or in its
            // overflow.
            if (view instanceof ActionMenuView && view.getParent() instanceof ActionBarContextView && view.isShown()) {
                ((ActionMenuView) view).getMenu().performIdentifierAction(id, 0);
                settle();
                return;
            }
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
                views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        throw new AssertionError("no selection action bar");
    }

    /** Lets the page's worker threads finish and runs what they posted, the main clock going on with them. */
    public static void settle() throws InterruptedException {
        // Twenty rounds, each advancing the main looper's clock by 100 ms and sleeping 100 ms of
        // real time, about two seconds of each. The last idle runs whatever the final sleep let
        // worker threads post.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Settles until the condition holds, for at most thirty seconds (a loaded machine). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 100 ms, about thirty seconds. Unlike settle, it stops as soon as the
        // condition holds. It does not assert, so callers check the condition themselves
        // afterwards.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** The shared photos as the stand-in lists them now. */
    public ArrayList<QCL_MediaEntry> photos() {
        // Each query gets a new cancel controller wrapping its own command result controller.
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        return api.getContentList(0, 0, "", "", "", 1, cancel).getList();
    }

    public ArrayList<QCL_MediaEntry> trash() {
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        return api.getTrashList("", 1, cancel).getList();
    }

    /** Makes an album on the NAS holding these photos, as the app's client asks for it. */
    public String album(String name, String... fileNames) throws Exception {
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        AlbumConfig album = new AlbumConfig();
        album.setAlbumName(name);
        PhotoAlbumData created = new PhotoAlbumData();
        api.createAlbum(created, album, cancel);
        AddMediaToAlbumConfig items = new AddMediaToAlbumConfig();
        items.setAlbumId(((PhotoAlbumEntry) created.getAlbumList().get(0)).getPhotoAlbumId());
        for (String fileName : fileNames) {
            items.getPhotoList().add(Utils.convertEntryToData(photo(fileName)));
        }
        api.addPhotosToAlbum(new PhotoListData(), items, "0", cancel);
        return items.getAlbumId();
    }

    /** The NAS's albums as "title: photo count". */
    public ArrayList<String> albums() {
        QtsHttpCancelController cancel = new QtsHttpCancelController();
        cancel.setObject(new QBW_CommandResultController(true));
        ArrayList<String> albums = new ArrayList<>();
        // Each album becomes "title: count", so a test can compare the whole list as one string,
        // such as "[Trip: 1]".
        for (PhotoAlbumEntry album : api.getAlbumList("albums", "ASC", "name", null, 1, 100, cancel).data) {
            albums.add(album.getAlbumTitle() + ": " + album.getPhotoCount());
        }
        return albums;
    }

    /**
     * Linear search of the current listing by file name; the first match is returned, and a name
     * not listed fails the test with an AssertionError.
     */
    public QCL_MediaEntry photo(String fileName) {
        for (QCL_MediaEntry entry : photos()) {
            if (entry.getFileName().equals(fileName)) {
                return entry;
            }
        }
        throw new AssertionError(fileName + " not listed");
    }
}
