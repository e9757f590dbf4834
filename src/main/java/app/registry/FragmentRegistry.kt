/*
 * The pager calls setLoader, then createFragment for each position. Each fragment keeps only its
 * position in its arguments and reads the loader from the shared companion field when its view is
 * created. The loader is not saved with the fragment.
 */
package app.registry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import app.guides.GuidesViewContract
import ru.zenrenix.taxophone.R

/**
 * One guide page: its picture, loaded by the loader the pager set last.
 */
class FragmentRegistry : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_guide_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no loader set, the page gets neither a title nor an image request.
        val pageLoader = loader ?: return
        val image = view.findViewById<ImageView>(R.id.guide_image_content)
        image.contentDescription = pageLoader.getTitle()
        pageLoader.loadImage(
            pageLoader.getPageUrl(requireArguments().getInt(PAGE)),
            image,
            view.findViewById<ProgressBar>(R.id.guide_download_progress),
            true
        )
    }

    companion object {
        private const val PAGE = "page"
        private var loader: GuidesViewContract.GuidesPageLoader? = null

        fun setLoader(pageLoader: GuidesViewContract.GuidesPageLoader) {
            loader = pageLoader
        }

        fun createFragment(position: Int): Fragment = FragmentRegistry().apply {
            // The position goes into the arguments so that it survives when the fragment is
            // recreated.
            arguments = Bundle().apply { putInt(PAGE, position) }
        }
    }
}
