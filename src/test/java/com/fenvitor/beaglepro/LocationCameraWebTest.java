/*
 * Robolectric tests drive the app's location, camera and web screens against stub tags and a local
 * BeagleServer. Each test sets up permissions, the Bluetooth adapter, stored tags and a last known
 * location. It then runs a screen, job or service, drains the main looper, and checks the
 * database, started intents, toasts, dialogs or views. The server is static and runs once for the
 * whole class, so sightings from earlier tests stay in its list. tearDown ends the app timer,
 * unlinks both tag addresses and resets RxJavaHooks, so scheduler overrides never leak into the
 * next test.
 */
package com.fenvitor.beaglepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.fenvitor.beaglepro.activity.CustomCameraActivity;
import com.fenvitor.beaglepro.activity.GoogleMapActivity;
import com.fenvitor.beaglepro.activity.HelpActivity;
import com.fenvitor.beaglepro.activity.MainActivity;
import com.fenvitor.beaglepro.activity.RegisterActivity;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.DaoSession;
import com.fenvitor.beaglepro.greendao.LocInfo;
import com.fenvitor.beaglepro.services.MyJobService;
import com.fenvitor.beaglepro.services.SilentScanService;
import com.fenvitor.beaglepro.stub.BeagleServer;
import com.fenvitor.beaglepro.stub.BeagleTag;
import com.otaliastudios.cameraview.CameraView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationCameraWebTest.Shutter.class)
public class LocationCameraWebTest {
    /**
     * The two tag addresses that the tests link; tearDown disconnects both after every test.
     */
    private static final String A = "C8:00:00:00:00:01", B = "C8:00:00:00:00:02";
    private static BeagleServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** CameraView can't open a camera here (no preview surface): this counts the pictures asked for. */
    @Implements(CameraView.class)
    public static class Shutter extends ShadowViewGroup {
        /**
         * Static, so it survives across tests; the camera test zeroes it after setup so that
         * pictures taken while the screen starts are not counted.
         */
        static int shots;

