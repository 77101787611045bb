/*
 * Runs the tag edit screen against a simulated tag and the local BeagleServer stub: firmware
 * offers, download, checksum and install, icon choice by cropped photo or quick button, rename,
 * battery bars, deletion and the firmware file chooser. connect registers a server user, logs the
 * app in as that user, links a fresh BeagleTag and opens its settings screen; edit clicks from
 * there into DeviceEditActivity. Work on background threads is awaited with waitFor, which moves
 * the main looper's clock and real time forward together. tearDown disconnects every tag in macs
 * and unregisters this test from EventBus, where some tests register it to count downloads and
 * link set-ups.
 */
package com.fenvitor.beaglepro;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvitor.beaglepro.activity.ChooseFirmwareActivity;
import com.fenvitor.beaglepro.activity.DeviceEditActivity;
import com.fenvitor.beaglepro.activity.DeviceSettingActivity;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.event.DownloadEvent;
import com.fenvitor.beaglepro.event.StatusEvent;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.stub.BeagleServer;
import com.fenvitor.beaglepro.stub.BeagleTag;
import com.fenvitor.beaglepro.util.SPUtils;
import com.huantansheng.easyphotos.EasyPhotosActivity;
import com.yalantis.ucrop.UCropActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceEditTest {
    /**
     * One stub server shared by every test of the class.
     */
    private static BeagleServer server;
    private final List<String> macs = new ArrayList<>();
    /**
     * The stub tag and server user id of the latest connect call.
     */
    private BeagleTag tag;
    private String uid;
    /**
     * Raised on the main thread by the two handlers below, only in tests that register this
     * object.
     */
    private int downloads, linkUps;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BeagleServer();
        server.start(URI.create(System.getProperty("beagle.host")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        StartApp.endApp();
        macs.forEach(BleHelper::disconnect);
        BleHelper.cancelBell();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownload(DownloadEvent e) {
        downloads++;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatus(StatusEvent e) {
        if (StatusEvent.ACTION_SERVICECONNECTED.equals(e.getAction())) linkUps++;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds: each round advances the main looper's
        // clock, running delayed posts, and sleeps so that background threads can progress. The
        // final assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Beagle stored(String mac) {
        return App.getInstance().getDaoSession().getBeagleDao().load(mac);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // A logged-in user's tag, bound and connected, with its settings screen open.
    private Activity connect(String mac, String firmware) throws Exception {
        macs.add(mac);
        // Each test uses a server user unique to its MAC.
        uid = server.addUser(mac + "@t.org", "secret");
        new SPUtils().setUserId(uid);
        new SPUtils().setLogged(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tag = new BeagleTag(mac, "Tag");
        // The stub reports this string; the edit screen shows only the version part, as the third
        // test checks.
        tag.firmware = "Application version " + firmware;
        BleHelper.connect(mac, true);
        idle();
        return StartApp.launch(new Intent(App.getInstance(), DeviceSettingActivity.class).putExtra("mac", mac));
    }

    // The edit screen as the settings screen's management button opens it.
    private static DeviceEditActivity edit(Activity setting) throws Exception {
        setting.findViewById(R.id.btn_beagle_management).performClick();
        return (DeviceEditActivity) StartApp.launch(shadowOf(setting).getNextStartedActivity());
    }

    private static File firmware(int size) throws Exception {
        File f = new File(App.getInstance().getCacheDir(), "fw" + size + ".img");
        byte[] b = new byte[size];
        // Fixed content: byte i holds i * 7 cut to eight bits.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7);
        Files.write(f.toPath(), b);
        return f;
    }

    @Test
    public void newerFirmwareIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        // The third argument is compared with the app's version, 3.0.4 as the drawer shows; see
        // the cases in updateOfferedOnlyForNewerFirmwareThatThisAppCanTake.
        server.setFirmware(firmware(100), "1.1", "3.0.4");
        String mac = "E7:00:00:00:00:01";
        DeviceEditActivity a = edit(connect(mac, "1.0"));
        String offer = a.getString(R.string.firmware_update_format, "1.1");
        // The offer text appears only after the server answers, hence waitFor rather than idle.
        waitFor(() -> offer.equals(text(a, R.id.btn_update)));
        a.findViewById(R.id.btn_update).performClick();
        // The confirmation dialog comes only after the download;
        // wrongMd5FromTheServerStartsNoUpdate shows it never comes when the bytes fail the check.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Status is 1 once the install starts and 2 when all 100 bytes have been sent, when the
        // button falls back to the latest-version text.
        assertEquals(1, (int) stored(mac).getUpdateStatus());
        waitFor(() -> text(a, R.id.progress_indicator).equals("100%,total=100,sent=100 bytes"));
        assertEquals(a.getString(R.string.firmware_latest), text(a, R.id.btn_update));
        assertEquals(2, (int) stored(mac).getUpdateStatus());
    }

    @Test
    public void wrongMd5FromTheServerStartsNoUpdate() throws Exception {
        File fw = firmware(64);
        server.setFirmware(fw, "1.1", "3.0.4");
        DeviceEditActivity a = edit(connect("E7:00:00:00:00:02", "1.0"));
        EventBus.getDefault().register(this);// after the screen: it hears each download first
        String offer = a.getString(R.string.firmware_update_format, "1.1");
        waitFor(() -> offer.equals(text(a, R.id.btn_update)));
        // The image is replaced with 64 zero bytes after the offer appears, so the bytes
        // downloaded differ from those present when setFirmware was called.
        Files.write(fw.toPath(), new byte[64]);
        a.findViewById(R.id.btn_update).performClick();
        // Once the screen has handled the download, no dialog may show and the stored status stays
        // 0.
        waitFor(() -> downloads == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, (int) stored("E7:00:00:00:00:02").getUpdateStatus());
    }

    @Test
    public void updateOfferedOnlyForNewerFirmwareThatThisAppCanTake() throws Exception {
        File fw = firmware(64);
        Activity setting = connect("E7:00:00:00:00:03", "1.0");
        String latest = setting.getString(R.string.firmware_latest);
        // Each case is firmware version, app version it needs, expected button text. 1.0.1 is
        // newer than the tag's 1.0 and needs 3.0.4, so it is offered; 1.1 needs 3.0.5, above this
        // app; 1.0 is not newer.
        String[][] cases = {{"1.0.1", "3.0.4", setting.getString(R.string.firmware_update_format, "1.0.1")},
                {"1.1", "3.0.5", latest}, {"1.0", "2.9", latest}};
        for (String[] c : cases) {
            server.setFirmware(fw, c[0], c[1]);
            DeviceEditActivity a = edit(setting);
            waitFor(() -> c[2].equals(text(a, R.id.btn_update)));
            // Identity comparison is intended: the array holds the same latest instance, so only
            // the offer case expects a click listener.
            assertEquals(c[2] != latest, a.findViewById(R.id.btn_update).hasOnClickListeners());
            assertEquals(a.getString(R.string.firmware_version_format, "1.0"), text(a, R.id.device_firmware));
        }
    }

    @Test
    public void pickedPhotoBecomesTheCroppedSquareIcon() throws Exception {
        // Lets the album screen read the picked file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DeviceEditActivity a = edit(connect("E7:00:00:00:00:04", "1.0"));
        File png = new File(a.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 30 by 20 image, so the crop has to trim the width.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.device_avatar).performClick();
        Intent albumIntent = shadowOf(a).getNextStartedActivity();
        Activity album = Robolectric.buildActivity(EasyPhotosActivity.class, albumIntent).setup().get();
        // The album's own started activity is answered with the PNG's file URI, and the album's
        // result is passed on to the edit screen.
        shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(), RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        shadowOf(a).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        Intent cropIntent = shadowOf(a).getNextStartedActivity();
        Activity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup().get();
        shadowOf(a).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        String icon = stored("E7:00:00:00:00:04").getIconPath();
        assertTrue(icon, icon.startsWith("file://"));
        Bitmap square = BitmapFactory.decodeFile(icon.substring(7));
        // Cropped to a square on the shorter side: 30 by 20 becomes 20 by 20.
        assertEquals(20, square.getWidth());
        assertEquals(20, square.getHeight());
    }

    @Test
    public void renameWritesTheTagAndKeepsTheName() throws Exception {
        String mac = "E7:00:00:00:00:05";
        DeviceEditActivity a = edit(connect(mac, "1.0"));
        a.findViewById(R.id.btn_edit).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = d.findViewById(R.id.et_device_name);
        // A single space is refused and the dialog stays open.
        name.setText(" ");
        d.getButton(BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        name.setText("Keys");
        d.getButton(BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        // The name goes to the stub tag, the stored row and the screen at once; the server's list
        // for this user updates in the background, hence waitFor.
        assertEquals("Keys", tag.name);
        assertEquals("Keys", stored(mac).getAlias());
        assertEquals("Keys", text(a, R.id.device_name));
        waitFor(() -> server.beagles(uid).contains(mac));
    }

    @Test
    public void quickIconsSelectTheirPinnedIconAndToggleBackToTheDefault() throws Exception {
        String mac = "E7:00:00:00:00:06";
        Activity setting = connect(mac, "1.0");
        DeviceEditActivity a = edit(setting);
        Resources r = a.getResources();
        View before = null;
        // The six quick buttons; ids and strings are looked up by name.
        for (String n : new String[]{"camera", "key", "pet", "bag", "wallet", "car"}) {
            View b = a.findViewById(r.getIdentifier("btn_quick_" + n, "id", a.getPackageName()));
            b.performClick();
            Beagle g = stored(mac);
            assertEquals("ic_quick_" + n, r.getResourceEntryName(Integer.parseInt(g.getIconPath().substring(11))));
            assertEquals(a.getString(r.getIdentifier("quick_" + n, "string", a.getPackageName())), g.getAlias());
            assertTrue(b.isSelected());
            // Selecting one button deselects the one before it.
            assertFalse(before != null && before.isSelected());
            before = b;
        }
        // A reopened edit screen starts with car selected; clicking the selected button resets
        // icon and alias to the defaults.
        View car = edit(setting).findViewById(R.id.btn_quick_car);
        assertTrue(car.isSelected());
        car.performClick();
        assertFalse(car.isSelected());
        assertEquals("ic_device_default", r.getResourceEntryName(Integer.parseInt(stored(mac).getIconPath().substring(11))));
        assertEquals(a.getString(R.string.app_name), stored(mac).getAlias());
    }

    // The tag drops and links again with this level.
    private void relink(int battery) {
        // Set before the drop, so the next link reports the new level.
        tag.battery = battery;
        tag.goOutOfRange();
        idle();
        tag.inRange = true;
        BleHelper.connect(tag.address);
        idle();
    }

    private static void assertBars(Activity a, int level, int full) {
        // The first full bars show full; of the rest, bar 0 shows low and the others empty. 63%
        // expects three full and one empty; 8% expects none full, bar 0 low and three empty.
        int[] bars = {R.id.battery_1, R.id.battery_2, R.id.battery_3, R.id.battery_4};
        for (int i = 0; i < 4; i++) {
            int shown = shadowOf(((ImageView) a.findViewById(bars[i])).getDrawable()).getCreatedFromResId();
            int want = i < full ? R.drawable.battery_full : i == 0 ? R.drawable.battery_low : R.drawable.battery_empty;
            assertEquals(level + "% bar " + i, want, shown);
        }
    }

    @Test
    public void batteryBarsFollowTheTagsLevel() throws Exception {
        EventBus.getDefault().register(this);
        int[][] cases = {{63, 3}, {8, 0}};
        for (int k = 0; k < 2; k++) {
            // A new MAC for each round, so both rounds start from a fresh link.
            Activity setting = connect(k == 0 ? "E7:00:00:00:00:07" : "E7:00:00:00:00:0A", "1.0");
            relink(cases[k][0]);
            // Link-up count after the first relink, before the screen opens.
            int ups = linkUps;
            DeviceEditActivity a = edit(setting);
            idle();
            assertBars(a, cases[k][0], cases[k][1]);
            relink(cases[1 - k][0]);
            assertBars(a, cases[1 - k][0], cases[1 - k][1]);
            // Only the relink with the screen open adds a link-up, so opening the screen and
            // reading the level sets up no link.
            assertEquals("one link set-up, none for the screen's readings", ups + 1, linkUps);
        }
    }

    @Test
    public void deleteWaitsForTheTagAndForceDeleteDoesNot() throws Exception {
        DeviceEditActivity a = edit(connect("E7:00:00:00:00:08", "1.0"));
        BeagleTag first = tag;
        a.findViewById(R.id.btn_delete).performClick();
        // Plain delete waits for the tag: the row is gone and the stub's owner is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertNull(stored("E7:00:00:00:00:08"));
        assertNull(first.owner);

        DeviceEditActivity b = edit(connect("E7:00:00:00:00:09", "1.0"));
        b.findViewById(R.id.btn_delete).performClick();
        // Force delete finishes with RESULT_OK without waiting for the tag, which keeps its owner
        // but is disconnected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(b.isFinishing());
        assertEquals(RESULT_OK, shadowOf(b).getResultCode());
        assertNull(stored("E7:00:00:00:00:09"));
        assertNotNull(tag.owner);
        assertFalse(tag.isConnected());
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads only the rows currently laid out as children.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void chooseFirmwareBrowsesFoldersFirstAndReturnsTheImgPath() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File img = new File(root, "b/fw.img");
        img.getParentFile().mkdirs();
        // A folder holding an image, a top-level image, and a text file that must not be listed.
        for (File f : new File[]{img, new File(root, "a.img"), new File(root, "c.txt")}) f.createNewFile();
        ChooseFirmwareActivity c = Robolectric.buildActivity(ChooseFirmwareActivity.class).setup().get();
        RecyclerView list = c.findViewById(R.id.recyclerview);
        // Folders come first, then .img files; c.txt is left out.
        waitFor(() -> rows(list).equals(List.of("b", "a.img")));
        list.getChildAt(0).performClick();
        waitFor(() -> rows(list).equals(List.of("fw.img")));
        // Back inside a folder moves up one level and keeps the screen open.
        c.onBackPressed();
        waitFor(() -> rows(list).equals(List.of("b", "a.img")));
        assertFalse(c.isFinishing());
        list.getChildAt(0).performClick();
        waitFor(() -> rows(list).equals(List.of("fw.img")));
        // Picking the file returns its absolute path as the "path" extra with RESULT_OK.
        list.getChildAt(0).performClick();
        assertEquals(RESULT_OK, shadowOf(c).getResultCode());
        assertEquals(img.getAbsolutePath(), shadowOf(c).getResultIntent().getStringExtra("path"));
    }
}
