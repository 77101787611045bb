/*
 * Drives the account screens, lost reports and tag binding end to end under Robolectric, against a
 * BeagleServer stub whose state the tests then check directly. Screens are opened through start(),
 * which records each controller so that closeScreens can tear it down. State is shared through
 * SPUtils preferences, the greenDAO session and EventBus. Replies arrive off the main thread, so
 * waitFor runs the main looper while it polls.
 */
package com.fenvitor.beaglepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fenvitor.beaglepro.activity.ChangePasswordActivity;
import com.fenvitor.beaglepro.activity.ForgetPasswordActivity;
import com.fenvitor.beaglepro.activity.LoginActivity;
import com.fenvitor.beaglepro.activity.LoginTipActivity;
import com.fenvitor.beaglepro.activity.MainActivity;
import com.fenvitor.beaglepro.activity.PairActivity;
import com.fenvitor.beaglepro.activity.RegisterActivity;
import com.fenvitor.beaglepro.activity.WelcomeActivity;
import com.fenvitor.beaglepro.event.AuthEvent;
import com.fenvitor.beaglepro.event.BindEvent;
import com.fenvitor.beaglepro.event.StatusEvent;
import com.fenvitor.beaglepro.greendao.Beagle;
import com.fenvitor.beaglepro.greendao.BeagleDao;
import com.fenvitor.beaglepro.net.Network;
import com.fenvitor.beaglepro.stub.BeagleServer;
import com.fenvitor.beaglepro.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The server is static because the stub lives for the whole class, so users and tags added by
     * one test stay visible to later tests; that is why each test uses its own email and mac.
     */
    private static BeagleServer server;
    /**
     * Holds every controller opened in the current test, in start order, and closeScreens walks
     * this list.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BeagleServer();
        // Only the port of the beagle.host system property is used, and URI.create throws at class
        // start if the property is unset.
        server.start(URI.create(System.getProperty("beagle.host")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeScreens() {
        // Screens are torn down first, and then the Rx hooks are reset so that a TestScheduler
        // installed by one test does not leak into the next; StartApp.endApp runs last.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        RxJavaHooks.reset();
        StartApp.endApp();
    }

    private <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start and resume until it is visible, and
        // idling the looper afterwards runs any work the screen posted while starting.
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        started.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Polls up to 250 times with a 20 ms sleep each, roughly five seconds plus idling time. Each
     * round runs queued main-thread work so that callbacks posted from network threads are
     * delivered, and the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void waitToast(String text) throws InterruptedException {
        // Only the newest toast counts, so a matching toast from an earlier step still satisfies
        // this if nothing newer has been shown since.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static int image(View v) {
        // Returns the resource id that Robolectric recorded when the drawable was created, so it
        // can be compared with R.drawable ids.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * Marks the app as logged in without using the login screen: the stub gets a user whose
     * password is secret1, and the email, user id and logged flag are written straight to the
     * preferences.
     */
    private static String logIn(String email) {
        String uid = server.addUser(email, "secret1");
        SPUtils sp = new SPUtils();
        sp.setEmail(email);
        sp.setUserId(uid);
        sp.setLogged(true);
        return uid;
    }

    private static BeagleDao dao() {
        return App.getInstance().getDaoSession().getBeagleDao();
    }

    private static void storeTag(String mac, int lost) {
        // Writes the tag row straight into the DAO under mac, named Keys; tests pass 0 or 1 for
        // lost and later read it back through getLostStatus.
        dao().insert(new Beagle(mac, "Keys", null, 0, 0, lost, false, false, false, false));
    }

    private RegisterActivity registerForm(String email, String pwd, String pwd2) {
        // Moves to page 2, where the form fields are, and fills them in; the terms box is left
        // unchecked, so callers hit the terms check unless they tick it.
        RegisterActivity r = start(RegisterActivity.class);
        ((ViewPager) r.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        type(r, R.id.email, email);
        type(r, R.id.password, pwd);
        type(r, R.id.password2, pwd2);
        return r;
    }

    /**
     * The MainActivity opened first stays alive behind the register screen, so the final checks
     * show its drawer switching from the register area to the logged-in area with the new email,
     * without restarting it.
     */
    @Test
    public void registerShowsTwoIntroPagesThenStoresTheAccountAndUpdatesTheDrawer() throws Exception {
        MainActivity main = start(MainActivity.class);
        assertEquals(View.VISIBLE, shown(main, R.id.area_register));
        RegisterActivity r = start(RegisterActivity.class);
        ViewPager pager = r.findViewById(R.id.viewpager);
        assertEquals(R.drawable.regist_desc_1, image(pager.getChildAt(0).findViewById(R.id.img_introduction)));
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.signal_on, image(r.findViewById(R.id.indicator_2)));
        assertEquals(R.drawable.signal_off, image(r.findViewById(R.id.indicator_1)));
        assertEquals(R.drawable.regist_desc_2, image(pager.getChildAt(1).findViewById(R.id.img_introduction)));
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        type(r, R.id.email, "new@x.io");
        type(r, R.id.password, "secret1");
        type(r, R.id.password2, "secret1");
        ((CheckBox) r.findViewById(R.id.terms_checkbox)).setChecked(true);
        click(r, R.id.btn_register);
        // The register screen finishing is the sign that the stub accepted the account, so the
        // preferences are checked only after that.
        waitFor(r::isFinishing);
        SPUtils sp = new SPUtils();
        assertEquals("new@x.io", sp.getEmail());
        assertEquals(server.uid("new@x.io"), sp.getUserId());
        assertTrue(sp.isLogged());
        assertEquals(View.GONE, shown(main, R.id.area_register));
        assertEquals(View.VISIBLE, shown(main, R.id.area_logged_in));
        assertEquals("new@x.io", text(main, R.id.btn_logged));
    }

    /**
     * Each click fixes the previous error, so the checks appear in this order: email format,
     * password length (12345 has 5 characters, below 6), matching passwords (reported on the first
     * password field), the terms box, and only then the server.
     */
    @Test
    public void registerFormRejectsBadInputAndATakenEmail() throws Exception {
        RegisterActivity r = registerForm("not-an-email", "secret1", "secret1");
        click(r, R.id.btn_register);
        assertEquals(r.getString(R.string.error_invalid_email), error(r, R.id.email));
        type(r, R.id.email, "taken@x.io");
        type(r, R.id.password, "12345");
        click(r, R.id.btn_register);
        assertEquals(r.getString(R.string.error_invalid_password), error(r, R.id.password));
        type(r, R.id.password, "secret2");
        click(r, R.id.btn_register);
        assertEquals(r.getString(R.string.error_twice_password), error(r, R.id.password));
        type(r, R.id.password, "secret1");
        click(r, R.id.btn_register);
        assertEquals(r.getString(R.string.error_terms_agree), ShadowToast.getTextOfLatestToast());
        server.addUser("taken@x.io", "other12");
        ((CheckBox) r.findViewById(R.id.terms_checkbox)).setChecked(true);
        click(r, R.id.btn_register);
        // The stub's refusal text appears as the toast unchanged, the screen stays open, nobody is
        // logged in, and the existing user's password is untouched.
        waitToast("This email is already registered");
        assertFalse(r.isFinishing());
        assertFalse(new SPUtils().isLogged());
        assertEquals("other12", server.password("taken@x.io"));
        // From here Schedulers.io() hands out a TestScheduler, so the register request waits until
        // triggerActions. Destroying the screen in between shows that a reply arriving after the
        // user has left still logs in and shows the success toast.
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(s -> io);
        type(r, R.id.email, "gone@x.io");
        click(r, R.id.btn_register);
        // Taking the controller out of started keeps closeScreens from destroying it a second
        // time.
        started.remove(started.size() - 1).pause().stop().destroy(); // left before the reply
        io.triggerActions();
        waitFor(() -> new SPUtils().isLogged());
        waitToast(r.getString(R.string.tip_register_success));
    }

    /**
     * The email field is filled from the saved email. The short password fails locally, while the
     * wrong password and the unknown email come back from the stub and are shown as its toast
     * text.
     */
    @Test
    public void loginPrefillsTheEmailRejectsAWrongPasswordAndLogsIn() throws Exception {
        String uid = server.addUser("log@x.io", "secret1");
        new SPUtils().setEmail("log@x.io");
        LoginActivity l = start(LoginActivity.class);
        assertEquals("log@x.io", text(l, R.id.email));
        type(l, R.id.password, "123");
        click(l, R.id.btn_login);
        assertEquals(l.getString(R.string.error_invalid_password), error(l, R.id.password));
        type(l, R.id.password, "wrong12");
        click(l, R.id.btn_login);
        waitToast("Wrong password");
        type(l, R.id.email, "nobody@x.io");
        click(l, R.id.btn_login);
        waitToast("Unknown email");
        assertFalse(new SPUtils().isLogged());
        type(l, R.id.email, "log@x.io");
        type(l, R.id.password, "secret1");
        click(l, R.id.btn_login);
        waitFor(l::isFinishing);
        assertTrue(new SPUtils().isLogged());
        assertEquals(uid, new SPUtils().getUserId());
    }

    /**
     * The malformed address is stopped by the local check, and at the end the stub's request list
     * holds only the known address.
     */
    @Test
    public void forgotPasswordAsksTheServerForAKnownEmailOnly() throws Exception {
        server.addUser("lost@x.io", "secret1");
        ForgetPasswordActivity f = start(ForgetPasswordActivity.class);
        type(f, R.id.email, "lost@");
        click(f, R.id.btn_submit);
        assertEquals(f.getString(R.string.error_invalid_email), error(f, R.id.email));
        type(f, R.id.email, "nobody@x.io");
        click(f, R.id.btn_submit);
        waitToast("Unknown email");
        type(f, R.id.email, "lost@x.io");
        click(f, R.id.btn_submit);
        waitFor(f::isFinishing);
        assertEquals(f.getString(R.string.tip_find_password_success), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("lost@x.io"), server.passwordRequests());
    }

    /**
     * The checks run in this order: old password length, then whether the two new passwords match
     * (with the error on the second), then the stub comparing the old password. The stub's refusal
     * shows as Fail and leaves the stored password as secret1.
     */
    @Test
    public void changePasswordChecksInputAndTheOldPasswordThenLogOutRestoresTheDrawer() throws Exception {
        logIn("pwd@x.io");
        MainActivity main = start(MainActivity.class);
        assertEquals("pwd@x.io", text(main, R.id.btn_logged));
        ChangePasswordActivity c = start(ChangePasswordActivity.class);
        assertEquals(c.getString(R.string.tip_logged_format, "pwd@x.io"), text(c, R.id.logged));
        type(c, R.id.password_old, "12");
        click(c, R.id.btn_submit);
        assertEquals(c.getString(R.string.error_invalid_password), error(c, R.id.password_old));
        type(c, R.id.password_old, "wrong12");
        type(c, R.id.password_new1, "newpwd1");
        type(c, R.id.password_new2, "newpwd2");
        click(c, R.id.btn_submit);
        assertEquals(c.getString(R.string.error_twice_password), error(c, R.id.password_new2));
        type(c, R.id.password_new2, "newpwd1");
        click(c, R.id.btn_submit);
        waitToast("Fail");
        assertEquals("secret1", server.password("pwd@x.io"));
        type(c, R.id.password_old, "secret1");
        click(c, R.id.btn_submit);
        waitFor(c::isFinishing);
        assertEquals("newpwd1", server.password("pwd@x.io"));
        // Logging out from a second change-password screen clears the logged flag, and the
        // still-open MainActivity puts its register area back.
        click(start(ChangePasswordActivity.class), R.id.btn_logged_out);
        assertFalse(new SPUtils().isLogged());
        assertEquals(View.VISIBLE, shown(main, R.id.area_register));
        assertEquals(View.GONE, shown(main, R.id.area_logged_in));
    }

    /**
     * Taps the signal text, checks that the newest alert dialog carries the tip message, then
     * presses its positive button.
     */
    private static void confirm(MainActivity main, int tip) {
        click(main, R.id.text_signal);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(tip), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * While logged out, a tap only toasts the login tip. Once logged in, each confirmed dialog
     * moves the stub's lost state, the stored lost status and the signal text together, from 0 to
     * 1 and back.
     */
    @Test
    public void aSilentTagIsReportedLostAndTheReportCancelledFromTheSignalText() throws Exception {
        String mac = "AA:00:00:00:05:01";
        storeTag(mac, 0);
        MainActivity main = start(MainActivity.class);
        assertEquals(main.getString(R.string.report_lost), text(main, R.id.text_signal));
        click(main, R.id.text_signal);
        assertEquals(main.getString(R.string.tip_unlogin), ShadowToast.getTextOfLatestToast());
        logIn("lostag@x.io");
        confirm(main, R.string.report_lost_tip);
        waitFor(() -> Integer.valueOf(1).equals(server.lostState(mac)));
        waitFor(() -> main.getString(R.string.report_lost_cancel).equals(text(main, R.id.text_signal)));
        assertEquals(1, dao().load(mac).getLostStatus());
        confirm(main, R.string.report_lost_cancel_tip);
        waitFor(() -> Integer.valueOf(0).equals(server.lostState(mac)));
        waitFor(() -> main.getString(R.string.report_lost).equals(text(main, R.id.text_signal)));
        assertEquals(0, dao().load(mac).getLostStatus());
    }

    /**
     * A stored lost status of 1 shows the cancel text at once. An RSSI event withdraws the report
     * only once the user is logged in, clearing both the stub's state and the stored status, and
     * no login toast appears.
     */
    @Test
    public void theLostReportIsWithdrawnWhenTheSignalReturns() throws Exception {
        String mac = "AA:00:00:00:05:02";
        storeTag(mac, 1);
        MainActivity main = start(MainActivity.class);
        assertEquals(main.getString(R.string.report_lost_cancel), text(main, R.id.text_signal));
        StatusEvent rssi = new StatusEvent();
        rssi.setAction(StatusEvent.ACTION_RSSI);
        rssi.setMac(mac);
        rssi.setRssi(-50);
        EventBus.getDefault().post(rssi); // logged out: nothing is sent
        logIn("back@x.io");
        EventBus.getDefault().post(rssi);
        waitFor(() -> Integer.valueOf(0).equals(server.lostState(mac)));
        waitFor(() -> dao().load(mac).getLostStatus() == 0);
        assertEquals(main.getString(R.string.report_lost), text(main, R.id.text_signal));
        assertFalse(ShadowToast.showedToast("Please log in"));
    }

    /**
     * Tag a is on the stub before MainActivity opens, while b exists only locally; opening the
     * screen leaves both on the stub. A bind event then adds c, and an unbind event sent after c's
     * row is deleted leaves exactly a and b, in that order.
     */
    @Test
    public void theServerLearnsTheBoundTagsANewBindAndAnUnbind() throws Exception {
        String a = "AA:00:00:00:05:03", b = "AA:00:00:00:05:04", c = "AA:00:00:00:05:05";
        String uid = logIn("tags@x.io");
        // toBlocking().first() waits for the call to finish, so a is registered before the screen
        // starts.
        Network.getAPIService().registerNewBeagle(a, "", uid, "Keys").toBlocking().first();
        storeTag(a, 0);
        storeTag(b, 0);
        start(MainActivity.class);
        waitFor(() -> server.beagles(uid).containsAll(List.of(a, b)));
        storeTag(c, 0);
        BindEvent bind = new BindEvent();
        bind.setAction(BindEvent.ACTION_BIND_SUCCESS);
        bind.setMac(c);
        EventBus.getDefault().post(bind);
        waitFor(() -> server.beagles(uid).contains(c));
        dao().deleteByKey(c);
        StatusEvent unbind = new StatusEvent();
        unbind.setAction(StatusEvent.ACTION_UNBIND);
        unbind.setMac(c);
        EventBus.getDefault().post(unbind);
        waitFor(() -> server.beagles(uid).equals(List.of(a, b)));
    }

    /**
     * While logged out, Pair opens the login tip. A bare AuthEvent does not close the tip, but a
     * real login does, and after that Pair opens pairing instead.
     */
    @Test
    public void welcomePairOpensTheLoginTipUntilLoggedInThenPairing() throws Exception {
        server.addUser("pair@x.io", "secret1");
        WelcomeActivity w = start(WelcomeActivity.class);
        click(w, R.id.tv_pair);
        assertEquals(LoginTipActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        LoginTipActivity tip = start(LoginTipActivity.class);
        EventBus.getDefault().post(new AuthEvent());
        assertFalse(tip.isFinishing());
        click(tip, R.id.btn_login);
        assertEquals(LoginActivity.class.getName(), shadowOf(tip).getNextStartedActivity().getComponent().getClassName());
        LoginActivity l = start(LoginActivity.class);
        type(l, R.id.email, "pair@x.io");
        type(l, R.id.password, "secret1");
        click(l, R.id.btn_login);
        waitFor(tip::isFinishing);
        click(w, R.id.tv_pair);
        assertEquals(PairActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }
}
