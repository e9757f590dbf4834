package photos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The photos the user picked for a ride's feedback: their paths (kept until the feedback is
 * sent or cleared), the images on the device to pick from, and the decoding and encoding of a
 * photo for upload.
 */
public class PhotoSelector {
    /** Photos of this size in megabytes or larger are decoded scaled down before upload. */
    private static final double MAX_PHOTO_SIZE_MB = 1.0;
    /** The longest side of a photo decoded scaled down. */
    private static final int SCALED_PHOTO_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    private static PhotoSelector instance;

    private final ArrayList<String> photoPaths = new ArrayList<>();

    public static synchronized PhotoSelector getInstance() {
        if (instance == null) {
            instance = new PhotoSelector();
        }
        return instance;
    }

    /** The picked photos' paths; the list is the selection itself, so changes to it stay. */
    public ArrayList<String> getPhotoPaths() {
        return photoPaths;
    }

    public void setPhotoPaths(List<String> paths) {
        photoPaths.clear();
        if (paths != null) {
            photoPaths.addAll(paths);
        }
    }

    /** The file name of each picked photo, in the order of getPhotoPaths. */
    public List<String> getPreviewPaths() {
        List<String> names = new ArrayList<>();
        for (String path : photoPaths) {
            names.add(path == null ? "" : new File(path).getName());
        }
        return names;
    }

    public void removePhoto(int index) {
        if (index >= 0 && index < photoPaths.size()) {
            photoPaths.remove(index);
        }
    }

    public void clear() {
        photoPaths.clear();
    }

    /** The paths of the device's images, newest first. */
    public Single<ArrayList<String>> getImages() {
        return Single.fromCallable(() -> {
            Context context = TaxophoneApplication.instance();
            ArrayList<String> images = new ArrayList<>();
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                if (cursor != null) {
                    int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(column);
                        if (path != null && new File(path).exists()) {
                            images.add(path);
                        }
                    }
                }
            }
            return images;
        });
    }

    public double getMaxPhotoSize() {
        return MAX_PHOTO_SIZE_MB;
    }

    /** The file's size in megabytes (0 for a missing file). */
    public double getPhotoSize(String path) {
        return new File(path).length() / (1024.0 * 1024.0);
    }

    public Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** A photo as the server sends it back: the JPEG in Base64 that encodeBitmap made. */
    public Bitmap decodeEncodedBitmap(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Decodes the photo with its longest side brought down to about SCALED_PHOTO_SIDE. */
    public Bitmap decodeScaledBitmap(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        if (side <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= SCALED_PHOTO_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) {
            return null;
        }
        int sampledSide = Math.max(sampled.getWidth(), sampled.getHeight());
        if (sampledSide <= SCALED_PHOTO_SIDE) {
            return sampled;
        }
        float scale = SCALED_PHOTO_SIDE / (float) sampledSide;
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, Math.round(sampled.getWidth() * scale),
                Math.round(sampled.getHeight() * scale), true);
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    /** The photo as JPEG in Base64, as the feedback upload sends it. */
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
