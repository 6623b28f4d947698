/*
 * Handles Android telecom phone-account lookup and registration, and checks whether another call
 * is active, choosing behaviour from the callIntegrationMode preference and the API level. The
 * static API object holds an Api26 on Android O and later and an Api23 below it. Most static
 * methods delegate to it, so self-managed accounts and MANAGE_OWN_CALLS are considered only on O
 * and later. findApplicablePhoneAccountHandle turns the mode into a handle, and newConference uses
 * that handle. hasExternalCall asks TelecomManager, or falls back to TelephonyManager when the API
 * level or the READ_PHONE_STATE permission rules it out.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telecom.Conferenceable;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.event.CallEvent;

public class TelecomUtil {
    private static final Log LOG = new Log(TelecomUtil.class);
    /**
     * Chosen once at class load. On M through N, Api23 reports no self-managed accounts.
     */
    private static final Api23 API = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Api26() : new Api23();

    /**
     * Get the phone account handle that matches the configured call integration mode.
     *
     * @return Phone account handle or null if no appropriate account could be found.
     */
    @SuppressLint("MissingPermission")
    public static PhoneAccountHandle findApplicablePhoneAccountHandle(){
        String mode = ((Preferences)Instance.preferences).callIntegrationMode.get();
        // Under Api23, "bestEffort" yields null because its self-managed lookup always returns
        // null. Unknown or unset modes also give null.
        if("bestEffort".equals(mode))
            return API.findSelfManagedPhoneAccountHandle();
        else if("managed".equals(mode))
            return API.findSystemManagedPhoneAccountHandle();
        else
            return null;
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.M)
    public static PhoneAccountHandle findSelfManagedPhoneAccountHandle(){
       return API.findSelfManagedPhoneAccountHandle();
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.M)
    public static PhoneAccountHandle findSystemManagedPhoneAccountHandle(){
        return API.findSystemManagedPhoneAccountHandle();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void setDisconnected(Conferenceable c, int causeCode){
        // Conferenceables that are neither a Connection nor a Conference are left untouched.
        if(c instanceof android.telecom.Connection)
            ((android.telecom.Connection) c).setDisconnected(new DisconnectCause(causeCode));
        else if(c instanceof android.telecom.Conference)
            ((android.telecom.Conference) c).setDisconnected(new DisconnectCause(causeCode));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static Conference newConference(String id){
        // The handle may be null when the mode matches neither value or no account of this package
        // is registered.
        return new Conference(findApplicablePhoneAccountHandle(), id);
    }

    public static void moveCalls(String source, String dest){
        // Each call of the source conference is moved separately. A failed move is only logged,
        // and the loop goes on with the rest.
        for (CallEvent call : Instance.Calls.Conferences.getCalls(source)) {
            if(!Instance.Calls.Conferences.move(call, dest))
                LOG.debug("Could not move call");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canAddIncomingCallWithHandle(@NonNull PhoneAccountHandle handle){
        return API.canAddIncomingCallWithHandle(handle);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canPlaceCallWithHandle(@NonNull PhoneAccountHandle handle){
        return API.canPlaceCallWithHandle(handle);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isSelfManaged(@NonNull PhoneAccountHandle handle){
        return API.isSelfManaged(handle);
    }

    public static Intent getCallingAccountListScreenIntent() {
        Intent intent = new Intent();
        // Targets a fixed system telecom settings activity that not every device provides.
        // isCallingAccountListScreenAvailable checks for it before use.
        intent.setComponent(new ComponentName("com.android.server.telecom",
                "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));

        return intent;
    }

    public static boolean isCallingAccountListScreenAvailable() {
        Intent intent = getCallingAccountListScreenIntent();
        PackageManager packageManager = AndroidUtil.getContext().getPackageManager();
        // resolveActivity returns null when no installed activity matches the explicit component.
        return packageManager.resolveActivity(intent, PackageManager.MATCH_ALL) != null;
    }


    @TargetApi(Build.VERSION_CODES.M)
    public static void registerCallingAccount(String label, String address, Icon icon, ComponentName cn, boolean selfManaged){
        TelecomManager tm = AndroidUtil.getTelecomManager();
        // The address is the handle id, so registering again with the same component and address
        // replaces that account.
        PhoneAccountHandle handle = new PhoneAccountHandle(cn, address);
        PhoneAccount.Builder builder = new PhoneAccount.Builder(handle, label);
        builder.setIcon(icon);
        // A self-managed request is honoured only on O and later. Below O, or when selfManaged is
        // false, the account becomes a call provider.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && selfManaged)
            builder.setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
        else
            builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER);
        // Only tel: URIs are declared for this account.
        builder.addSupportedUriScheme(PhoneAccount.SCHEME_TEL);
        tm.registerPhoneAccount(builder.build());
    }

    /**
     * Check whether a call is in progress on the device, using the telecom or telephony service.
     * @return true if a call is in progress.
     */
    @SuppressLint("MissingPermission")
    public static boolean hasExternalCall(){
        // Without Lollipop or READ_PHONE_STATE, the check skips to the TelephonyManager fallback
        // at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            TelecomManager manager = AndroidUtil.getTelecomManager();
            if (manager == null)
                return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String mode = ((Preferences)Instance.preferences).callIntegrationMode.get();
                // isInCall also counts this app's own self-managed calls, while isInManagedCall
                // does not. The app's own ongoing calls therefore do not read as external here.
                if ("bestEffort".equals(mode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && AndroidUtil.isSystemCallIntegrationEnabled()) {
                    // While own calls are in progress, only managed calls are checked
                    if(Instance.Calls.getNonTerminalCount() == 0)
                        return manager.isInCall();
                    else
                        return manager.isInManagedCall();
                }else if ("managed".equals(mode) && AndroidUtil.isSystemDialerIntegrationEnabled()
                        && Instance.Calls.getNonTerminalCount() != 0) {
                    // This only logs. Control falls through to the plain isInCall check below.
                    LOG.warning("External call detection may not work properly in managed call integration mode!");
                }
            }
            // Reached for every case the bestEffort branch does not return from, including below M
            // and managed mode.
            return manager.isInCall();
        }

        TelephonyManager telManager = AndroidUtil.getTelephonyManager();
        // A null manager gives false. Ringing and off-hook both count as a call.
        return telManager != null && telManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class Api23 {

        public boolean checkCallPermission() {
            return AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE);
        }

        public boolean isSelfManaged(@NonNull PhoneAccountHandle handle){
            return false;
        }

        public boolean canAddIncomingCallWithHandle(@NonNull PhoneAccountHandle handle) {
            return true;
        }

        public boolean canPlaceCallWithHandle(@NonNull PhoneAccountHandle handle) {
            return checkCallPermission();
        }

        public PhoneAccountHandle findSelfManagedPhoneAccountHandle(){
            return null;
        }

        @SuppressLint("MissingPermission")
        public PhoneAccountHandle findSystemManagedPhoneAccountHandle(){
            TelecomManager manager = AndroidUtil.getTelecomManager();
            // The account list is read only after READ_PHONE_STATE is confirmed. Without it the
            // result is null.
            if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                LOG.debug("Can't find PhoneAccountHandle without permission.");
                return null;
            }
            // Returns the first call-capable account whose component belongs to this app's
            // package. Any later matches are ignored.
            for(PhoneAccountHandle phoneAccount : manager.getCallCapablePhoneAccounts()) {
                if(AndroidUtil.getApplicationContext().getPackageName().equals(phoneAccount.getComponentName().getPackageName())) {

                    return phoneAccount;
                }
            }

            return null;
        }

        /**
         * In the base class, "any" means only the system-managed account.
         */
        public PhoneAccountHandle findAnyPhoneAccountHandle(){
            return findSystemManagedPhoneAccountHandle();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static class Api26 extends Api23 {
        public boolean canPlaceCallWithHandle(@NonNull PhoneAccountHandle handle) {
            // CALL_PHONE alone is enough. Otherwise the handle must be self-managed and
            // MANAGE_OWN_CALLS must be granted.
            return checkCallPermission()
                    || (isSelfManaged(handle) && AndroidUtil.checkPermission(Manifest.permission.MANAGE_OWN_CALLS));
        }

        public boolean canAddIncomingCallWithHandle(@NonNull PhoneAccountHandle handle) {
            // The super call always returns true, so the || short-circuits and this returns true
            // for any handle.
            return super.canAddIncomingCallWithHandle(handle)
                    || (isSelfManaged(handle) && AndroidUtil.checkPermission(Manifest.permission.MANAGE_OWN_CALLS));
        }

        public boolean isSelfManaged(@NonNull PhoneAccountHandle handle){
            PhoneAccount account = AndroidUtil.getTelecomManager().getPhoneAccount(handle);
            // hasCapabilities is true only if every bit in the mask is set on the account.
            return account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
        }

        @SuppressLint("MissingPermission")
        public PhoneAccountHandle findSelfManagedPhoneAccountHandle(){
            if(!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                LOG.debug("Can't find PhoneAccountHandle without permission.");
                return null;
            }

            TelecomManager manager = AndroidUtil.getTelecomManager();
            // Returns the first self-managed account owned by this app's package, or null when
            // there is none.
            for(PhoneAccountHandle phoneAccount : manager.getSelfManagedPhoneAccounts()) {
                if (AndroidUtil.getApplicationContext().getPackageName().equals(phoneAccount.getComponentName().getPackageName())) {
                    return phoneAccount;
                }
            }
            return null;
        }

        @SuppressLint("MissingPermission")
        public PhoneAccountHandle findAnyPhoneAccountHandle()    {
            // A system-managed account takes precedence. The self-managed one is only a fallback,
            // and null comes back when neither exists.
            PhoneAccountHandle phoneAccountHandle = super.findAnyPhoneAccountHandle();
            if(phoneAccountHandle != null)
                return phoneAccountHandle;

            return findSelfManagedPhoneAccountHandle();
        }
    }
}
