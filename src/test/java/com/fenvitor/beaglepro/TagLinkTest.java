/*
 * Robolectric tests cover pairing, linking and the settings of stub BeagleTags through the real
 * screens, BleHelper and the greenDAO store. tag() creates stub tags and can pre-store them, and
 * open() creates activities; both record what they make so tearDown can destroy every screen and
 * unlink every tag. Most tests make a tag answer, fail, stay silent or go out of range, drain the
 * main looper, and check toasts, dialogs, stored Beagle rows and the views that show signal and
 * link state. The last two tests call the advertising parser and the reply-to-action mapping
 * directly.
 */
package com.fenvitor.beaglepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.beaglepro.activity.*;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.event.BindEvent;
import com.fenvitor.beaglepro.event.StatusEvent;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.BeagleDao;
import com.fenvitor.beaglepro.model.AdRecord;
import com.fenvitor.beaglepro.stub.BeagleTag;
import com.fenvitor.beaglepro.util.AdRecordUtils;
import com.fenvitor.beaglepro.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.hdodenhof.circleimageview.CircleImageView;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class TagLinkTest {
    /**
     * The App instance of the running test; the DAO below is taken from it when the test object is
     * created.
     */
    private final App app = App.getInstance();
    private final BeagleDao dao = app.getDaoSession().getBeagleDao();
    private final List<BeagleTag> tags = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Location and both Bluetooth permissions are granted before each test; the permission
        // test revokes one again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        StartApp.endApp();
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        // Unlinks every tag a test created, even those it never linked.
        for (BeagleTag t : tags) BleHelper.disconnect(t.address);
        BleHelper.cancelBell();
        RxJavaHooks.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BeagleTag tag(String mac, boolean stored, int mode) {
        // Names follow creation order, so the first tag in a test is always "Tag0", which the
        // assertions rely on.
        BeagleTag t = new BeagleTag(mac, "Tag" + tags.size());
        tags.add(t);
        // When stored, the tag is saved as already bound, with the given mode and all four flags
        // true.
        if (stored) dao.insert(new Beagle(mac, t.name, "", mode, 0, 0, true, true, true, true));
        return t;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup creates, starts and resumes the screen; the controller is kept so tearDown can
        // pause, stop and destroy it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    private static int bars(View root) {
        int on = 0;
        // Counts which of the five signal images show signal_on; for example, an rssi of -50 or
        // -65 gives 4 in these tests.
        for (int id : new int[]{R.id.signal_1, R.id.signal_2, R.id.signal_3, R.id.signal_4, R.id.signal_5}) {
            ImageView v = root.findViewById(id);
            if (shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.signal_on) on++;
        }
        return on;
    }

    private static void tap(View v) {
        // The pressed state wraps the click the way a real tap would.
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        idle();
    }

    private static ListView rows(PairActivity pair) {
        ListView list = pair.findViewById(R.id.listView);
        // Without measure and layout the ListView builds no row views, and getChildAt would return
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    // Taps the listed device and confirms the bind dialog.
    private static void bind(PairActivity pair, int row) {
        ListView list = rows(pair);
        // Uses the row index as both position and id; the rows follow the order in which the tags
        // advertised.
        list.performItemClick(list.getChildAt(row), row, row);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void pairListsTagWithSignalAndBindsIt() {
        MainActivity main = open(MainActivity.class, null);
        BeagleTag t = tag("AA:00:00:00:01:01", false, 0);
        t.rssi = -50;
        main.findViewById(R.id.btn_add).performClick();
        Intent next;
        while (!(next = shadowOf(main).getNextStartedActivity()).getComponent().getClassName().endsWith("PairActivity")) ;
        PairActivity pair = open(PairActivity.class, next);
        t.advertise();
        idle();
        ListView list = rows(pair);
        assertEquals(1, list.getChildCount());
        // A signal of -50 shows 4 of the 5 bars.
        assertEquals(4, bars(list.getChildAt(0)));
        bind(pair, 0);
        assertEquals(main.getString(R.string.tip_bind_success), toast());
        assertTrue(pair.isFinishing());
        Beagle b = dao.load(t.address);
        // A bound tag is stored with its advertised name as alias, a drawable icon path and mode
        // 0.
        assertEquals("Tag0 drawable://2131230911 0", b.getAlias() + " " + b.getIconPath() + " " + b.getMode());
        // The tag keeps the owner id that the app sent; it must be a prefix of the phone's custom
        // device id and longer than 8 characters.
        assertTrue(t.owner.length() > 8 && new SPUtils().getCustomDeviceId().startsWith(t.owner));
        next = shadowOf(main).getNextStartedActivity();
        // After binding, the main screen opens mode selection for the stored tag.
        assertEquals(ModeSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(t.address, ((Beagle) next.getSerializableExtra("beagle")).getMac());
    }

    @Test
    public void pairShowsExistFailAndTimeout() {
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        // Rows 0, 1 and 2 follow the advertising order below: a tag owned elsewhere, one that
        // rejects binding, and one that never answers.
        BeagleTag taken = tag("AA:00:00:00:02:01", false, 0), broken = tag("AA:00:00:00:02:02", false, 0),
                silent = tag("AA:00:00:00:02:03", false, 0);
        taken.owner = "another phone";
        broken.failBind = true;
        silent.mute = true;
        PairActivity pair = open(PairActivity.class, null);
        for (BeagleTag t : tags) t.advertise();
        idle();
        bind(pair, 0);
        assertEquals(pair.getString(R.string.tip_bind_exsit), toast());
        bind(pair, 1);
        assertEquals(pair.getString(R.string.tip_bind_fail), toast());
        bind(pair, 2);
        AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The wait runs on the test clock: at 24 seconds the progress dialog is still open, and
        // one more second closes it with the timeout message.
        clock.advanceTimeBy(24, TimeUnit.SECONDS);
        idle();
        assertTrue(progress.isShowing());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        assertFalse(progress.isShowing());
        assertEquals(pair.getString(R.string.tip_bind_timeout),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // None of the three attempts may store a row.
        assertEquals(0, dao.count());
        silent.mute = false;
        // Once the same tag answers, a second bind on that row succeeds and stores it.
        bind(pair, 2);
        assertEquals(pair.getString(R.string.tip_bind_success), toast());
        assertNotNull(dao.load(silent.address));
    }

    @Test
    public void modeBeepAndLightChangeOnlyWhenTagConfirms() {
        BeagleTag t = tag("AA:00:00:00:03:01", true, 0);
        BleHelper.connect(t.address);
        idle();
        // While muted the tag ignores commands, so a mode change must leave the stored mode at 0
        // and keep the screen open.
        t.mute = true;
        ModeSelectionActivity select = open(ModeSelectionActivity.class,
                new Intent().putExtra("beagle", dao.load(t.address)));
        select.findViewById(R.id.mode_find).performClick();
        idle();
        assertEquals(0, (int) dao.load(t.address).getMode());
        assertFalse(select.isFinishing());
        DeviceSettingActivity setting = open(DeviceSettingActivity.class, new Intent().putExtra("mac", t.address));
        TextView beep = setting.findViewById(R.id.switch_tether_beep), light = setting.findViewById(R.id.switch_find_light);
        // While the tag is muted, the beep switch is still checked and stored right after the tap.
        tap(beep);
        assertTrue(((android.widget.Checkable) beep).isChecked());
        assertTrue(dao.load(t.address).getTetherBeep());
        t.mute = false;
        select.findViewById(R.id.mode_find).performClick();
        idle();
        // Once the tag answers, find mode (1) is stored and mode selection closes.
        assertEquals(1, (int) dao.load(t.address).getMode());
        assertTrue(select.isFinishing());
        // Back in tether mode, one more tap on each switch leaves both switches and both stored
        // flags off.
        setting.findViewById(R.id.mode_tether).performClick();
        tap(beep);
        tap(light);
        Beagle b = dao.load(t.address);
        assertEquals(0, (int) b.getMode());
        assertTrue(setting.findViewById(R.id.mode_tether).isSelected());
        assertFalse(b.getTetherBeep() || b.getFindLight() || ((android.widget.Checkable) beep).isChecked()
                || ((android.widget.Checkable) light).isChecked());
    }

    @Test
    public void mainShowsTagSignalLinkAndFind() {
        BeagleTag t = tag("AA:00:00:00:04:01", true, 1);
        t.rssi = -65;
        MainActivity main = open(MainActivity.class, null);
        // Advances the main looper by 1200 ms so that delayed linking on start can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(t.isConnected());
        assertEquals("Tag0", ((TextView) main.findViewById(R.id.device_name)).getText().toString());
        CircleImageView ring = main.findViewById(R.id.device_avatar);
        int red = main.getColor(R.color.red), white = main.getColor(R.color.white);
        // The avatar ring is white while the tag is linked and turns red when it goes out of
        // range, and then no signal bars show.
        assertEquals(white, ring.getBorderColor());
        assertEquals(4, bars(main.findViewById(R.id.area_device_status)));
        t.goOutOfRange();
        idle();
        assertEquals(red, ring.getBorderColor());
        assertEquals(0, bars(main.findViewById(R.id.area_device_status)));
        t.inRange = true;
        // With the tag back in range, a direct call to the App's check must relink it and turn the
        // ring white again.
        app.checkBeagleSatus();
        idle();
        assertEquals(white, ring.getBorderColor());
        TextView find = main.findViewById(R.id.btn_find);
        find.performClick();
        idle();
        assertTrue(t.ringing);
        // While the tag rings, the find button reads "stop"; a second click stops the ringing.
        assertEquals(main.getString(R.string.stop), find.getText().toString());
        find.performClick();
        idle();
        assertFalse(t.ringing);
        find.performClick();
        // With ringing started again, a press on the tag's own button stops it, and the button
        // reads "find" again.
        t.pressButton();
        idle();
        assertEquals(main.getString(R.string.find), find.getText().toString());
    }

    @Test
    public void mainAsksForTheLinkPermissionThenLinksTheStoredTag() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BeagleTag t = tag("AA:00:00:00:04:04", true, 0);
        MainActivity main = open(MainActivity.class, null);
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        // With the connect permission denied, the main screen asks for exactly that one
        // permission.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, ask.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Delivers the grant straight to the activity; the stored tag must then be linked within
        // 1200 ms.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(t.isConnected());
    }

    @Test
    public void pressOfAnotherTagLeavesTheSelectedTagsFindAlone() {
        BeagleTag a = tag("AA:00:00:00:04:02", true, 0), b = tag("AA:00:00:00:04:03", true, 0);
        MainActivity main = open(MainActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        TextView find = main.findViewById(R.id.btn_find);
        find.performClick();
        idle();
        // Either stored tag may be the one on the main screen, so the ringing one counts as
        // selected.
        BeagleTag selected = a.ringing ? a : b, other = selected == a ? b : a;
        assertTrue(selected.ringing);
        other.pressButton();
        idle();
        // A press on the other tag must not stop the selected tag's ringing, and the button still
        // reads "stop".
        assertEquals(main.getString(R.string.stop), find.getText().toString());
        find.performClick();
        idle();
        assertFalse(selected.ringing);
    }

    @Test
    public void pairAsksOnceToTurnOnLocationServices() {
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        PairActivity pair = open(PairActivity.class, null);
        String ask = pair.getString(R.string.permission_location_open);
        // Counts every dialog shown with the location services message; exactly one must appear.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> ask.equals(shadowOf((AlertDialog) d).getMessage().toString())).count());
    }

    @Test
    public void bluetoothSwitchedOnReconnectsStoredTags() {
        BeagleTag a = tag("AA:00:00:00:05:01", true, 0), b = tag("AA:00:00:00:05:02", true, 1),
                foreign = tag("AA:00:00:00:05:03", false, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Intent state = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A turning-on broadcast, sent while the adapter is still off, must link nothing.
        app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        idle();
        assertFalse(a.isConnected());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The same intent is sent again; putExtra replaces the state extra with STATE_ON.
        app.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        // Only stored tags are relinked; the unstored tag stays unlinked.
        assertTrue(a.isConnected() && b.isConnected() && !foreign.isConnected());
        assertTrue(BleHelper.isDeviceConnected(app, b.address));
    }

    @Test
    public void scanRecordSplitsIntoStructures() {
        byte[] rec = tag("AA:00:00:00:06:01", false, 0).scanRecord();
        // Zero padding up to 31 bytes, the size of a legacy advertising payload, must not add
        // structures.
        byte[] padded = java.util.Arrays.copyOf(rec, 31);
        List<AdRecord> ads = AdRecordUtils.parseScanRecordAsList(padded);
        assertEquals(4, ads.size());
        assertEquals(0xFF, ads.get(1).getType());
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x5A, (byte) 0xAA, 0, 0, 0, 6, 1}, ads.get(1).getData());
        assertEquals("Tag0", new String(ads.get(3).getData()));
        // a structure that runs past the end is dropped
        assertEquals(3, AdRecordUtils.parseScanRecordAsList(java.util.Arrays.copyOf(rec, rec.length - 1)).size());
        assertEquals(1, AdRecordUtils.parseScanRecordAsList(new byte[]{2, 1, 6, 0, 3, 9, 65, 66}).size());
    }

    @Test
    public void pairListsOnlyNewTagsThatAdvertiseTheirOwnAddress() {
        BeagleTag mine = tag("AA:00:00:00:07:01", false, 0), stored = tag("AA:00:00:00:07:02", true, 0);
        PairActivity pair = open(PairActivity.class, null);
        // Takes the LE scan callback that the pair screen registered, so hand-built records can be
        // fed to it directly.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] other = {9, (byte) 0xFF, (byte) 0xA5, 0x5A, (byte) 0xAA, 0, 0, 0, 7, 9};
        byte[] bare = {7, (byte) 0xFF, (byte) 0xAA, 0, 0, 0, 7, 3};
        byte[] cc = {11, (byte) 0xFF, (byte) 0xCC, 1, (byte) 0xAA, 0, 0, 0, 7, 4, (byte) 0xFF, (byte) 0xFF};
        // Three hand-built records from unstored addresses; of these, only the one from 07:04 is
        // listed.
        scan.onLeScan(adapter.getRemoteDevice("AA:00:00:00:07:05"), -60, other);
        scan.onLeScan(adapter.getRemoteDevice("AA:00:00:00:07:03"), -60, bare);
        scan.onLeScan(adapter.getRemoteDevice("AA:00:00:00:07:04"), -60, cc);
        stored.advertise();
        mine.advertise();
        idle();
        ListView list = pair.findViewById(R.id.listView);
        // Only the 07:04 device and the unstored tag are listed, in that order; the stored tag is
        // left out even though it advertises.
        assertEquals(2, list.getCount());
        assertEquals("AA:00:00:00:07:04", ((android.bluetooth.BluetoothDevice) list.getItemAtPosition(0)).getAddress());
        assertEquals(mine.device, list.getItemAtPosition(1));
    }

    @Test
    public void tagRepliesMapToEvents() {
        // Each pair maps a comma-separated reply to the expected action; an unknown reply such as
        // "9,1" must give null.
        String[][] map = {{"1,0", BindEvent.ACTION_BIND_SUCCESS}, {"1,1", BindEvent.ACTION_BIND_EXIST},
                {"1,2", BindEvent.ACTION_BIND_FAIL}, {"2,0", StatusEvent.ACTION_MODE_THETHER},
                {"2,1", StatusEvent.ACTION_MODE_FIND}, {"3,1", StatusEvent.ACTION_TETHER_BEEP_ON},
                {"3,0", StatusEvent.ACTION_TETHER_BEEP_OFF}, {"4,1", StatusEvent.ACTION_FIND_LIGHT_ON},
                {"4,0", StatusEvent.ACTION_FIND_LIGHT_OFF}, {"5", StatusEvent.ACTION_UNBIND},
                {"6", StatusEvent.ACTION_PRESS_SHORT}, {"9,1", null}};
        for (String[] m : map) {
            String[] p = m[0].split(",");
            byte[] reply = new byte[p.length];
            for (int i = 0; i < p.length; i++) reply[i] = Byte.parseByte(p[i]);
            // The reply string is the message, so a failure shows which row did not match.
            assertEquals(m[0], m[1], BleHelper.toAction(reply));
        }
    }
}
