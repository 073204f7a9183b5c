/*
 * Foreground service that downloads an APK from the "APK" extra of its start intent, saves it as
 * update.apk in the update directory, checks it against the installed app, and then opens the
 * system package installer on it. onStartCommand stores the URL and calls startDownload, which
 * shows a toast and moves downloadApk to a background thread. requestDownload enqueues an OkHttp
 * call whose outcome reaches onDownloadFinished through DownloadCallback. Failure paths set
 * errorMessage before reporting false, and onDownloadFinished stops the service after either
 * outcome.
 */
package com.zalneno.s0undtv.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalneno.s0undtv.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import tasks.BackgroundTasks;

import okio.BufferedSink;
import okio.Okio;

import app.core.ErrorReporter;
import app.update.UpdateFiles;
import toast.ToastNotification;
import toast.ToastSettings;

public class AutoUpdateService extends Service {

  private final String updateUrl = "https://updates.example/app-release.apk";
  private final int retryCount = 10;
  private OkHttpClient client;
  /**
   * Read by onDownloadFinished on failure; a failure that sets nothing here, such as a null update
   * directory or an exception with no message, leaves the earlier value, which starts empty.
   */
  private String errorMessage = "";

  /**
   * Field initializers run after the Service constructor, so this holds the service itself and
   * serves as the Context everywhere, including on the OkHttp thread.
   */
  Context context = this;

  private String apkUrl;
  /**
   * Set by startDownload and never cleared in this class; onCreate returns early while it is true.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);
  private final AtomicBoolean working = new AtomicBoolean(false);

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (started.get()) return;

    if (Build.VERSION.SDK_INT >= 26) {
      // Promotes the service to the foreground with notification id 1, and only on API 26 and
      // above.
      startForeground(
          1,
          new NotificationCompat.Builder(context, "S0undTVNotification")
              .setContentTitle("S0undTV AutoUpdate")
              .setContentText("Running...")
              .setSmallIcon(R.drawable.pog_right)
              .build());
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A missing extra, or the null intent of a sticky restart, leaves apkUrl null, which
    // requestDownload reports as a failure with an empty size.
    apkUrl = intent != null ? intent.getStringExtra("APK") : null;
    Log.d("S0undTV_AutoUpdateSrv", "onStartCommand: " + apkUrl);
    startDownload();
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * success is true only for a non-empty file whose package and signatures match; totalSize is the
   * formatted length then and an empty string on every failure.
   */
  interface DownloadCallback {
    void onResult(boolean success, String totalSize);
  }

  private void requestDownload(DownloadCallback callback) {
    if (apkUrl == null) {
      errorMessage = "missing *.APK Url";
      callback.onResult(false, "");
      return;
    }

    try {
      // A new client is built for each request; enqueue runs the call on OkHttp's dispatcher, so
      // both callbacks below run off the main thread.
      client = new OkHttpClient();
      Request request = new Request.Builder().url(apkUrl).build();
      client
          .newCall(request)
          .enqueue(
              new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                  String exceptionMessage = e.getMessage();
                  // Reported through the callback, which shows the message and stops the service.
                  if (exceptionMessage != null) errorMessage = exceptionMessage;
                  e.printStackTrace();
                  ErrorReporter.reportException(e);
                  callback.onResult(false, "");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                  File updateDir = UpdateFiles.getUpdateDir(context);
                  if (updateDir == null) {
                    callback.onResult(false, "");
                    return;
                  }
                  File apkFile = new File(updateDir, "update.apk");

                  // Streams the whole response body into update.apk, overwriting any earlier file;
                  // a write error is sent to onFailure so it is reported like a network failure.
                  try (BufferedSink sink = Okio.buffer(Okio.sink(apkFile))) {
                    sink.writeAll(response.body().source());
                  } catch (IOException e) {
                    onFailure(call, e);
                    return;
                  }

                  // Computed before the checks but passed on only when they succeed.
                  String totalSize = Formatter.formatShortFileSize(context, apkFile.length());

                  if (apkFile.length() > 0) {
                    // A mismatching file is deleted so that no later step can install it.
                    if (!matchesInstalledPackage(apkFile)) {
                      apkFile.delete();
                      errorMessage = "package does not match installed app signature";
                      callback.onResult(false, "");
                      return;
                    }
                    // Download concluido, instalar pacote
                    callback.onResult(true, totalSize);
                  } else {
                    errorMessage = "file size is 0 bytes";
                    callback.onResult(false, "");
                  }
                }
              });
    } catch (Exception e) {
      // Catches errors thrown before enqueue, such as an unparseable apkUrl in
      // Request.Builder.url; this path stops the service without calling the callback, so no
      // failure toast is shown.
      e.printStackTrace();
      ErrorReporter.reportException(e);
      stopSelf();
    }
  }

  /**
   * Returns true only when the archive parses, names this app's package, and its signatures equal
   * the installed ones as sets, so order and duplicates don't matter; null or empty signature
   * arrays, or any exception, give false.
   */
  private boolean matchesInstalledPackage(File apkFile) {
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo archive =
          pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
      PackageInfo installed =
          pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      Signature[] archiveSigs = archive.signatures;
      Signature[] installedSigs = installed.signatures;
      if (archiveSigs == null || installedSigs == null
          || archiveSigs.length == 0 || installedSigs.length == 0) return false;
      return new HashSet<>(Arrays.asList(archiveSigs))
          .equals(new HashSet<>(Arrays.asList(installedSigs)));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Runs from onStartCommand on the main thread, so the toast is shown directly before the
   * download moves to a background thread.
   */
  private void startDownload() {
    Log.d("S0undTV_AutoUpdateSrv", "serviceWork: start");

    started.set(true);

    String text = getString(R.string.title_download_started);
    new ToastNotification(
        context, text, new ToastSettings(20f, 5, 4000L), 1);

    BackgroundTasks.runInBackground(this::downloadApk);
  }

  private void downloadApk() {
    requestDownload(this::onDownloadFinished);
  }

  /**
   * errorMessage holds the text set by whichever failure path ran. The service stops after either
   * outcome. This runs on the download thread, so the failure toast is posted to the main thread.
   */
  private void onDownloadFinished(boolean success, String totalSize) {
    if (success) installDownloaded(totalSize);
    else {
      String message = errorMessage;
      BackgroundTasks.runOnMainThread(
          () -> new ToastNotification(context, message, new ToastSettings(20f, 5, 4000L), 1));
    }

    stopSelf();
  }

  /**
   * Reached from the OkHttp callback thread, so the installer launch is posted to the main thread.
   */
  public void installDownloaded(String totalSize) {
    BackgroundTasks.runOnMainThread(
        () -> {
          launchInstaller(totalSize);
        });
  }

  private void launchInstaller(String totalSize) {

    new ToastNotification(
        context,
        "Update downloaded: " + totalSize,
        new ToastSettings(20f, 5, 4000L),
        1);

    try {

      Intent intent = new Intent(Intent.ACTION_VIEW);
      // The installer reads the file through this content URI rather than a file path.
      Uri uriForFile = UpdateFiles.getApkUri(context);
      intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
      // The read grant lets the installer open the URI, and NEW_TASK is needed to start an
      // activity from a service context.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);

    } catch (Exception e) {
      // A failure to build the URI or start the installer is only logged and reported; the
      // download toast has already been shown.
      e.printStackTrace();
      ErrorReporter.reportException(e);
    }
  }
}
