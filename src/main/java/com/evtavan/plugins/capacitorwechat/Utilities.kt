/*
 * Turns image sources written as strings into input streams, and shrinks decoded images toward a
 * byte limit. getFileInputStream chooses a reader from the form of the path: an absolute file
 * path, an http(s) URL, or a data:image URI. getCompressedImage decodes such a stream,
 * downsampling first when a positive width and height are given, then re-encodes it as JPEG at
 * falling quality. calculateInSampleSize and decodeSampledBitmapFromStream carry out the two-pass
 * decode (bounds first, then pixels). Nothing here closes the streams it returns.
 */
package com.evtavan.plugins.capacitorwechat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Top-level, so visible across the package; the plugin's private TAG shadows it inside that class.
 */
const val TAG: String = "CapacitorWechat_Utils"

/**
 * Any other form, such as a relative path, gives null. So does any IOException, including a
 * MalformedURLException coming out of getExternalFileStream.
 */
fun getFileInputStream(path: String): InputStream? {
    try {
        // Absolute paths are read as files; a missing file ends as null here.
        return if (path.startsWith('/')) {
            FileInputStream(path)
        }
        else if (Regex("^(http|https)://").containsMatchIn(path)) {
            getExternalFileStream(path)
        }
        else if (path.startsWith("data:image")) {
            getBase64FileStream(path)
        }
        else null
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return null
}

@Throws(MalformedURLException::class)
fun getExternalFileStream(path: String): InputStream? {
    // Built outside the try, so a malformed URL propagates to the caller, as the @Throws declares.
    val downloadUrl = URL(path)
    var connection: HttpURLConnection? = null
    try {
        connection = downloadUrl.openConnection() as HttpURLConnection
        connection.connect()
        val responseCode = connection.responseCode
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // The connection stays open behind the returned stream. Any code other than 200, for
            // example 206, gives null.
            return connection.inputStream
        } else {
            Log.d(
                TAG,
                String.format(
                    "Failed to download file from %s, response code: %d.",
                    downloadUrl,
                    responseCode
                )
            )
            connection.disconnect()
            return null
        }
    } catch (e: MalformedURLException) {
        e.printStackTrace()
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        // The connection is closed on failure only; on success, closing the stream is left to the
        // caller.
        connection?.disconnect()
    } catch (e: IOException) {
        e.printStackTrace()
        connection?.disconnect()
    }
    return null
}

fun getBase64FileStream(path: String): InputStream {
    // Keeps everything after the first comma, so "data:image/png;base64,AAAA" becomes "AAAA". With
    // no comma, indexOf returns -1 and the whole string is decoded.
    val imageDataBytes = path.substring(path.indexOf(",") + 1)
    // Invalid Base64 makes Base64.decode throw IllegalArgumentException.
    val decodedBytes = Base64.decode(imageDataBytes.toByteArray(), Base64.DEFAULT)
    return ByteArrayInputStream(decodedBytes)
}

fun getCompressedImageStream(bitmap: Bitmap, maxImageSize: Int): ByteArrayOutputStream {
    var quality = 90
    val bmpStream = ByteArrayOutputStream()
    // The first pass uses quality 100. While the output is too large, the loop retries at 90, 75,
    // 60, 45, 30 and 15, then stops when quality reaches 0. The result can therefore still exceed
    // maxImageSize.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bmpStream)
    while (bmpStream.toByteArray().size > maxImageSize && quality > 0) {
        bmpStream.reset()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bmpStream)
        quality -= 15
    }
    return bmpStream
}

fun getCompressedImage(inputStream: InputStream, maxImageSize: Int, width: Int?, height: Int?): ByteArray? {
        // Both dimensions must be positive to downsample; otherwise the image is decoded at full
        // size.
        val bitmap: Bitmap? = if (width != null && height != null && width > 0 && height > 0) {
            decodeSampledBitmapFromStream(inputStream, width, height)
        } else {
            BitmapFactory.decodeStream(inputStream)
        }
        if (bitmap == null) {
            // Data that cannot be decoded as an image gives null rather than an exception.
            return null
        }
        val outputStream = getCompressedImageStream(bitmap, maxImageSize)
        // The compressed bytes are already in outputStream, so the bitmap can be freed before
        // returning.
        bitmap.recycle()
        return outputStream.toByteArray()
    }

fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    val (height: Int, width: Int) = options.outHeight to options.outWidth
    var inSampleSize = 1

    // Example: a 4000x3000 image with a 1000x1000 request gives halves of 2000 and 1500. At size 1
    // both halves are at least 1000, so the size becomes 2. At 2, 1500/2 = 750 is below 1000, so
    // the loop stops and returns 2, which decodes at 2000x1500.
    if (height > reqHeight || width > reqWidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
    }

    // Stays 1 when the image already fits within the requested size.
    return inSampleSize
}

fun decodeSampledBitmapFromStream( inputStream: InputStream, reqWidth: Int, reqHeight: Int ): Bitmap? {
    // The bounds pass consumes the stream, so rewind it before the real decode
    val bufferedStream = BufferedInputStream(inputStream)
    // A mark limit of Int.MAX_VALUE lets the buffer keep every byte the bounds pass reads, so
    // reset always succeeds, at the cost of holding those bytes in memory.
    bufferedStream.mark(Int.MAX_VALUE)
    return BitmapFactory.Options().run {
        inJustDecodeBounds = true
        BitmapFactory.decodeStream(bufferedStream, null, this)
        // Uses the outWidth and outHeight that the bounds-only pass filled in.
        inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
        inJustDecodeBounds = false

        bufferedStream.reset()
        // This decode's result is the value of run, and it is null if the data is not a decodable
        // image.
        BitmapFactory.decodeStream(bufferedStream, null, this)
    }
}
