package adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.guides.GuidesViewContract
import ru.zenrenix.taxophone.R

/**
 * One page fragment for each guide page; the loader gives each page its picture.
 */
class GuidesPagerAdapter(
    private val loader: GuidesViewContract.GuidesPageLoader,
    fragmentManager: FragmentManager,
    private val count: Int
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = count

    override fun getItem(position: Int): Fragment = GuidePageFragment().also {
        it.loader = loader
        it.arguments = Bundle().apply { putInt("page", position) }
    }

    class GuidePageFragment : Fragment() {
        var loader: GuidesViewContract.GuidesPageLoader? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.layout_guide_page, container, false)

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            val pageLoader = loader ?: return
            val image = view.findViewById<ImageView>(R.id.guide_image_content)
            image.contentDescription = pageLoader.getTitle()
            pageLoader.loadImage(
                pageLoader.getPageUrl(requireArguments().getInt("page")),
                image,
                view.findViewById<ProgressBar>(R.id.guide_download_progress),
                true
            )
        }
    }
}
