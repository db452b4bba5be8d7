/*
 * Lets the user pick or receive an image, shows a printer-ready preview of it in black-and-white
 * or grayscale mode, and hands the image to PrintService. onCreate wires the ViewModel observers
 * and loads PrinterSettings. It then fills the mode spinner and takes the image source from the
 * launching intent, or falls back to a bundled default drawable. Every change of source or mode
 * goes through updatePreview. That method shows the default drawable and asks ImageViewModel to
 * render the preview in the background. The LiveData observers then put the result and the
 * progress bar on screen.
 */
package com.mirizo.activity.printerperipage.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.mirizo.activity.printerperipage.R
import com.mirizo.activity.printerperipage.peripage.App
import com.mirizo.activity.printerperipage.peripage.PrintService
import com.mirizo.activity.printerperipage.peripage.PrinterSettings

class ImageActivity() : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    /**
     * Starts null. After onCreate it holds a Uri taken from the incoming intent, the picker, or
     * the default drawable.
     */
    private var imageUri: Parcelable? = null
    private lateinit var settings: PrinterSettings
    private lateinit var previewViewModel: ImageViewModel


    private fun setImageSource(uri: Parcelable?){
        this.imageUri = uri
        // A source that is not already a Uri is converted by parsing its string form.
        this.imageUri = this.imageUri as? Uri ?: Uri.parse(this.imageUri!!.toString())
        updatePreview()
    }

    private fun startImagePicker() {
        val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT)
        photoPickerIntent.type = "image/*"
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
        try {
            // Request code 556 must match the branch in onActivityResult that accepts the picked
            // image.
            startActivityForResult(
                Intent.createChooser(photoPickerIntent, getString(R.string.open_bmp)),
                556
            )
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, getString(R.string.need_external_fm), Toast.LENGTH_LONG).show()
        }
    }

    private fun readIncomingIntent() {
        // From other Apps
        try {
            when {
                // A plain launch leaves imageUri null, so onCreate falls back to the default
                // image.
                intent.action == null -> return
                intent.action == Intent.ACTION_MAIN -> return
                intent.action == Intent.ACTION_VIEW -> imageUri = (intent.data)
                //Share Action
                intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SENDTO -> {
                        // A share without an EXTRA_STREAM Uri returns early, which also leads to
                        // the default image.
                        imageUri = (intent.extras?.getParcelable<Uri>(
                            Intent.EXTRA_STREAM
                        ) ?: return)
                    }
                }

            } catch (e: Exception) {
                val s = e.message ?: getString(R.string.printer_error)
                App.startErrorActivity(s)
            }

        }

    private fun setupSpinner() {
        val spinnerArray = ArrayList<String>()
        spinnerArray.add(getString(R.string.bw_image))
        spinnerArray.add(getString(R.string.gray_image))
        val adapter1 = ArrayAdapter(
            App.context,
            R.layout.spinner_item,
            spinnerArray
        )
        adapter1.setDropDownViewResource(R.layout.spinner_dropdown_item)
        val spinner =
            findViewById<Spinner>(R.id.spinner)
        spinner.adapter = adapter1
        // Spinner positions follow the list order above: 0 for black-and-white and 1 for
        // grayscale. ImageViewModel reads graphicsModeBmp the same way.
        spinner.setSelection(settings.graphicsModeBmp)
        spinner.onItemSelectedListener = this
    }

    private fun updatePreview() {
        val imageView = findViewById<ImageView>(R.id.iv_preview_image)
        // Shows the bundled default image until the ViewModel posts the rendered preview.
        imageView.setImageURI(Uri.parse("android.resource://" + App.context.packageName + "/" + R.drawable.default_image))
        // Requires imageUri to be set, so this must not run before onCreate has resolved the
        // source.
        previewViewModel.loadPreview(imageUri!!, settings)
    }

    fun showPreview(bitmap: Bitmap){
        findViewById<ImageView>(R.id.iv_preview_image).setImageBitmap(bitmap)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result without data leaves the current image unchanged.
        if (data == null) return
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                556 -> {data.data?.let { setImageSource(it) }}
            }
        }
    }
    // App Start
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Setup layout
        findViewById<ImageButton>(R.id.ib_print).setOnClickListener {
            val intent = Intent(this, PrintService::class.java)
            intent.action = Intent.ACTION_SEND
            // The service receives the image Uri itself, not the rendered preview bitmap.
            intent.putExtra(Intent.EXTRA_STREAM, imageUri)
            intent.type = "image/*"
            App.context.startService(intent)
        }

        //Initialize ViewModels
        previewViewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)
        previewViewModel.getPreviewBitmap().observe(this,{ bitmap -> bitmap?.let { showPreview(it) }})
        previewViewModel.getLoading().observe(this,{
            loading -> findViewById<ProgressBar>(R.id.pb_loading_preview).visibility = if(loading) View.VISIBLE else View.GONE
        })
        // Must be created before setupSpinner and updatePreview, because both read these settings.
        settings = PrinterSettings(App.context)
        findViewById<ImageView>(R.id.iv_preview_image).setOnClickListener { startImagePicker() }
        setupSpinner()
        // Parse incoming intent data
        readIncomingIntent()
        // if there is no image source, use default image
        imageUri = imageUri ?: Uri.parse("android.resource://$packageName/${R.drawable.default_image}")
        imageUri = imageUri as? Uri ?: Uri.parse(imageUri.toString())

        updatePreview()
    }

    public override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        try {
            when (menuItem.itemId) {
                android.R.id.home -> {
                    // This ID represents the Home or Up button.
                    finish()
                    return true
                }
            }
            return super.onOptionsItemSelected(menuItem)
        } catch (e: Exception) {
            // Errors are reported as a notification, and the menu event is treated as handled.
            val s = e.message ?: getString(R.string.printer_error)
            App.showNotification(s)
            return true
        }
    }

    override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // Recolors the label of the closed spinner, stores the chosen mode in the settings and
        // re-renders the preview. Any exception is ignored.
        try {(adapterView.getChildAt(0) as TextView).setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            settings.graphicsModeBmp = position
            updatePreview()
        } catch (e: Exception) { }
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) { }
}
