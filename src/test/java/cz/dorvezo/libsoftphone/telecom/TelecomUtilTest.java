/*
 * Tests the telecom helpers against Robolectric's telecom and telephony shadows. It covers which
 * phone account serves each call integration mode under which permissions, whether calls may be
 * placed through an account, how conferences merge and end, and when a call outside the app
 * counts. Each test sets the mode preference, restarting the application when start-up must run
 * again, and the engine is stopped after every test.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.content.ComponentName;
import android.telecom.PhoneAccountHandle;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.event.CallEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

import static android.Manifest.permission.*;
import static cz.dorvezo.ali.AndroidUtil.*;
import static cz.dorvezo.libsoftphone.Instance.Calls.Conferences.*;
import static cz.dorvezo.libsoftphone.telecom.TelecomUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TelecomUtilTest {
    private final Application mApp = Application.instance();
    /**
     * Shadow of the system telecom manager, through which the tests add, enable and clear accounts
     * and set the in-call flag.
     */
    private final ShadowTelecomManager mTelecom = shadowOf(getTelecomManager());

    @After
    public void stopEngine() {
        Instance.stop();
    }

    /** The user picks the mode (and restarts the app). */
    private void mode(String mode, boolean restart) {
        ((Preferences) Instance.preferences).callIntegrationMode.set(mode);
        // Without a restart only the preference changes; onCreate reruns start-up, which the first
        // test shows registers the app's own account.
        if (restart)
            mApp.onCreate();
    }

    /** An account; the user enables a call provider one in the system settings. */
    private PhoneAccountHandle register(String pkg, String id, boolean selfManaged) {
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(pkg, "S"), id);
        // Self-managed accounts are left disabled; the others are enabled as a user would do in
        // the system settings.
        registerCallingAccount(id, id, null, handle.getComponentName(), selfManaged);
        mTelecom.enablePhoneAccount(handle, !selfManaged);
        return handle;
    }

    private void grant(String permission) {
        shadowOf(mApp).grantPermissions(permission);
    }

    private static CallEvent call() {
        return Instance.Calls.call("x", "y");
    }

    @Test
    public void theAppRegistersItsAccountAtStartAndFindsIt() {
        grant(READ_PHONE_STATE);
        mode("bestEffort", true);
        PhoneAccountHandle own = mTelecom.getAllPhoneAccountHandles().get(0);
        assertEquals(own, newConference("1").getPhoneAccountHandle());
        assertTrue(isSelfManaged(own) && isSystemCallIntegrationEnabled());
        mode("managed", true);
        // In managed mode the own account is found only once it is enabled, and then counts as
        // neither self-managed nor call integrated, but as dialer integrated.
        assertNull(findApplicablePhoneAccountHandle());
        mTelecom.enablePhoneAccount(own, true);
        assertEquals(own, findApplicablePhoneAccountHandle());
        assertFalse(isSelfManaged(own) || isSystemCallIntegrationEnabled());
        assertTrue(isSystemDialerIntegrationEnabled());
        mTelecom.clearAccounts();
        mode("none", true);
        assertEquals(0, mTelecom.getAllPhoneAccountsCount());
    }

    @Test
    public void onlyOwnAccountsServeTheModeWithThePermissions() {
        register("org.other", "1", true);
        register("org.other", "2", false);
        // Expected answers in the order of modes: the own self-managed account for bestEffort, the
        // own other one for managed, and none for none; accounts of other packages never match.
        PhoneAccountHandle[] found = {register(mApp.getPackageName(), "3", true), register(mApp.getPackageName(), "4", false), null};
        String[] modes = {"bestEffort", "managed", "none"};
        for (boolean granted : new boolean[]{false, true}) {
            if (granted)
                grant(READ_PHONE_STATE);
            for (int i = 0; i < modes.length; i++) {
                mode(modes[i], false);
                assertEquals(granted ? found[i] : null, findApplicablePhoneAccountHandle());
            }
        }

        // A self-managed account needs MANAGE_OWN_CALLS to place calls, the other kind CALL_PHONE,
        // so granting the first alone enables only the self-managed one.
        assertFalse(canPlaceCallWithHandle(found[0]));
        grant(MANAGE_OWN_CALLS);
        assertTrue(canPlaceCallWithHandle(found[0]) && !canPlaceCallWithHandle(found[1]));
        grant(CALL_PHONE);
        assertTrue(canPlaceCallWithHandle(found[1]));
    }

    @Test
    public void movedConferencesKeepAllCallsAndEndTogether() {
        CallEvent a = call(), b = call(), c = call();
        // b joins a's conference, then that whole conference moves to c's, giving one conference
        // of a, b and c in that order; disconnecting it ends all three.
        move(b, getConference(a));
        moveCalls(getConference(a), getConference(c));
        assertArrayEquals(new CallEvent[]{a, b, c}, getCalls(c));
        newConference(getConference(c)).onDisconnect();
        assertEquals(0, Instance.Calls.getNonTerminalCount());
    }

    @Test
    public void externalCallsFollowTelecomOrTheTelephonyStateWithoutPermission() {
        mTelecom.setIsInCall(true);
        assertFalse(hasExternalCall());
        // Without READ_PHONE_STATE the telecom in-call flag alone is not enough; the telephony
        // call state set here makes it count.
        shadowOf(getTelephonyManager()).setCallState(2); // off hook
        assertTrue(hasExternalCall());

        grant(READ_PHONE_STATE);
        mode("bestEffort", true);
        assertTrue(hasExternalCall());
        // While an own call goes on, only managed calls count, and telecom knows of none.
        call();
        assertFalse(hasExternalCall());
        mode("managed", false);
        // In managed mode the telecom in-call flag counts again even while the own call goes on,
        // until it is cleared.
        assertTrue(hasExternalCall());
        mTelecom.setIsInCall(false);
        assertFalse(hasExternalCall());
    }
}
