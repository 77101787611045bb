/*
 * Checks the pieces beneath the screens: bound tags and login surviving a simulated restart, the
 * input and file helpers in Utils, firmware download from a local BeagleServer stub, the greenDAO
 * tables, and the rename dialog's checks. The stub server starts once for the class on the port
 * taken from the beagle.host system property and stops after the last test. Database tests go
 * through App's DaoSession and call clear() so that loads read from the tables.
 */
package com.fenvitor.beaglepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvitor.beaglepro.activity.DeviceEditActivity;
import com.fenvitor.beaglepro.event.DownloadEvent;
import com.fenvitor.beaglepro.greendao.*;
import com.fenvitor.beaglepro.net.Constant;
import com.fenvitor.beaglepro.stub.BeagleServer;
import com.fenvitor.beaglepro.util.SPUtils;
import com.fenvitor.beaglepro.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * One stub server shared by every test of the class.
     */
    private static BeagleServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BeagleServer();
        // Only the port of the beagle.host URL is used.
        server.start(URI.create(System.getProperty("beagle.host")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        StartApp.endApp();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boundTagAndLoginSurviveAppRestart() throws Exception {
        App app = App.getInstance();
        app.getDaoSession().getBeagleDao().insert(new Beagle("AA:00:00:00:03:01", "Keys", "drawable://2131230911",
                1, 0, 0, true, false, true, false));
        SPUtils sp = new SPUtils();
        sp.setLogged(true);
        sp.setEmail("a@b.com");
        sp.setUserId("7");
        // Restart: pending preference writes reach the disk, the platform forgets its cached preferences,
        // and a new DaoMaster opens the database file as App does.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        // Opens the database under the same name through a new helper and session, so the row must
        // come from the file, not from the live session's cache.
        DaoSession fresh = new DaoMaster(new DaoMaster.DevOpenHelper(app, "beagle", null).getWritableDatabase()).newSession();
        // Beagles are keyed by MAC address.
        Beagle b = fresh.getBeagleDao().load("AA:00:00:00:03:01");
        assertEquals("Keys", b.getAlias());
        assertEquals(1, b.getMode().intValue());
        assertTrue(b.getPhoneAlarm());
        assertFalse(b.getTetherBeep());
        assertTrue(b.getFindLight());
        // A new SPUtils reads through the emptied preferences cache, so these values come from the
        // file written above.
        SPUtils sp2 = new SPUtils();
        assertTrue(sp2.isLogged());
        assertEquals("a@b.com", sp2.getEmail());
        assertEquals("7", sp2.getUserId());
    }

    @Test
    public void emailAndPasswordRule() {
        assertTrue(Utils.isEmailValid("john.doe@mail.example.com"));
        // Rejected: empty, no @, a domain with no dot, and a space in the local part.
        for (String bad : new String[]{"", "john.example.com", "john@example", "jo hn@example.com"}) {
            assertFalse(bad, Utils.isEmailValid(bad));
        }
        // Passwords need at least six characters: six digits pass, five fail, empty fails.
        assertTrue(Utils.isPasswordValid("123456"));
        assertFalse(Utils.isPasswordValid("12345"));
        assertFalse(Utils.isPasswordValid(""));
    }

    @Test
    public void md5IsLowercaseHex() throws Exception {
        File f = File.createTempFile("md5", ".bin");
        Files.write(f.toPath(), "abc".getBytes());
        // The digest is 32 lowercase hex digits; a missing file gives null rather than an
        // exception.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getFileMD5(f));
        assertNull(Utils.getFileMD5(new File(f.getPath() + ".missing")));
    }

    /**
     * Collects each DownloadEvent path into a thread-safe queue, since the event may be posted
     * from another thread; the test waits on it with poll.
     */
    public static class Downloads {
        final BlockingQueue<String> paths = new LinkedBlockingQueue<>();

        @Subscribe
        public void on(DownloadEvent e) {
            paths.add(e.getPath());
        }
    }

    @Test
    public void firmwareDownloadPostsSavedPath() throws Exception {
        File fw = File.createTempFile("firmware", ".img");
        // One byte has its high bit set, so the byte comparison also covers values outside ASCII.
        Files.write(fw.toPath(), new byte[]{1, 2, 3, (byte) 0xA5});
        server.setFirmware(fw, "2.0", "1.0");
        // The download URL carries this registered user's id.
        String uid = server.addUser("fw@b.com", "123456");
        Downloads downloads = new Downloads();
        EventBus.getDefault().register(downloads);
        try {
            Utils.downloadFile(Constant.HOST_APP + "download.json?uid=" + uid + "&fileName=" + fw.getName());
            // Waits up to 10 seconds; a null path after the timeout fails the assert below.
            String path = downloads.paths.poll(10, TimeUnit.SECONDS);
            assertEquals(new File(App.getInstance().getFilesDir(), fw.getName()).getAbsolutePath(), path);
            assertArrayEquals(Files.readAllBytes(fw.toPath()), Files.readAllBytes(new File(path).toPath()));
        } finally {
            // Unregistered in finally, so no later test delivers events to this subscriber.
            EventBus.getDefault().unregister(downloads);
        }
    }

    @Test
    public void daosInsertLoadUpdateDeleteAndNewestLocationFirst() {
        DaoSession s = App.getInstance().getDaoSession();
        String mac = "AA:00:00:00:03:02";
        BeagleDao beagles = s.getBeagleDao();
        beagles.insert(new Beagle(mac, "Tag", null, 0, 0, 0, true, true, true, true));
        // clear() empties the session's identity scope, so the next load reads the row from the
        // table instead of returning the cached object.
        s.clear();
        Beagle b = beagles.load(mac);
        b.setMode(1);
        b.setLostStatus(1);
        b.setLocation(false);
        beagles.update(b);
        s.clear();
        b = beagles.load(mac);
        assertEquals("Tag", b.getAlias());
        assertEquals(1, b.getMode().intValue());
        assertEquals(1, b.getLostStatus());
        assertFalse(b.getLocation());
        beagles.deleteByKey(mac);
        assertNull(beagles.load(mac));

        SilentPeriodDao periods = s.getSilentPeriodDao();
        // Night: days "0;6", from 22:00 to 07:30.
        SilentPeriod p = new SilentPeriod(null, "Night", mac, "0;6", 22, 7, 0, 30);
        periods.insert(p);
        s.clear();
        SilentPeriod q = periods.load(p.getId());
        assertEquals("0;6", q.getDays());
        // Only the end hour changes; the start hour and end minute must survive the update.
        q.setHourEnd(8);
        periods.update(q);
        s.clear();
        q = periods.load(p.getId());
        assertEquals(22, q.getHourStart());
        assertEquals(8, q.getHourEnd());
        assertEquals(30, q.getMinuteEnd());
        periods.delete(q);
        assertNull(periods.load(p.getId()));

        LocInfoDao locs = s.getLocInfoDao();
        for (long t : new long[]{2000, 3000, 1000}) {
            // Inserted out of time order, with latitude t / 1000 and longitude -t / 1000, so the
            // 3000 record reads back as 3.0 and -3.0 and the sort is really exercised.
            locs.insert(new LocInfo(null, mac, t / 1000.0, -t / 1000.0, t));
        }
        // A record for another MAC checks update and delete on LocInfo before the query.
        LocInfo other = new LocInfo(null, "AA:00:00:00:03:09", 9, 9, 9000);
        locs.insert(other);
        other.setTime(9500);
        locs.update(other);
        s.clear();
        assertEquals(9500, locs.load(other.getId()).getTime());
        locs.delete(other);
        assertNull(locs.load(other.getId()));
        // GoogleMapActivity.initMap's query: this tag's records, newest first.
        List<LocInfo> list = locs.queryBuilder().where(LocInfoDao.Properties.Mac.eq(mac))
                .orderDesc(LocInfoDao.Properties.Time).list();
        // Three rows for this MAC, newest first: 3000, 2000, 1000.
        assertEquals(3, list.size());
        assertEquals(3000, list.get(0).getTime());
        assertEquals(3.0, list.get(0).getLatitude(), 0);
        assertEquals(-3.0, list.get(0).getLongitude(), 0);
        assertEquals(1000, list.get(2).getTime());
    }

    @Test
    public void renameDialogStaysOpenOnEmptyNameAndClosesOnGoodOne() {
        String mac = "AA:00:00:00:03:03";
        App.getInstance().getDaoSession().getBeagleDao().insert(new Beagle(mac, "Tag", "drawable://2131230911",
                0, 0, 0, true, true, true, true));
        ActivityController<DeviceEditActivity> c = Robolectric.buildActivity(DeviceEditActivity.class,
                new Intent().putExtra("mac", mac)).setup();
        DeviceEditActivity a = c.get();
        idle();
        a.findViewById(R.id.btn_edit).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = d.findViewById(R.id.et_device_name);
        assertEquals("Tag", name.getText().toString());
        // Whitespace alone counts as no name.
        name.setText("  ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog stays open and a toast explains why.
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.tip_alias_required), ShadowToast.getTextOfLatestToast());
        name.setText("Wallet");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals("Wallet", ((TextView) a.findViewById(R.id.device_name)).getText().toString());
        // After the session cache is cleared, a DAO load can no longer return the object the
        // dialog changed, so the alias must come from the stored row.
        App.getInstance().getDaoSession().clear();
        assertEquals("Wallet", a.getBeagleByMac(mac).getAlias());
        c.destroy();
    }
}
