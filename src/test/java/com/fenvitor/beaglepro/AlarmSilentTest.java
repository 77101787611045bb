/*
 * Drives the app under Robolectric to check when a lost or pressed tag makes the phone ring, when
 * silent rules keep it quiet, and the screens that edit those rules. Each test binds tags by
 * inserting rows through the app's DAO session and links simulated BeagleTag devices through
 * BleHelper. It then runs the main looper and reads the posted notification and the MediaPlayer
 * caught in setUp. Screens are opened with StartApp.launch and followed from a click to the next
 * started intent. The macs and player fields are shared between the helpers and tearDown, which
 * disconnects every tag linked through connected and cancels the bell.
 */
package com.fenvitor.beaglepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afap.widget.wheel.WheelView;
import com.fenvitor.beaglepro.activity.DeviceSettingActivity;
import com.fenvitor.beaglepro.activity.MainActivity;
import com.fenvitor.beaglepro.activity.SilentOneActivity;
import com.fenvitor.beaglepro.ble.BleHelper;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.SilentPeriod;
import com.fenvitor.beaglepro.receiver.NotificationReceiver;
import com.fenvitor.beaglepro.stub.BeagleTag;
import com.fenvitor.beaglepro.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmSilentTest {
    private final App app = App.getInstance();
    /**
     * Addresses linked by connected, so tearDown can disconnect each of them.
     */
    private final List<String> macs = new ArrayList<>();
    /**
     * The most recently created MediaPlayer, set by the create listener in setUp; it stays null in
     * a test where no player is created.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        // Bluetooth is switched on in the shadow adapter before any test links a tag.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers the default alarm ringtone with a 1000 ms duration and no preparation delay,
        // because ShadowMediaPlayer will not accept a data source it has no media info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    @After
    public void tearDown() {
        StartApp.endApp();
        for (String mac : macs) BleHelper.disconnect(mac);
        BleHelper.cancelBell();
    }

    private static void idle() {
        // Runs every task already due on the main looper, so posts made by BleHelper and the stub
        // tag take effect before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Beagle bound(String mac, String alias, int mode) {
        // Icon path is empty and all four flags are true; CoreTest reads the seventh, eighth and
        // ninth arguments back as phone alarm, tether beep and find light.
        Beagle beagle = new Beagle(mac, alias, "", mode, 0, 0, true, true, true, true);
        app.getDaoSession().getBeagleDao().insert(beagle);
        return beagle;
    }

    /** A bound tag in the mode, phone alarm on, connected. */
    private BeagleTag connected(String mac, int mode) {
        // The simulated tag exists before its row is stored and before connect tries to link to
        // it.
        BeagleTag tag = new BeagleTag(mac, "Tag");
        bound(mac, "Keys", mode);
        // Recorded before connecting, so tearDown disconnects the tag even if the assert below
        // fails.
        macs.add(mac);
        BleHelper.connect(mac);
        idle();
        assertTrue(BleHelper.isDeviceConnected(app, mac));
        return tag;
    }

    private Notification shown() {
        // Only the first posted notification is returned; null means none is showing.
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Opens the tag's DeviceSettingActivity and clicks the button: the intent it starts. */
    private Intent fromSettings(String mac, int button) throws Exception {
        Activity settings = StartApp.launch(new Intent(app, DeviceSettingActivity.class).putExtra("mac", mac));
        settings.findViewById(button).performClick();
        // Returns the started intent without launching it, so the caller chooses how the next
        // screen is built.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void tetherTagLeftBehindRingsUntilNotificationTapped() throws Exception {
        // Mode 0 is the tether mode of the test name; while the tag is linked no alarm is posted.
        BeagleTag tag = connected("AA:00:00:00:06:01", 0);
        assertNull(shown());
        tag.goOutOfRange();
        idle();
        Notification n = shown();
        assertEquals("beagle", n.getChannelId());
        assertTrue(player.isPlaying());
        // Tapping the notification silences it: the notification is cancelled and the player
        // reaches END, the state ShadowMediaPlayer gives a released player.
        n.contentIntent.send();
        idle();
        assertNull(shown());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void tagInSilentPeriodOrOnSilentWifiStaysQuiet() {
        // Silent rules count only with the global silent switch on, as silentRule checks.
        new SPUtils().setSilentEable(true);
        BeagleTag inPeriod = connected("AA:00:00:00:06:02", 0);
        // Stored days count Sunday as 0 while DAY_OF_WEEK counts Sunday as 1, hence the minus one;
        // on a Monday this gives "1".
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        // A period on today's day running from 00:00 to 23:59, for the first tag only.
        app.getDaoSession().getSilentPeriodDao().insert(new SilentPeriod(null, "Day", inPeriod.address, today, 0, 23, 0, 59));
        BeagleTag onWifi = connected("AA:00:00:00:06:03", 0);
        // Only the second tag lists "Home", and the phone's Wi-Fi connection below reports that
        // SSID.
        new SPUtils().setSilentWifis(onWifi.address, Collections.singleton("Home"));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // A third tag with no rule shows that the alarm still sounds when nothing silences it.
        BeagleTag other = connected("AA:00:00:00:06:04", 0);
        inPeriod.goOutOfRange();
        onWifi.goOutOfRange();
        idle();
        assertNull(shown());
        // Null means no MediaPlayer was created at all, not merely one that was stopped.
        assertNull(player);
        other.goOutOfRange();
        idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void findModeTagButtonRingsPhone() {
        // Mode 1 is find mode: pressing the tag's button rings the phone.
        connected("AA:00:00:00:06:05", 1).pressButton();
        idle();
        // The notification's tap is routed to NotificationReceiver with the find-click action.
        assertEquals(NotificationReceiver.ACTION_FIND_CLICK, shadowOf(shown().contentIntent).getSavedIntent().getAction());
        assertTrue(player.isPlaying());
    }

    @Test
    public void periodAddedAndEditedFromDrawer() throws Exception {
        bound("AA:00:00:00:06:06", "Keys", 0);
        bound("AA:00:00:00:06:07", "Bag", 0);
        Activity main = StartApp.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.silent_period).performClick();
        Activity tags = StartApp.launch(shadowOf(main).getNextStartedActivity());
        ListView tagList = tags.findViewById(R.id.list_silent_beagles);
        // Rows read alias, newline, MAC; Bag, bound second, sits at position 1.
        assertEquals("Bag\nAA:00:00:00:06:07", tagList.getItemAtPosition(1));
        tagList.performItemClick(null, 1, 1);
        Activity one = StartApp.launch(shadowOf(tags).getNextStartedActivity());
        one.findViewById(R.id.btn_add_period).performClick();
        // The add button starts the edit screen for a result; the test launches that intent by
        // hand.
        Activity edit = StartApp.launch(shadowOf(one).getNextStartedActivityForResult().intent);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Saving with no alias is refused with a toast.
        assertEquals(edit.getString(R.string.tip_alias_required), ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.edit_alias)).setText("Night");
        edit.findViewById(R.id.day_sunday).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The days-required toast after the Sunday click shows that click left no day chosen; only
        // Monday, clicked next, ends up in the saved period.
        assertEquals(edit.getString(R.string.tip_slient_time_days_required), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.day_monday).performClick();
        ((WheelView) edit.findViewById(R.id.hour_start)).setCurrentItem(22);
        ((WheelView) edit.findViewById(R.id.hour_end)).setCurrentItem(6);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // The edit screen's result is delivered to the period screen by hand, and its list must
        // show the new period.
        shadowOf(one).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        ListView periods = one.findViewById(R.id.list_silent_periods);
        // getShortWeekdays is indexed by Calendar constants, so the expected label follows the
        // test locale.
        String mon = DateFormatSymbols.getInstance().getShortWeekdays()[Calendar.MONDAY];
        assertEquals(Arrays.asList("Night\n" + mon + " 22:00 - 06:00"), items(periods));
        // Clicking the saved row reopens the edit screen filled with that period; saving renames
        // it in place rather than adding a second row.
        periods.performItemClick(null, 0, 0);
        edit = StartApp.launch(shadowOf(one).getNextStartedActivityForResult().intent);
        EditText alias = edit.findViewById(R.id.edit_alias);
        assertEquals("Night", alias.getText().toString());
        alias.setText("Sleep");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        shadowOf(one).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertEquals(Arrays.asList("Sleep\n" + mon + " 22:00 - 06:00"), items(periods));
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        return items;
    }

    @Test
    public void deviceSettingsListsOnlyThatTagsPeriods() throws Exception {
        bound("AA:00:00:00:06:08", "Keys", 0);
        bound("AA:00:00:00:06:09", "Bag", 0);
        // Keys gets Monday and Friday ("1;5") from 09:00 to 17:30; Bag's Wednesday period must not
        // appear on Keys' screen.
        app.getDaoSession().getSilentPeriodDao().insert(new SilentPeriod(null, "Work", "AA:00:00:00:06:08", "1;5", 9, 17, 0, 30));
        app.getDaoSession().getSilentPeriodDao().insert(new SilentPeriod(null, "Gym", "AA:00:00:00:06:09", "3", 18, 19, 0, 0));
        // Stored day d maps to index d + 1, so "1;5" shows days[2] and days[6].
        String[] days = DateFormatSymbols.getInstance().getShortWeekdays();
        Activity one = StartApp.launch(fromSettings("AA:00:00:00:06:08", R.id.btn_silent_period));
        assertEquals(Arrays.asList("Work\n" + days[2] + " " + days[6] + " 09:00 - 17:30"),
                items(one.findViewById(R.id.list_silent_periods)));
    }

    @Test
    public void silentWifisTickedStayTicked() throws Exception {
        String mac = "AA:00:00:00:06:0A";
        bound(mac, "Keys", 0);
        List<ScanResult> seen = new ArrayList<>();
        for (String ssid : new String[]{"Home", "Cafe"}) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            seen.add(r);
        }
        // Rows follow this scan order: Home at 0, Cafe at 1.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(seen);
        Intent places = fromSettings(mac, R.id.btn_silent_places);
        // The places button opens SilentOneActivity; it is built through a controller here so it
        // can be paused.
        ActivityController<SilentOneActivity> first = Robolectric.buildActivity(SilentOneActivity.class, places).setup();
        idle();
        // Ticking Cafe and pausing the first screen must store the choice before the screen is
        // opened again.
        row(first.get(), 1).performClick();
        first.pause();
        Activity one = StartApp.launch(places);
        assertFalse(row(one, 0).isChecked());
        assertTrue(row(one, 1).isChecked());
        // Only Cafe is stored for this tag; Home stays unticked.
        assertEquals(Collections.singleton("Cafe"), new SPUtils().getSilentWifis(mac));
    }

    private static CheckBox row(Activity one, int position) {
        RecyclerView list = one.findViewById(R.id.recycler_silent_wifi);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Checks the row's SSID so a changed order fails here rather than ticking the wrong
        // network.
        assertEquals(position == 0 ? "Home" : "Cafe", ((TextView) holder.itemView.findViewById(R.id.wifi_name)).getText());
        return holder.itemView.findViewById(R.id.ck_wifi);
    }

    @Test
    public void ongoingNotificationTapOpensMainScreen() throws Exception {
        // With the status-bar option on, opening the main screen posts an ongoing notification.
        new SPUtils().setShowOnStatusBar(true);
        Activity main = StartApp.launch(new Intent(app, MainActivity.class));
        // Empties the started-activity queue, so the next entry read comes from the notification
        // tap.
        shadowOf(main).clearNextStartedActivities();
        shown().contentIntent.send();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerSwitchesKeepStateAndStatusBarSwitchShowsOngoing() throws Exception {
        Activity main = StartApp.launch(new Intent(app, MainActivity.class));
        // Turning the global silent switch on shows the place and period switches already on; the
        // loop then turns each off.
        main.findViewById(R.id.switch_silent_global).performClick();
        for (int id : new int[]{R.id.switch_place_global, R.id.switch_period_global}) {
            assertTrue(((CompoundButton) main.findViewById(id)).isChecked());
            main.findViewById(id).performClick();
        }
        // The status-bar switch posts the ongoing notification when turned on and removes it when
        // turned off.
        main.findViewById(R.id.show_on_status_bar).performClick();
        assertNotNull(shown());
        main.findViewById(R.id.show_on_status_bar).performClick();
        assertNull(shown());
        // A fresh main screen reads all four switches back from storage.
        Activity again = StartApp.launch(new Intent(app, MainActivity.class));
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_silent_global)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.show_on_status_bar)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_place_global)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_period_global)).isChecked());
    }

    /** No external storage is there: the app gets no external cache dir. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class NoExternalStorage extends ShadowContextImpl {
        /**
         * Only this method is replaced; the rest of ShadowContextImpl keeps its behaviour.
         */
        @Implementation
        protected File getExternalCacheDir() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoExternalStorage.class)
    public void clearCacheEmptiesTheFilesDirWithoutExternalStorage() throws Exception {
        // The clear-cache button must delete this file under getFilesDir even though
        // getExternalCacheDir returns null.
        File photo = new File(app.getFilesDir(), "photo.jpg");
        assertTrue(photo.createNewFile());
        Activity main = StartApp.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_clear_cache).performClick();
        assertFalse(photo.exists());
    }

    @Test
    public void silentRule() {
        String mac = "AA:00:00:00:06:0B";
        SPUtils sp = new SPUtils();
        sp.setSilentWifis(mac, Collections.singleton("Home"));
        // Work covers Sunday and Tuesday ("0;2") from 10:00 to 11:30.
        app.getDaoSession().getSilentPeriodDao().insert(new SilentPeriod(null, "Work", mac, "0;2", 10, 11, 0, 30));
        // Night runs on Friday from 22:00 and ends at 07:00, past midnight.
        app.getDaoSession().getSilentPeriodDao().insert(new SilentPeriod(null, "Night", mac, "5", 22, 7, 0, 0));
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.DECEMBER, 6, 10, 30); // Sunday
        // Before the global switch is turned on, even the silent SSID gives false.
        assertFalse("switch off", BleHelper.isSilent(mac, now, "Home"));
        sp.setSilentEable(true);
        // Sunday 10:30 lies inside Work, so the period alone silences the tag with no Wi-Fi (null
        // SSID).
        assertTrue("in period", BleHelper.isSilent(mac, now, null));
        sp.setPeriodEable(false);
        assertFalse("periods off", BleHelper.isSilent(mac, now, null));
        sp.setPeriodEable(true);
        // With periods back on, "Home" also matches; both rules belong to this MAC only, so
        // another tag on the same SSID stays loud.
        assertTrue("on silent wifi", BleHelper.isSilent(mac, now, "Home"));
        assertFalse("other tag", BleHelper.isSilent("AA:00:00:00:06:0C", now, "Home"));
        now.set(Calendar.HOUR_OF_DAY, 11);
        now.set(Calendar.MINUTE, 31);
        // 11:31 is one minute past Work's 11:30 end, and Cafe is not a silent SSID.
        assertFalse("after end", BleHelper.isSilent(mac, now, "Cafe"));
        assertTrue("on silent wifi, no period", BleHelper.isSilent(mac, now, "Home"));
        sp.setPlaceEable(false);
        assertFalse("places off", BleHelper.isSilent(mac, now, "Home"));
        sp.setPlaceEable(true);
        now.set(Calendar.HOUR_OF_DAY, 9);
        now.set(Calendar.MINUTE, 59);
        // 09:59 is one minute before Work's 10:00 start.
        assertFalse("before start", BleHelper.isSilent(mac, now, null));
        now.set(2026, Calendar.DECEMBER, 7, 10, 30); // Monday
        // Monday is day 1, which is not in "0;2".
        assertFalse("other day", BleHelper.isSilent(mac, now, null));
        now.set(2026, Calendar.DECEMBER, 11, 23, 0); // Friday night
        // Night holds on Friday from 22:00 on and carries into Saturday until 07:00, but 06:59 on
        // the Friday itself is outside it: the after-midnight tail belongs to the day after the
        // start day.
        assertTrue("night, same day", BleHelper.isSilent(mac, now, null));
        now.set(2026, Calendar.DECEMBER, 12, 6, 59); // Saturday morning
        assertTrue("night, next morning", BleHelper.isSilent(mac, now, null));
        now.set(2026, Calendar.DECEMBER, 11, 6, 59); // Friday morning
        assertFalse("night, start day morning", BleHelper.isSilent(mac, now, null));
    }
}
