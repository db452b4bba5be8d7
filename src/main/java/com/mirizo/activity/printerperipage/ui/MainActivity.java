/*
 * Home screen that sends each choice to another screen or to the print service, and shows the
 * saved printer name and MAC on every resume. Picking an image uses request 556 and opens
 * ImageActivity. Picking a text file uses 555 and opens EditActivity. A camera capture is written
 * to a temp file under cache/share through a FileProvider URI with request 557, and then that file
 * is sent to PrintService. tempPhotoFile links the capture to its result, so it is saved in
 * onSaveInstanceState and restored in onCreate.
 */
package com.mirizo.activity.printerperipage.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mirizo.activity.printerperipage.R;
import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrintService;
import com.mirizo.activity.printerperipage.peripage.PrinterSettings;

import java.io.File;
import java.io.IOException;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by onClickCamera before the camera starts and read when result 557 returns.
     */
    File tempPhotoFile = null;

    //  Demandes autorisatons stockage
    public void requestStoragePermission(){

        if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

            // If the user has refused before, the app's settings page is opened instead of asking
            // again. Otherwise the permission is requested with code 0.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)){

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",getPackageName(),null);
                intent.setData(uri);
                startActivity(intent);

            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
            }
        }
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only RESULT_OK is handled, so a cancelled pick or capture does nothing.
        if (resultCode == RESULT_OK) {

            if (556 == requestCode) {  // Reception chemin image sous forme URI
                if (null == data) return;
                final Intent editIntent = new Intent(this, ImageActivity.class);
                editIntent.setAction(Intent.ACTION_VIEW);
                editIntent.setDataAndType(data.getData(), "image/*");
                this.startActivity(editIntent);
            }

            if (555 == requestCode) {  // Reception text sous forme URI
                if (null == data) return;
                final Intent editIntent = new Intent(this, EditActivity.class);
                editIntent.setAction(Intent.ACTION_VIEW);
                editIntent.setDataAndType(data.getData(), "text/*");
                this.startActivity(editIntent);
            }

            if (557 == requestCode) {  // Reception photo camera sous forme URI
                // The returned intent is not read, because the camera wrote the photo to
                // tempPhotoFile. Any failure while building or starting the service intent shows a
                // message.
                final Intent intent = new Intent(this, PrintService.class);
                try {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(this.tempPhotoFile), "image/*");
                    this.startService(intent);
                } catch (Exception e) {
                    App.Companion.showMessage("Print service error");
                }
            }
        }
    }

    public void onClickAbout(final View view) {
        this.startActivity(new Intent(this, AboutActivity.class));
    }

    public void onClickBmp(final View view) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            this.startActivityForResult(Intent.createChooser(intent, this.getString(R.string.open_bmp)), 556);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, this.getString(R.string.need_external_fm), Toast.LENGTH_LONG).show();
        }
    }

    public void onClickCamera(final View view) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app to handle the capture, the toast at the end is shown.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            try {
                final File file = new File(this.getCacheDir(), "share");
                // The share directory is created if it is missing, and the result of mkdir is not
                // checked.
                file.mkdir();
                this.tempPhotoFile = File.createTempFile("rawbt_temp_photo", ".png", file);
            }
            catch (IOException ex) {
                // When creating the temp file fails, only the message is logged.
                App.Companion.logMessage(ex.getMessage());
            }
            if (this.tempPhotoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, "com.mirizo.activity.printerperipage.fileprovider", this.tempPhotoFile));
                this.startActivityForResult(intent, 557);
            }
            // Returns so the camera-missing toast is shown only when no camera app resolves.
            return;
        }
        Toast.makeText(this, this.getString(R.string.need_camera), Toast.LENGTH_LONG).show();
    }

    public void onClickEdit(final View view) {
        this.startActivity(new Intent(this, EditActivity.class));
    }

    public void onClickSettings(final View view) {
        this.startActivity(new Intent(this, DeviceListActivity.class));
    }

    public void onClickTxt(final View view) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            this.startActivityForResult(Intent.createChooser(intent, this.getString(R.string.open_txt)), 555);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, this.getString(R.string.need_external_fm), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo file outlives a recreation while the camera app is open.
        if (savedInstanceState != null && savedInstanceState.getString("tempPhotoFile") != null) {
            this.tempPhotoFile = new File(savedInstanceState.getString("tempPhotoFile"));
        }
        // The progress feature is requested before setContentView, as window features must be set
        // first.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.activity_main);
        // Runs on every creation, so the user is asked again until storage read access is granted.
        this.requestStoragePermission();
        this.findViewById(R.id.cv_photo_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainActivity.this.onClickCamera(view);
            }
        });
        this.findViewById(R.id.cv_picture_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainActivity.this.onClickBmp(view);
            }
        });
        this.findViewById(R.id.cv_text_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainActivity.this.onClickEdit(view);
            }
        });
        this.findViewById(R.id.ib_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainActivity.this.onClickSettings(view);
            }
        });
        this.findViewById(R.id.ib_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                MainActivity.this.onClickAbout(view);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.tempPhotoFile != null) {
            outState.putString("tempPhotoFile", this.tempPhotoFile.getPath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a printer just chosen in DeviceListActivity shows as soon as
        // this screen returns.
        final PrinterSettings printerSettings = new PrinterSettings(this);
        final TextView nameView = this.findViewById(R.id.tv_printer_name);
        final TextView macView = this.findViewById(R.id.tv_printer_mac);
        nameView.setText(printerSettings.getConnectingName());
        macView.setText(printerSettings.getConnectingMac());
    }
}
