/*
 * Runs a login token server for the lifetime of this activity. onCreate hands startTokenServer to
 * BackgroundTasks.runInBackground, which looks up the device's IPv4 address and starts LoginServer
 * on it. The server reports tokens through a callback. The token "exit" stops the server and
 * finishes the activity, and onDestroy also stops the server.
 */
package com.zalneno.s0undtv.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import server.LoginServer;

import tasks.BackgroundTasks;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Test screen that starts LoginServer on this device's IPv4 address and closes itself when the
 * server reports the token "exit".
 */
public class TestActivity extends Activity
{

    /**
     * Walks every network interface and returns the host string of the first non-loopback IPv4
     * address found. Returns null when no such address exists or listing the interfaces throws
     * SocketException.
     */
    private String getIpAddress()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface iface = interfaces.nextElement();
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements())
                {
                    InetAddress addr = addrs.nextElement();

                    if (!addr.isLoopbackAddress() &&
                            addr instanceof Inet4Address)
                    {
                        return addr.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * The address from getIpAddress can be null and is passed on unchanged to LoginServer.start,
     * together with port 13378 and the "/assets/" path.
     */
    private void startTokenServer() {
        String ip = getIpAddress();
        Log.d("TestActivity", "IP: " + ip);
        LoginServer.start(ip, 13378, "/assets/", new LoginServer.TokenCallback() {
            @Override
            public void onTokenResult(String token) {
                // Any other token is only logged. After "exit" the token is still logged, once the
                // server has been stopped and the activity told to finish.
                if(token.equals("exit")){
                    LoginServer.stop();
                    TestActivity.this.finish();
                }
                Log.d("TestActivity", "onTokenResult: " + token);
            }
        });
        // Destroyed before the server started: onDestroy's stop came too early, so stop it here.
        if (isDestroyed()) LoginServer.stop();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // requestFeature has to run before any content is set on the window. No layout is set
        // later in onCreate, so the call can come here.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        startWhenReady();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoginServer.stop();
    }

    private void startWhenReady() {
        BackgroundTasks.runInBackground(() -> {
            startTokenServer();
        });
    }
}
