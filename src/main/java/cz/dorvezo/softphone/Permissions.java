/*
 * Names the Android runtime permissions each app feature needs, grouping them into Permission
 * constants through Permission.fromStrings.
 */
package cz.dorvezo.softphone;

import android.Manifest;

import cz.dorvezo.libsoftphone.permission.Permission;

public class Permissions {
    public static final Permission CAMERA = Permission.fromStrings(Manifest.permission.CAMERA);
    public static final Permission CONTACT = Permission.fromStrings(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    public static final Permission MICROPHONE = Permission.fromStrings(Manifest.permission.RECORD_AUDIO);
    /**
     * The phone feature needs two permissions, one to place calls and one to read phone state;
     * TelecomUtil checks for both.
     */
    public static final Permission PHONE = Permission.fromStrings(Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE);
    public static final Permission STORAGE = Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    public static final Permission LOCATION = Permission.fromStrings(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
}
