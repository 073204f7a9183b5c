/*
 * Diagnostic screen that fills four list views with text lines. They hold fixed build details plus
 * the session id and build date, the device's Build fields, the active connection type and local
 * IPv4 addresses, and five AppState values. onCreate sets up a fullscreen, screen-on window,
 * inflates the layout and binds the four list fields. Only then does it call loadAllInfo, since
 * each loader writes into one of those fields. Each loader builds its own list of strings and
 * wraps it in an ArrayAdapter using the list_view_item row layout.
 */
package com.zalneno.s0undtv.activities;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import compat.CutoutModeCompat;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.ThemeHelper;

import com.zalneno.s0undtv.BuildInfo;
import com.zalneno.s0undtv.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DebugActivity extends Activity {

    /**
     * Bound in onCreate from activity_debug; they stay null until then, so no loader may run
     * earlier.
     */
    ListView appInfoList;
    ListView networkInfoList;
    ListView deviceInfoList;
    ListView streamInfoList;

    private void loadAppInfo() {
        List<String> info = new ArrayList<>();
        // Version name, code, build type, branch and variant are fixed text; only the session id
        // and build date are read at run time.
        info.add("Version name: 1.5.9");
        info.add("Version code: 140");
        info.add("User ID: " + AppState.sessionId);
        // Always evaluates to the text RELEASE.
        info.add("Build type: " + "release".toUpperCase());
        info.add("Build time: " + BuildInfo.buildDate.toString());
        info.add("Build branch: release (531e0492)");
        info.add("Build variant: standalone");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.list_view_item, info);
        appInfoList.setAdapter(arrayAdapter);
    }

    private void loadDeviceInfo() {
        List<String> info = new ArrayList<>();
        String brand = "Brand: " + Build.BRAND;
        info.add(brand);
        String model = "Model: " + Build.MODEL;
        info.add(model);
        String device = "Device: " + Build.DEVICE;
        info.add(device);
        String sdkVersion = "SDK: " + Build.VERSION.SDK_INT;
        info.add(sdkVersion);
        String androidVersion = "Android " + Build.VERSION.RELEASE;
        info.add(androidVersion);
        String securityPatch = "Security patch: " + Build.VERSION.SECURITY_PATCH;
        info.add(securityPatch);
        // The last three entries carry no label: the display build string, the build host and the
        // build ID, as reported by android.os.Build.
        info.add(Build.DISPLAY);
        info.add(Build.HOST);
        info.add(Build.ID);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.list_view_item, info);
        deviceInfoList.setAdapter(arrayAdapter);
    }

    private void loadNetworkInfo() {
        List<String> info = new ArrayList<>();
        String connectionType = "Connection Type: " + getConnectionType();
        info.add(connectionType);
        // Addresses follow the connection line. With no non-loopback IPv4 address, the list holds
        // only the connection line.
        info.addAll(getNetworkAddresses());

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.list_view_item, info);
        networkInfoList.setAdapter(arrayAdapter);
    }

    /**
     * Lists the IPv4 addresses of all non-loopback interfaces
     *
     * @return "interface - address" entries, empty if none
     */
    private List<String> getNetworkAddresses() {
        List<String> info = new ArrayList<>();
        try {
            // Walks every interface and every address on it, so an interface with two IPv4
            // addresses yields two "name - address" entries. IPv6 and loopback addresses are
            // skipped.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        info.add(networkInterface.getName() + " - " + inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            // The failure is reported and printed, and the entries collected so far, usually none,
            // are still returned, so the caller always gets a list.
            ErrorReporter.reportException(ex);
            ex.printStackTrace();
        }
        return info;
    }

    /**
     * Get the network info
     *
     * @return network type name
     */
    private String getConnectionType() {
        String result = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // With no active network this returns null. The exception from the next line is caught
            // below, so the screen then shows "Connection Type: " with nothing after it.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            result = activeNetwork.getTypeName();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
        return result;
    }

    private void loadStreamInfo() {
        List<String> info = new ArrayList<>();
        // Values are read from AppState when the screen is created and are not refreshed while it
        // stays open.
        String serverAds = "Server ads: " + AppState.region;
        info.add(serverAds);
        String showAds = "Show ads: " + AppState.country;
        info.add(showAds);
        String platform = "Platform: " + AppState.language;
        info.add(platform);
        String player = "Player type: " + AppState.channelName;
        info.add(player);
        String param = "Param: " + AppState.channelId;
        info.add(param);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.list_view_item, info);
        streamInfoList.setAdapter(arrayAdapter);
    }

    /**
     * Each loader replaces the adapter of one list, so a second call would rebuild all four lists
     * from current values.
     */
    private void loadAllInfo() {
        loadAppInfo();
        loadDeviceInfo();
        loadNetworkInfo();
        loadStreamInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply the current accent theme
        setTheme(ThemeHelper.getAppThemeResource());
        ThemeHelper.applyAccentTheme(this);
        // FLAG_FULLSCREEN hides the status bar; KEEP_SCREEN_ON keeps the display awake while this
        // screen is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The display cutout mode exists from API 28. On older releases neither the no-limits flag
        // nor the cutout mode is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            CutoutModeCompat.setLayoutInDisplayCutoutMode(getWindow().getAttributes(),
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        // requestFeature must run before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        setContentView(R.layout.activity_debug);
        appInfoList = findViewById(R.id.LV_AppInfo);
        networkInfoList = findViewById(R.id.LV_NetworkInfo);
        deviceInfoList = findViewById(R.id.LV_DeviceInfo);
        streamInfoList = findViewById(R.id.LV_StreamInfo);

        // Runs after the four findViewById calls because every loader writes to one of those
        // fields.
        loadAllInfo();
    }
}