        @Implementation
        public void takePicture() {
            shots++;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BeagleServer();
        // The server listens on the port of the URI in the beagle.host system property, which must
        // be set when the tests run.
        server.start(URI.create(System.getProperty("beagle.host")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        // Cancels the App's repeating tag check before the tags are unlinked, so the check cannot
        // relink them.
        StartApp.endApp();
        BleHelper.disconnect(A);
        BleHelper.disconnect(B);
        BleHelper.cancelBell();
        // Undoes the computation and IO scheduler overrides that the silent scan test installs.
        RxJavaHooks.reset();
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, so that BLE callbacks and posted UI
        // work land before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(Location l) {
        // Sets the network provider's last known location; passing null removes it, which the
        // silent scan test uses to simulate a run without a fix.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private static DaoSession db() {
        return App.getInstance().getDaoSession();
    }

    private static void store(String mac, boolean location) {
        // Only the last constructor flag varies between calls (the location flag the job test
        // checks); the other three flags are always true.
        db().getBeagleDao().insert(new Beagle(mac, "Tag", "", 0, 0, 0, true, true, true, location));
    }

    /** Creates the main screen as the app starts it and returns what it started; the controller is destroyed. */
    private static Activity main() {
        // create alone is enough to schedule the job and start the silent scan service; the
        // activity is then destroyed and the test only reads what it started.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        c.destroy();
        return c.get();
    }

    @Test
    public void jobStoresFixForConnectedLocationOnTagsOnly() {
        // Creating the main screen registers job 1006, which must run MyJobService.
        main();
        assertEquals(MyJobService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(1006).getService().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new BeagleTag(A, "A");
        new BeagleTag(B, "B");
        store(A, true);
        store(B, false);
        // This third stored tag has no BeagleTag and is never linked, so it gets no row even
        // though its flag is on.
        store("C8:00:00:00:00:03", true);
        BleHelper.connect(A);
        BleHelper.connect(B);
        idle();
        fix(at(48.1, 11.5));
        MyJobService job = Robolectric.buildService(MyJobService.class).create().get();
        // true means the job is still working; the fix is written after the looper idles, and the
        // job then finishes itself without asking to be rescheduled.
        assertTrue(job.onStartJob(null));
        idle();
        List<LocInfo> rows = db().getLocInfoDao().loadAll();
        // Only A is both linked and flagged: B is linked but flagged off, and the third tag is
        // flagged on but not linked.
        assertEquals(1, rows.size());
        assertEquals(A, rows.get(0).getMac());
        assertEquals(48.1, rows.get(0).getLatitude(), 0);
        assertEquals(11.5, rows.get(0).getLongitude(), 0);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void mapShowsNewestRecordAtZoom15AndToastOnTap() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        db().getLocInfoDao().insert(new LocInfo(null, A, 1, 2, 1000));
        // Two records for A, at times 1000 and 2000; the map must use the newer one.
        db().getLocInfoDao().insert(new LocInfo(null, A, 48.1, 11.5, 2000));
        View map = map(A);
        String marker = app.getString(R.string.last_point) + ": 48.100000, 11.500000";
        // The map fragment's view lists, in order, the camera position with zoom, the marker for
        // the last point and the own-location entry.
        assertEquals(Arrays.asList("Camera: 48.100000, 11.500000 zoom 15", marker, "My location"), StartApp.shownTexts(map));
        ((android.view.ViewGroup) map).getChildAt(1).performClick();
        // The time is formatted in the JVM's default time zone, the same way the app's toast is
        // expected to format it.
        assertEquals("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(2000L)
                + "\nLatitude: 48.1\nLongitude: 11.5", ShadowToast.getTextOfLatestToast());
        // B has no records, so the camera stays at 0,0 with zoom 2 and no marker is shown.
        assertEquals(Arrays.asList("Camera: 0.000000, 0.000000 zoom 2", "My location"), StartApp.shownTexts(map(B)));
    }

    private View map(String mac) throws Exception {
        GoogleMapActivity a = (GoogleMapActivity) StartApp.launch(new Intent(app, GoogleMapActivity.class).putExtra("mac", mac));
        return a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    @Test
    public void silentScanReportsTagSeenWithFixOnly() {
        TestScheduler clock = new TestScheduler();
        // Time on the computation scheduler moves only when the test advances the clock; IO work
        // runs at once on the calling thread.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        Intent start = shadowOf(main()).getNextStartedService();
        assertEquals(SilentScanService.class.getName(), start.getComponent().getClassName());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeagleTag tag = new BeagleTag(A, "A");
        fix(at(48.1, 11.5));
        SilentScanService service = Robolectric.buildService(SilentScanService.class, start).create().startCommand(0, 1).get();
        idle();
        // Releases any work the service scheduled on the computation scheduler within the first 3
        // seconds, before the tag advertises.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        tag.advertise();
        idle();
        // Sighting takes the longitude before the latitude, so 11.5 and 48.1 match the fix set
        // above.
        assertEquals(Arrays.asList(new BeagleServer.Sighting(A, 11.5, 48.1)), server.sightings());
        // The next run finds no fix while the scan still runs: nothing more is reported.
        fix(null);
        // A second start command reaches the same service while its scan is still running.
        service.onStartCommand(start, 0, 2);
        tag.advertise();
        idle();
        assertEquals(1, server.sightings().size());
    }

    @Test
    public void cameraTakesPictureOnTagButtonAndCyclesIcons() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeagleTag tag = new BeagleTag(A, "A");
        BleHelper.connect(A);
        ActivityController<CustomCameraActivity> c = Robolectric.buildActivity(CustomCameraActivity.class).setup();
        Activity a = c.get();
        idle();
        Shutter.shots = 0;
        // A press on the linked tag's button must take exactly one picture.
        tag.pressButton();
        idle();
        assertEquals(1, Shutter.shots);
        a.findViewById(R.id.btn_take_photo).performClick();
        assertEquals(2, Shutter.shots);
        // Each click must show the next icon: flash cycles on, off, auto, and the direction button
        // front then rear.
        assertIcons(a.findViewById(R.id.btn_flash), R.drawable.ic_flash_on_white_24dp,
                R.drawable.ic_flash_off_white_24dp, R.drawable.ic_flash_auto_white_24dp);
        assertIcons(a.findViewById(R.id.btn_direction), R.drawable.ic_camera_front_white_24dp,
                R.drawable.ic_camera_rear_white_24dp);
        c.pause().stop().destroy();
    }

    @Test
    public void cameraButtonOpensOneCameraScreenOrAsksForPermissions() throws Exception {
        FragmentActivity main = (FragmentActivity) StartApp.launch(new Intent(app, MainActivity.class));
        // Drops whatever the main screen started while launching, so the next check sees only what
        // the camera button starts.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.btn_camera).performClick();
        idle();
        assertEquals(CustomCameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // One tap opens the camera screen exactly once.
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.btn_camera).performClick();
        // Answers the RxPermissions fragment's request with empty arrays, which grant nothing, so
        // the app shows its permission dialog.
        main.getSupportFragmentManager().findFragmentByTag("RxPermissions").onRequestPermissionsResult(42, new String[0], new int[0]);
        idle();
        // The denied storage permission makes the app start the system permission request instead
        // of the camera screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.permission_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static void assertIcons(ImageView button, int... icons) {
        // Clicks once per expected icon and checks the resource that the button's drawable was
        // created from after each click.
        for (int icon : icons) {
            button.performClick();
            assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void helpAndTermsPagesOpen() throws Exception {
        Activity help = StartApp.launch(new Intent(app, HelpActivity.class));
        assertEquals("https://vendor.example/main/support/", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        Activity register = StartApp.launch(new Intent(app, RegisterActivity.class));
        ((ViewPager) register.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        idle();
        register.findViewById(R.id.btn_terms).performClick();
        // The terms screen is launched from the intent the button started, so its extras and title
        // come from the register screen.
        Activity terms = StartApp.launch(shadowOf(register).getNextStartedActivity());
        assertEquals(app.getString(R.string.register_terms), terms.getTitle().toString());
        String url = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/Terms and Conditions.html", url);
        app.getAssets().open(url.substring(22)).close();
    }
}
