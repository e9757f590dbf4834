/*
 * Builds the text sent when an order is finished and compares the photos picked in PhotoSelector
 * with those already sent. The comment text comes from the caller's text plus the finish answers
 * marked as selected in OrderProvider. The photo checks read the selector's current paths on each
 * call, so results change as the selection changes.
 */
package app.history.util

import android.content.Context
import android.text.TextUtils
import app.order.OrderProvider
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer
import photos.PhotoSelector

class FinishOrderTextHelper {

    /**
     * Layout is the caller's text, two line separators, then the selected answer titles, one per
     * line. With "Late" and answers A and B under "\n" this gives "Late\n\nA\nB". With no answers
     * selected the two separators still trail the text. With no text and no answers it returns "".
     */
    fun buildFinishComment(commentText: String?, context: Context): String {
        val lineSeparator = System.getProperty("line.separator")

        var resultComment = ""
        if (commentText != null && commentText.isNotEmpty()) {
            resultComment += commentText
            if (lineSeparator != null && lineSeparator.isNotEmpty()) {
                resultComment += lineSeparator
                resultComment += lineSeparator
            }
        }

        val finishOrderAnswers = OrderProvider.getInstance().getFinishAnswers(true)

        if (finishOrderAnswers != null && !finishOrderAnswers.isEmpty()) {
            val answersList = ArrayList<String>()

            // Entries that are not FinishOrderAnswer are skipped, not rejected.
            for (answer in finishOrderAnswers.filterIsInstance<FinishOrderAnswer>()) {
                if (answer.isSelected) {
                    // Newlines inside a title become spaces, so each answer fills exactly one line
                    // of the joined result.
                    val answerText = Regex("\\n").replace(context.getString(answer.title), " ")
                    answersList.add(answerText)
                }
            }

            if (!answersList.isEmpty()) {
                resultComment += TextUtils.join(lineSeparator ?: "\n", answersList)
            }
        }
        return resultComment
    }

    /**
     * Returns the selected paths that are not empty and not in sentPhotos, in selection order. A
     * path selected twice appears twice.
     */
    fun getUnsentPhotos(sentPhotos: ArrayList<String>): List<String> {
        val photoSelector = PhotoSelector.getInstance()

        val selectedPhotos = photoSelector.getPhotoPaths()
        val unsentPhotos = ArrayList<String>()
        if (selectedPhotos != null && !selectedPhotos.isEmpty()) {
            for (photo in selectedPhotos) {
                if (photo.isNotEmpty() && !sentPhotos.contains(photo)) {
                    unsentPhotos.add(photo)
                }
            }
        }

        return unsentPhotos
    }

    /**
     * Stops at the first selected path not found in sentPhotos. It is false when nothing is
     * selected.
     */
    fun hasUnsentPhotos(sentPhotos: java.util.ArrayList<String>): Boolean {
        var result = false

        val photoSelector = PhotoSelector.getInstance()

        val selectedPhotos = photoSelector.getPhotoPaths()
        if (selectedPhotos != null && !selectedPhotos.isEmpty()) {
            for (photo in selectedPhotos) {
                if (!sentPhotos.contains(photo)) {
                    result = true
                    break
                }
            }
        }

        return result
    }
}
