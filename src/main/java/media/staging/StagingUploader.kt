package media.staging

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import com.facebook.internal.Utility
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod

/**
 * StagingUploader builds requests that upload an image to the "me/staging_resources" endpoint.
 */
object StagingUploader {

    /**
     * Creates a new Request configured to upload an image.
     *
     * @param session
     * The access token to use, may be null
     * @param imageUri
     * The file:// or content:// uri of an image to upload
     * @param callback
     * An optional callback to get notified when the request completes.
     * @return
     * The upload request
     * @throws FileNotFoundException
     * If the image file cannot be opened
     * @throws FacebookException
     * If this Uri is neither a file Uri nor a content Uri
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun fromUri(session: AccessToken?, imageUri: Uri, callback : GraphRequest.Callback?): GraphRequest {
        // A file Uri with no path component cannot be opened as a File, so it falls through to the
        // content check and is rejected below.
        val path = imageUri.path
        if (Utility.isFileUri(imageUri) && path != null) return fromFile(session, File(path), callback)
        if (Utility.isContentUri(imageUri)) {
            val params = Bundle(1)
            // Content Uris are streamed by the request itself and are always labelled "image/png",
            // whatever the real image type.
            val resource = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png");
            params.putParcelable("file", resource)
            return GraphRequest(session, "me/staging_resources", params, HttpMethod.POST, callback)
        }
        throw FacebookException("The image Uri must be either a file:// or content:// Uri")
    }

    /**
     * Opens the file at once, so a missing or unreadable file fails here with
     * FileNotFoundException rather than when the request runs.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun fromFile(session: AccessToken?, file: File?, callback: GraphRequest.Callback?): GraphRequest {

        // The descriptor stays open and is owned by the parcelable resource; nothing here closes
        // it.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val resource = GraphRequest.ParcelableResourceWithMimeType(descriptor, "image/png")
        val params = Bundle(1)
        params.putParcelable("file", resource)

        return GraphRequest(session, "me/staging_resources", params, HttpMethod.POST, callback)

    }
}
