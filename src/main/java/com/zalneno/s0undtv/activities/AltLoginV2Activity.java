/*
 * Logs in from another device on the same network. It finds this device's IPv4 address, starts a
 * LoginServer on port 13378 at that address, and shows the login URL as text and as a QR code. A
 * token typed into the field or sent to the server is extracted, saved under TOKEN in the User
 * preferences, and the screen closes. Address lookup, QR rendering and server start run on
 * background threads, and view updates are posted to the main thread. Entering a new IP stops the
 * server and starts over; destroying the activity also stops it.
 */
package com.zalneno.s0undtv.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import appapis.queryfiles.AppApis;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.zalneno.s0undtv.R;

import app.core.AppState;
import app.core.ErrorReporter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.LoginServer;

import tasks.BackgroundTasks;

import toast.ToastNotification;
import toast.ToastSettings;

public class AltLoginV2Activity extends Activity {

    Button editIpButton;
    Button saveTokenButton;
    TextView loginInfoText;
    TextView ipText;
    ImageView qrCodeView;
    final int port = 13378;
    EditText directTokenInput;
    /**
     * Name prefix of the interface to take an address from; empty means every interface is
     * considered.
     */
    String interfacePrefix = "";

    /**
     * Picks eth or wlan from the active network's type; any other type, or any exception, leaves
     * the prefix as it was.
     */
    private void detectNetworkInterface() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET)
                interfacePrefix = "eth";
            if (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)
                interfacePrefix = "wlan";
        }catch(Exception ex){
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Accepts either a whole string of exactly 30 ASCII letters or digits, or a 30-character run
     * that follows access_token= and is followed by &. With several matches the last one wins, and
     * null means no match; a token at the very end of a longer string, with no & after it, is not
     * found.
     */
    public static String extractToken(String content) {
        Pattern pattern = Pattern.compile("(^[a-zA-Z0-9]{30}$)|((?<=access_token=)[a-zA-Z0-9]{30}(?=&))");
        Matcher matcher = pattern.matcher(content);
        String token = null;
        while (matcher.find()) {
            token = matcher.group();
        }
        return token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen, keep-screen-on and, on API 28 and later, drawing into the display cutout
        // keep the QR code on a full, awake screen while it waits to be scanned.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // requestFeature must come before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.activity_altloginv2);
        loginInfoText = findViewById(R.id.tv_login_info_message);
        ipText = findViewById(R.id.tv_IP);
        qrCodeView = findViewById(R.id.iv_QRCode);
        editIpButton = findViewById(R.id.btn_edit_ip);
        saveTokenButton = findViewById(R.id.btn_save_token);
        directTokenInput = findViewById(R.id.direct_token_input);
        editIpButton.setOnClickListener(view -> showIpEditDialog(view));
        saveTokenButton.setOnClickListener(view -> onSaveTokenClicked(view));
        // Focusing the token field does not open the on-screen keyboard.
        directTokenInput.setShowSoftInputOnFocus(false);
        detectNetworkInterface();
        // null tells connectToHost to detect the local address itself.
        connectToHostAsync(null);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops the login server when the screen is destroyed.
        LoginServer.stop();
    }

    /**
     * Returns the first non-loopback IPv4 address of the first interface whose name starts with
     * interfacePrefix, in the order the system lists them, or null when none is found or listing
     * fails.
     */
    private String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if(!interfacePrefix.equals("") && !intf.getName().startsWith(interfacePrefix))
                    continue;

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        String ipAddress = inetAddress.getHostAddress();
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            ErrorReporter.reportException(ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Null or empty input fails and shows an "IP not found!" toast; otherwise there must be four
     * dot-separated parts, each 0 to 255 with no leading zero, so parts such as 0, 9, 99 and 255
     * pass while 256 or 01 fail.
     */
    public boolean isValidIp(String ipAddressString) {
        if(ipAddressString == null || ipAddressString.isEmpty()){
            // Called from the background connect thread: the toast is made on the main thread.
            BackgroundTasks.runOnMainThread(() ->
                    new ToastNotification(this, "IP not found!", new ToastSettings(20.0F, 5, 4000L), 1));
            return false;
        }

        //IPv4 validation regex
        String regex =
                "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}" +
                        "(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ipAddressString.matches(regex);
    }

    private void generateQrCodeAsync(String loginText) {
        BackgroundTasks.runInBackground(
                ( ) -> {
                    generateQrCode(loginText);
                }
        );
    }

    /**
     * Encodes the URL as a 512 by 512 QR bitmap with a one-module margin; if encoding fails the
     * bitmap stays null and showQrCode clears the image view.
     */
    private void generateQrCode(String loginText){
        Bitmap qrCodeBitmap = null;
        try {
            MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
            Map<EncodeHintType, Integer> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix bitMatrix = qrCodeWriter.encode(loginText, BarcodeFormat.QR_CODE, 512, 512, hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            qrCodeBitmap = barcodeEncoder.createBitmap(bitMatrix);
        }catch(Exception ex){
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
        // The lambda needs an effectively final copy because qrCodeBitmap is reassigned above.
        Bitmap finalQrCodeBitmap = qrCodeBitmap;
        BackgroundTasks.runOnMainThread(
                ( ) -> {
                    showQrCode(finalQrCodeBitmap);
                }
        );
    }

    private void showQrCode(Bitmap qrCodeBitmap) {
        qrCodeView.setImageBitmap(qrCodeBitmap);
    }

    private void onSaveTokenClicked(View v) {
        String tokenText = directTokenInput.getText().toString();
        saveTokenFromInput(tokenText);
    }

    /**
     * Offers a numeric field prefilled with "192.168." that accepts only digits and dots; the text
     * is passed on as entered and checked later by connectToHost.
     */
    private void showIpEditDialog(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Set new IP, exp: 192.168.x.x");

        final EditText input = new EditText(this);
        input.setText("192.168.");
        input.setInputType(
                InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL
        );
        input.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        alert.setView(input);

        alert.setPositiveButton("Set IP", (dialog, whichButton) -> {
            applyIpFromDialog(input, dialog, whichButton);
        });
        alert.show();
        input.requestFocus();
    }

    private void connectToHostAsync(String ip){
        BackgroundTasks.runInBackground( () -> {
            connectToHost(ip);
        });
    }

    private void showLoginUrl(String loginUrl) {
        ipText.setText(loginUrl);
    }

    private void showError(String message) {
        ipText.setText(message);
    }

    /**
     * Runs on a background thread, so every view change inside is posted to the main thread.
     */
    private void connectToHost(String ip){
        if (ip == null) {
            ip = getLocalIpAddress();
        }
        if (isValidIp(ip)) {
            // The URL is built from the same address and port the server is started on below, so
            // the text, the QR code and the server all agree.
            String loginUrl = "http://" + ip + ":" + port + "/login";
            BackgroundTasks.runOnMainThread( () -> {
                showLoginUrl(loginUrl);
            });
            generateQrCodeAsync(loginUrl);
            Log.d("AltLoginV2Activity", "IP: " + ip);

            AppApis.setIPandPort(ip, port);
            try {
                // Each message the server receives goes to handleLoginResponse. If the start
                // fails, the error is reported and the URL and QR code stay on screen.
                LoginServer.start(ip, port, "/assets/", (message) -> handleLoginResponse(message));
            } catch(Exception ex){
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
            }
        } else {
            // For an invalid or missing address, the URL text is replaced with that address.
            String invalidIp = ip;
            BackgroundTasks.runOnMainThread( () -> {
                showError(invalidIp);
            });
        }
    }

    private void handleLoginResponse(final String message) {
        if (message != null && message.length() > 0) {
            saveTokenFromInput(message);
        }
    }

    /**
     * Shared by the typed token and the server callback; input with no token match is ignored and
     * the screen stays open. commit writes synchronously, so the token is stored before finish
     * closes the screen, and the in-memory logged-out flag is cleared to match.
     */
    private void saveTokenFromInput(String message) {
        String tokenString = extractToken(message);
        if(tokenString == null || tokenString.length() != 30 ) {
            return;
        }
        SharedPreferences prefs = getApplication().getSharedPreferences("User", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("TOKEN", tokenString);
        prefsEditor.putBoolean("USER_LOGGED_OUT", false);
        prefsEditor.commit();
        AppState.userLoggedOut = false;
        finish();
    }

    private void applyIpFromDialog(EditText input, DialogInterface dialog, int whichButton) {
        String ip = input.getText().toString();
        // The running server is stopped before a connection is started on the new address.
        LoginServer.stop();
        connectToHostAsync(ip);
    }
}
