/*
 * Renders a print preview of an image in the background and publishes it through LiveData for
 * ImageActivity. loadPreview starts a coroutine in the ViewModel's scope through launchDataLoad.
 * That coroutine raises the loading flag on the main thread, runs updatePreview and lowers the
 * flag when it ends. updatePreview decodes the image on the IO dispatcher and scales and pads it
 * to the printer's line width. It then turns every pixel into pure black or white.
 */
package com.mirizo.activity.printerperipage.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Parcelable

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.image.RasterConverter

import com.mirizo.activity.printerperipage.peripage.App
import com.mirizo.activity.printerperipage.peripage.PrinterSettings

import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageViewModel: ViewModel() {
    private val previewBitmap = MutableLiveData<Bitmap>()
    private val loading = MutableLiveData<Boolean>()
    private val errorMessage = MutableLiveData<String>()

    /**
     * viewModelScope runs on the main dispatcher, so setValue is allowed here. Exceptions thrown
     * by m are caught and stored as an error message.
     */
    private fun launchDataLoad(m: suspend ()-> Unit): Job{
        return viewModelScope.launch {
            try{
                loading.setValue(true)
                m()
            }catch(e: Exception){errorMessage.setValue(e.message)}finally{loading.setValue(false)}
        }
    }

    suspend fun updatePreview(
        source: Parcelable,
        settings: PrinterSettings
    ){
        withContext(Dispatchers.IO) {
            if(source is Uri){try{
                val bmp = App.context.contentResolver.openInputStream(source).use {
                    BitmapFactory.decodeStream(it)
                }

                //Scaling the width based on the width of paper
                val scaledMax = settings.dotsPerLine
                // Example: a 1000x600 image with 384 dots per line scales to 384 wide. Its height
                // becomes 600*384/1000 = 230, using integer division.
                var new_w = bmp.width
                var new_h = bmp.height
                if (new_w > scaledMax) {
                    new_h = new_h * scaledMax / new_w
                    new_w = scaledMax
                }
                //We make sure the image width/height are multiples of 8 to avoid problems
                new_w = ((new_w + 7) / 8) * 8
                new_h = ((new_h + 7) / 8) * 8
                val length = new_w * (new_h + 1) + 1
                val pix = IntArray(length)
                val b_w = Bitmap.createBitmap(new_w, new_h, Bitmap.Config.ARGB_8888)

                //Two different drawing paths are used depending on the selected image mode
                if (settings.graphicsModeBmp == 1) {//Gray Image
                    val scaledBmp = RasterConverter.scaleBitmap(bmp, new_w, new_h)
                    scaledBmp.getPixels(pix, 0, new_w, 0, 0, new_w, new_h)
                    //Error diffused gray scaling for better image in small reso
                    RasterConverter.floydSteinbergDither(pix, new_h, new_w)
                    var cursor = 0
                    for(y in 0 until new_h){
                        for (x in 0 until new_w){
                            // Dithered values above 127 become white, and all others become black.
                            if (pix[cursor] > 127) b_w.setPixel(x, y, Color.WHITE)
                            else b_w.setPixel(x, y, Color.BLACK)
                            cursor++
                        }
                    } // for
                } else {//BW image
                    val thresholdMap = RasterConverter.toGrayscale(
                        RasterConverter.scaleBitmap(bmp, new_w, new_h))
                    val binMap = RasterConverter.toThresholdBits(thresholdMap)
                    var cursor = 0
                    for(y in 0 until new_h){
                        for(x in 0 until new_w){
                            // A zero byte marks white and any other value marks black. binMap is
                            // read row by row, matching the loop order.
                            if(binMap[cursor++] == 0.toByte()) b_w.setPixel(x, y, Color.WHITE)
                            else b_w.setPixel(x, y, Color.BLACK)
                        }
                    } // for
                }
                bmp.recycle()
                b_w.density = 240
                // postValue is used because this code runs on an IO thread.
                previewBitmap.postValue(b_w)
            }catch(e: Exception) {
                // Failures open the error screen here, so they never reach the catch in
                // launchDataLoad.
                App.startErrorActivity(e.message ?: "Printing error")
            }
        }}
    }

    fun loadPreview(
        bmp_parcelable: Parcelable,
        settings: PrinterSettings
    ) { launchDataLoad{ updatePreview(bmp_parcelable, settings) } }

    fun getPreviewBitmap(): LiveData<Bitmap> = previewBitmap

    fun getLoading(): LiveData<Boolean> = loading
}
