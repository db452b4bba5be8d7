/*
 * Copies content that other apps share with this app into private cache files, then feeds those
 * files to a ReceiptBuilder for printing. resolveIntent is meant to run first: it rewrites the
 * VIEW data URI or the SEND/SEND_MULTIPLE stream extras to point at "rawbt_temp_" copies made by
 * copyToTempFile. printIntent later reads the same intent through printUri, which turns images
 * into bitmaps and text into text. After printing, printIntent deletes any URI that isTempFile
 * recognises as one of those copies. The static counter is the only state shared between calls.
 */
package app.image;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.mirizo.activity.printerperipage.R;
import com.mirizo.activity.printerperipage.peripage.App;
import com.mirizo.activity.printerperipage.peripage.PrinterSettings;
import com.mirizo.activity.printerperipage.peripage.ReceiptBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

public class IntentHandler {

    /**
     * Grows by one on every copy attempt and goes into the temp file prefix; it is static and
     * unsynchronised, and it resets only when the process restarts.
     */
    private static int tempFileCounter;

    private static ContentResolver getContentResolver() {
        return App.Companion.getContext().getContentResolver();
    }

    /**
     * Recognises only "file" URIs whose canonical file sits directly in the app cache directory
     * and whose name starts with "rawbt_temp_", so a shared URI elsewhere is never matched for
     * deletion.
     */
    private static boolean isTempFile(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) return false;
        try {
            // Canonical paths resolve ".." and symlinks, so a path such as cache/x/../rawbt_temp_1
            // is compared by its real parent.
            File file = new File(uri.getPath()).getCanonicalFile();
            File cacheDir = Objects.requireNonNull(App.Companion.getContext()).getCacheDir().getCanonicalFile();
            return cacheDir.equals(file.getParentFile()) && file.getName().startsWith("rawbt_temp_");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the same intent object, changed in place, or null if copying raised any exception or
     * OutOfMemoryError; MAIN, unknown actions and SEND_MULTIPLE with a null type come back
     * unchanged.
     */
    public static Intent resolveIntent(Intent intent) {
        try {
            String action = intent.getAction();
            String type = intent.getType();

            if (action != null ) {

                if (action.equals(Intent.ACTION_MAIN)) {
                } else if (action.equals(Intent.ACTION_VIEW)) {
                    Uri newUri = copyToTempFile(intent.getData());

                    // setData alone would clear the MIME type, so data and type are set together
                    // to keep the type that printIntent needs.
                    return intent.setDataAndType(newUri, type);

                } else if (action.equals(Intent.ACTION_SEND)
                        || action.equals(Intent.ACTION_SENDTO)) {
                    Bundle extras = intent.getExtras();
                    if (extras == null) {
                        return intent;
                    }

                    Uri fileUri = extras.getParcelable(Intent.EXTRA_STREAM);
                    if (fileUri != null) {
                        Uri newUri = copyToTempFile(fileUri);

                        return intent.putExtra(Intent.EXTRA_STREAM, newUri);
                    }

                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    if (type == null) {
                    } else {
                        // A null list gives an empty list in the extra; each URI whose copy fails
                        // stays in the list in its original form.
                        ArrayList<Uri> uriList =  intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        ArrayList<Uri> newUriList = new ArrayList<Uri>();
                        if(uriList != null) for (Uri u : uriList) {
                            newUriList.add(copyToTempFile(u));
                        }
                        return intent.putExtra(Intent.EXTRA_STREAM, newUriList);


                    }
                }
            }
            return intent;

        } catch (OutOfMemoryError e) {
            App.Companion.showNotification(e.getMessage());
        } catch (Exception e) {
            App.Companion.showNotification(e.getMessage());
        }
        // Reached only after a caught error, so callers have to handle a null intent.
        return null;
    }

    /**
     * Streams the URI content into a new cache file and returns its file URI; on a null stream or
     * any exception it returns the incoming URI, so callers always get a usable value.
     */
    private static Uri copyToTempFile(Uri incomingUri) {
        // Incremented before the copy, so failed attempts still use up a number.
        tempFileCounter++;
        try {
            InputStream inputStream =
                    getContentResolver().openInputStream(incomingUri);

            if (inputStream != null) {

                // createTempFile adds its own unique part after the prefix, so names stay unique
                // even though the counter restarts at zero in each process.
                File newFile = File.createTempFile("rawbt_temp_" + tempFileCounter, "",
                        Objects.requireNonNull(App.Companion.getContext()).getCacheDir());

                try (BufferedInputStream reader =
                        new BufferedInputStream(inputStream);
                     BufferedOutputStream writer =
                        new BufferedOutputStream(new FileOutputStream(newFile))) {

                    byte[] buff = new byte[8192];
                    int len;

                    // read returns -1 at end of stream; len is written as returned, so a
                    // zero-length read writes nothing.
                    while ((len = reader.read(buff)) >= 0) {
                        writer.write(buff, 0, len);
                    }
                }

                return Uri.fromFile(newFile);
            }
        } catch (Exception e) {
            App.Companion.showNotification(e.getMessage());
        }
        // When the copy fails, the incoming URI is returned and the caller keeps reading the
        // original content.
        return incomingUri;
    }

    /**
     * Reads the URI once and dispatches on the MIME prefix: "image/" is decoded and added as a
     * bitmap, "text/" is added as text. A null URI or a null stream returns false.
     */
    private static Boolean printUri(ReceiptBuilder cpb, Uri uri, String type, Boolean isPrinting) {
        if (uri == null) return false;

        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                App.Companion.startErrorActivity(Objects.requireNonNull(App.Companion.getContext()).getString(R.string.error_read));
                return false;
            }

            if (type != null && type.startsWith("image/")) {
                try {
                    Bitmap bitmap = StreamUtils.decodeBitmap(inputStream);
                    PrinterSettings printerSettings = new PrinterSettings(App.Companion.getContext());
                    // A graphics mode setting of 1 selects raster output; any other value uses
                    // addBitmap.
                    if(printerSettings.getGraphicsModeBmp() == 1)
                        cpb.addBitmapRaster(bitmap);
                    else
                        cpb.addBitmap(bitmap);

                } catch (OutOfMemoryError e) {
                    App.Companion.showNotification("ok");
                    App.Companion.startErrorActivity(e.getMessage());
                    return false;
                } catch (Exception e) {
                    if (StreamUtils.checkStoragePermission()) {
                        App.Companion.showNotification("ok");

                        App.Companion.startErrorActivity(e.getMessage());
                        return false;
                    }
                }
            } else if (type != null && type.startsWith("text/")) {
                cpb.addText(StreamUtils.readText(inputStream));
            } else {
                App.Companion.startErrorActivity("Unknown file format");
            }
            // Reached only by the image, text and unknown-format branches; an early return or a
            // thrown error skips this close.
            inputStream.close();

            return true;

        } catch (Throwable t) {
            App.Companion.startErrorActivity(t.getMessage());
            return false;
        }
    }

    /**
     * Adds the intent content to cpb and reports whether anything was queued. MAIN, unknown
     * actions and a missing payload give false.
     */
    public static boolean printIntent(ReceiptBuilder cpb, Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (action != null) {
            if (action.equals(Intent.ACTION_MAIN)) {
                    return false;
            } else if (action.equals(Intent.ACTION_VIEW)) {
                Boolean isDeleteOnPrint = true;
                Boolean result = printUri(cpb, intent.getData(), type, isDeleteOnPrint);
                try {
                    Uri uri =  intent.getData();
                    // A null URI or path throws inside requireNonNull and only produces a
                    // notification; the file is deleted only when both the substring check and
                    // isTempFile pass.
                    if(Objects.requireNonNull(Objects.requireNonNull(uri).getPath()).contains("rawbt_temp_") && isTempFile(uri))
                        new File(Objects.requireNonNull(uri.getPath())).delete();
                } catch (Exception e) {
                    App.Companion.showNotification(e.getMessage());
                }
                return result;
            } else if (action.equals(Intent.ACTION_SEND)
                    || action.equals(Intent.ACTION_SENDTO)) {


                Bundle extras = intent.getExtras();
                if (extras == null) {
                    return false;
                }

                Uri fileUri = extras.getParcelable(Intent.EXTRA_STREAM);
                String text = extras.getString(Intent.EXTRA_TEXT);
                if (text == null) {
                    // Bundle.getString returns null when the extra was stored as a non-String
                    // CharSequence, so this second lookup recovers such text.
                    CharSequence cs = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    if (cs != null) text = cs.toString();
                }

                // A stream extra takes precedence: when both a file and text are present, only the
                // file is printed.
                if (fileUri != null) {
                    Boolean isDeleteOnPrint = true;
                    Boolean ret = printUri(cpb, fileUri, type, isDeleteOnPrint);
                    try {
                        if(Objects.requireNonNull(Objects.requireNonNull(fileUri).getPath()).contains("rawbt_temp_") && isTempFile(fileUri))
                            new File(Objects.requireNonNull(fileUri.getPath())).delete();
                    } catch (Exception e) {
                        App.Companion.showNotification(e.getMessage());
                    }
                    return ret;
                } else if (text != null && text.trim().length() > 0) {
                    cpb.addText(text + "\n");
                    return true;
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                if (type == null) {
                } else {
                    ArrayList<Uri> uriList =  intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                    Boolean isDeleteOnPrint = true;
                    if(uriList != null) {
                        for (Uri u : uriList) {
                            // Items are printed in list order; their results are not combined, so
                            // this branch returns true whenever type is non-null, even for a null
                            // list.
                            printUri(cpb, u, type, isDeleteOnPrint);
                            try {
                                if(Objects.requireNonNull(u.getPath()).contains("rawbt_temp_") && isTempFile(u))
                                if (!new File(u.getPath()).delete()) {
                                    App.Companion.showNotification("temp file not deleted");
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }    return true;


                }
            }
        }

        return false;
    }

}
