/*
 * Shows a QR code encoding a broadcast's chat URL on a full-screen leanback screen that keeps the
 * display on. onCreate configures the window, applies the theme, inflates the layout and reads the
 * Broadcast from the "Stream" extra, then startQrGeneration takes chatUrl and passes it to
 * generateQRCode. That method encodes on Dispatchers.Default and switches to the main thread to
 * set the bitmap.
 */
package com.zalneno.s0undtv.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import app.core.ErrorReporter
import app.core.ThemeHelper
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.zalneno.s0undtv.R
import app.stream.Broadcast as Stream
import java.util.EnumMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OpenChatInAppQRcodeActivity : Activity() {

    lateinit var mStream: Stream
    lateinit var QR_Code: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            // Short-edge cutout mode lets the full-screen layout extend into a display cutout,
            // applied on API 28 and later only.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)


        // The theme is set before setContentView so the inflated views pick up its attributes.
        setTheme(ThemeHelper.getLeanbackThemeResource())
        ThemeHelper.applyLeanbackAccentTheme(this)
        setContentView(R.layout.activity_open_chat_in_app)

        QR_Code = findViewById<ImageView>(R.id.QR_code)!!

        // A missing "Stream" extra or a value of another type makes this cast throw.
        mStream = intent.getSerializableExtra("Stream") as Stream

        startQrGeneration()
    }

    private fun startQrGeneration() {
        if (mStream == null) {
            finish()
        }
        val url = mStream.chatUrl
        // A broadcast with no chat URL closes the screen without encoding anything.
        if (url == null) {
            finish()
            return
        }
        generateQRCode(url)
    }

    private fun generateQRCode(url: String) {
        CoroutineScope(Dispatchers.Default).launch {
            var qrBitmap: Bitmap? = null
            try {
                // Generate QR Code
                val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
                // A margin of 1 leaves a quiet zone one module wide around the code.
                hints[EncodeHintType.MARGIN] = 1 // Set margin to 1 for minimal padding
                val bitMatrix: BitMatrix = MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 512, 512, hints)

                // Convert BitMatrix to Bitmap
                qrBitmap = BarcodeEncoder().createBitmap(bitMatrix)
            } catch (e: Exception) {
                e.printStackTrace()
                ErrorReporter.reportException(e)
            }

            // Update UI on the Main thread
            withContext(Dispatchers.Main) {
                // Views may only be touched on the main thread; a null bitmap here clears the
                // image.
                QR_Code.setImageBitmap(qrBitmap)
            }
        }
    }

    override fun onBackPressed() {
        // The starting activity gets this fixed result code and an empty Intent.
        setResult(0x8ca1, Intent())
        finish()
    }

    companion object
}
