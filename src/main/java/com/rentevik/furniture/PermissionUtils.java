/*
 * Checks, and optionally asks for, the runtime permissions the app needs for storage, camera and
 * Bluetooth, choosing the permission set by API level. Every method returns true only when all
 * checked permissions are already held. On a miss it returns false at once, so the caller learns
 * the outcome of any request later through its permission or activity result with RequestCode.
 * Passing show_dlg as 1 makes a method check only, with no prompt or settings screen. Below API 23
 * everything counts as granted, because permissions are fixed at install there.
 */
package com.rentevik.furniture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;

public class PermissionUtils {
    /**
     * Storage has two regimes: API 23–29 use the WRITE_EXTERNAL_STORAGE runtime grant, while API
     * 30 and up need all-files access, which can only be granted on a settings screen.
     */
    public static boolean isGrantExternalRW(Activity activity,int RequestCode,int show_dlg) {
        boolean rest = false;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M && Build.VERSION.SDK_INT< Build.VERSION_CODES.R){
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Read and write are requested together, though only write is checked.
                if(show_dlg!=1) activity.requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },RequestCode);
                return false;
            }
            rest = true;
        }
        else if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.R) {
            // Granted here means the user has allowed all-files access for this app.
            if(Environment.isExternalStorageManager()){
                rest = true;
            }
            else{
                if(show_dlg!=1) {
                    // Opens the system screen for this package's all-files access; its result
                    // comes to onActivityResult with RequestCode, not to
                    // onRequestPermissionsResult.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + CommonInfo.packageName));
                    activity.startActivityForResult(intent, RequestCode);
                }
                // Returns false even after opening settings, since the user's choice arrives
                // later.
                return false;
            }
        }
        else{
            rest = true;
        }

        return rest;
    }

    public static boolean isGrantCAMERA(Activity activity,int RequestCode,int show_dlg) {
        boolean rest = false;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, so false is returned before the user answers.
                if(show_dlg!=1) activity.requestPermissions(new String[]{ Manifest.permission.CAMERA },RequestCode);
                return false;
            }
            rest = true;
        }
        else{
            rest = true;
        }

        return rest;
    }

    /**
     * Location is requested together with Bluetooth on every level from API 23, and from API 31
     * the newer connect and scan permissions are added.
     */
    public static boolean isGrantBLUETOOTH(Activity activity,int RequestCode,int show_dlg) {
        boolean rest = false;
        int blue = PackageManager.PERMISSION_DENIED;
        int blue_admin = PackageManager.PERMISSION_DENIED;
        // Connect and scan default to granted so the API 23–30 branch, which never checks them, is
        // judged on its four permissions alone.
        int blue_connect = PackageManager.PERMISSION_GRANTED;
        int blue_scan = PackageManager.PERMISSION_GRANTED;
        int fine = PackageManager.PERMISSION_DENIED;
        int coarse = PackageManager.PERMISSION_DENIED;
        // From API 31 all six Bluetooth and location permissions must be granted. One missing
        // permission re-requests the whole set.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
            blue = activity.checkSelfPermission(Manifest.permission.BLUETOOTH);
            blue_admin = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
            blue_connect = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
            blue_scan = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
            fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (blue != PackageManager.PERMISSION_GRANTED || blue_admin != PackageManager.PERMISSION_GRANTED || blue_connect != PackageManager.PERMISSION_GRANTED
                    || blue_scan != PackageManager.PERMISSION_GRANTED || fine != PackageManager.PERMISSION_GRANTED || coarse != PackageManager.PERMISSION_GRANTED) {
                if(show_dlg!=1) activity.requestPermissions(new String[]{ Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.BLUETOOTH_CONNECT
                        ,Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION },RequestCode);
                return false;
            }
            rest = true;
        }
        else if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            blue = activity.checkSelfPermission(Manifest.permission.BLUETOOTH);
            blue_admin = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
            fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (blue != PackageManager.PERMISSION_GRANTED || blue_admin != PackageManager.PERMISSION_GRANTED || fine != PackageManager.PERMISSION_GRANTED || coarse != PackageManager.PERMISSION_GRANTED) {
                if(show_dlg!=1) activity.requestPermissions(new String[]{ Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN
                        ,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION },RequestCode);
                return false;
            }
            rest = true;
        }
        else{
            rest = true;
        }

        return rest;
    }

    // isStorage is a bit mask: 1 = storage, 2 = camera, 4 = bluetooth
    public static boolean isGrant(Activity activity,int RequestCode,int isStorage,int show_dlg) {
        boolean rest = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean pte_fl = false;
            ArrayList<String> pt_list = new ArrayList<>();
            int i_storage = -1;
            // Bit 1, storage: on API 23–29 both storage permissions join the shared request list.
            if((isStorage & 1)==1){
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.M && Build.VERSION.SDK_INT< Build.VERSION_CODES.R){
                    pt_list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    pt_list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    i_storage = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                else {
                    // On API 30 and up storage is not a runtime permission, so nothing is added to
                    // pt_list. The settings screen is opened instead, and a missing grant still
                    // sets pte_fl.
                    if (show_dlg!=1 && Build.VERSION.SDK_INT>= Build.VERSION_CODES.R && Environment.isExternalStorageManager() == false) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + CommonInfo.packageName));
                        activity.startActivityForResult(intent, RequestCode);
                    }
                    // -1 equals PERMISSION_DENIED, so it stands for not granted.
                    i_storage = Environment.isExternalStorageManager() ? PackageManager.PERMISSION_GRANTED : -1;
                }
                if (i_storage != PackageManager.PERMISSION_GRANTED) {
                    pte_fl = true;
                }
            }

            if((isStorage & 2)==2){
                pt_list.add(Manifest.permission.CAMERA);
                // Reuses i_storage for the camera result; the storage outcome is already folded
                // into pte_fl above.
                i_storage = activity.checkSelfPermission(Manifest.permission.CAMERA);
                if (i_storage != PackageManager.PERMISSION_GRANTED) {
                    pte_fl = true;
                }
            }

            if((isStorage & 4)==4) {
                int blue = PackageManager.PERMISSION_DENIED;
                int blue_admin = PackageManager.PERMISSION_DENIED;
                // As in isGrantBLUETOOTH, connect and scan start as granted, so they only matter
                // from API 31.
                int blue_connect = PackageManager.PERMISSION_GRANTED;
                int blue_scan = PackageManager.PERMISSION_GRANTED;
                int fine = PackageManager.PERMISSION_DENIED;
                int coarse = PackageManager.PERMISSION_DENIED;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pt_list.add(Manifest.permission.BLUETOOTH);
                    pt_list.add(Manifest.permission.BLUETOOTH_ADMIN);
                    pt_list.add(Manifest.permission.BLUETOOTH_CONNECT);
                    pt_list.add(Manifest.permission.BLUETOOTH_SCAN);
                    pt_list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    pt_list.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                    blue = activity.checkSelfPermission(Manifest.permission.BLUETOOTH);
                    blue_admin = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
                    blue_connect = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
                    blue_scan = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
                    fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                    // pte_fl in the test only keeps an earlier storage or camera miss; the six
                    // Bluetooth and location results decide the rest.
                    if (pte_fl || blue != PackageManager.PERMISSION_GRANTED || blue_admin != PackageManager.PERMISSION_GRANTED || blue_connect != PackageManager.PERMISSION_GRANTED
                            || blue_scan != PackageManager.PERMISSION_GRANTED || fine != PackageManager.PERMISSION_GRANTED || coarse != PackageManager.PERMISSION_GRANTED) {
                        pte_fl = true;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pt_list.add(Manifest.permission.BLUETOOTH);
                    pt_list.add(Manifest.permission.BLUETOOTH_ADMIN);
                    pt_list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    pt_list.add(Manifest.permission.ACCESS_COARSE_LOCATION);

                    blue = activity.checkSelfPermission(Manifest.permission.BLUETOOTH);
                    blue_admin = activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
                    fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (pte_fl || blue != PackageManager.PERMISSION_GRANTED || blue_admin != PackageManager.PERMISSION_GRANTED || fine != PackageManager.PERMISSION_GRANTED || coarse != PackageManager.PERMISSION_GRANTED) {
                        pte_fl = true;
                    }
                }
            }

            // A single request lists every permission of the selected groups, granted or not.
            if (pte_fl) {
                if(show_dlg!=1) activity.requestPermissions(pt_list.toArray(new String[0]),RequestCode);
                return false;
            }
            rest = true;
        }else{
            // Below API 23 no check runs and all groups count as granted.
            rest = true;
        }

        return rest;
    }

}
