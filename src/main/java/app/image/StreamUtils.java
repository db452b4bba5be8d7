/*
 * Small helpers for the printing path: decoding an image stream, reading text with a size cap and
 * checking storage read permission. Failures are reported through the App notification or error
 * screen, not thrown.
 */
package app.image;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.mirizo.activity.printerperipage.peripage.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class StreamUtils {
    public static Bitmap decodeBitmap(InputStream inputStream) {
        // BitmapFactory.decodeStream returns null for data it cannot decode, and callers receive
        // that null as is.
        return BitmapFactory.decodeStream(inputStream);
    }


    /**
     * Returns false and opens the error screen only when the permission is denied on API 23 or
     * later; older devices and a failed check both give true.
     */
    public static boolean checkStoragePermission() {
        // runtime permissions exist from Android 6.0 (API 23)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (Objects.requireNonNull(App.Companion.getContext()).checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    App.Companion.startErrorActivity("No read external storage permission");
                    return false;

                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        return true;


    }

    public static String readText(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        long totalLength = 0;

        try {
            br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                totalLength += line.length();
                // Counts characters without line breaks. Once the total passes 2,000,000, the text
                // read so far is dropped and an empty string is returned.
                if (totalLength > 2000000) {
                    App.Companion.startErrorActivity("FileUtils too big");
                    return "";
                }

                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            String eMessage = e.getMessage();
            App.Companion.showNotification("error : " + eMessage);

            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // After a read error, whatever was read before the failure is still returned.
        return sb.toString();
    }
}
