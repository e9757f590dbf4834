/*
 * Hosts the guides screen: it builds the layout, injects the view and presenter, places the view
 * in the content container and drives the presenter through the activity lifecycle. The
 * "start_mode" extra written by GuidesNavigator.start selects AUTO or MANUAL mode. The presenter
 * reports the end of the guides through onGuidesClosed.
 */
package ru.zenrenix.taxophone.ui.guides

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.base.Action
import app.base.BaseScreenActivity
import com.bumptech.glide.Glide
import app.di.ShiftModule
import app.guides.GuidesContract
import app.guides.GuidesViewContract
import app.ui.injection.GuidesComponent
import javax.inject.Inject
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.MainActivity

class GuidesActivity : BaseScreenActivity(), Action, GuidesContract.GuidesListener {

    lateinit var container: ViewGroup

    @Inject
    lateinit var view: GuidesViewContract

    @Inject
    lateinit var presenter: GuidesContract

    private fun bindContainer() {
        container = findViewById(R.id.content_container)
    }

    /**
     * This is true only when the extra is present and true. A missing intent, missing extras or an
     * absent key all give false, which selects MANUAL.
     */
    private fun readStartMode(intent: Intent?): Boolean =
        intent?.extras?.getBoolean("start_mode", false) == true

    override fun provideFragmentManager(): FragmentManager = supportFragmentManager

    /**
     * The presenter calls this as its listener. In AUTO mode the main screen is opened before this
     * activity finishes. In MANUAL mode the activity just closes.
     */
    override fun onGuidesClosed() {
        if (presenter.mode == GuidesContract.GuidesMode.AUTO) {
            MainActivity.startMainActivity(this)
        }
        finish()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guides)

        bindContainer()

        // The container must be bound before this call, and injection must finish before view or
        // presenter is read below.
        injectDependencies()

        // The injected view is cast to View, so the bound GuidesViewContract must be an Android
        // View.
        attachView(container.id, view as View)

        presenter.setVisible(true)

        // The mode is set before the listener and view are attached, so all later presenter
        // calls see the final mode.
        presenter.mode = (
            when (readStartMode(intent)) {
                true -> GuidesContract.GuidesMode.AUTO
                else -> GuidesContract.GuidesMode.MANUAL
            }
        )
        presenter.setListener(this)

        presenter.attachView(view)

        presenter.showGuides()

        presenter.openGuides()
    }

    override fun onResume() {
        super.onResume()

        presenter.launchActivity(this, this::class.java)
    }

    override fun onPause() {
        presenter.onPause()
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // This sets visibility back to true after the activity has been stopped; onCreate sets it
        // too.
        presenter.setVisible(true)
    }

    override fun onStop() {
        // The presenter is marked inactive before the base stop runs, and it is set active again
        // in onStart.
        presenter.setVisible(false)
        super.onStop()
    }

    override fun onDestroy() {
        Glide.get(this).clearMemory()
        presenter.onDestroy()
        super.onDestroy()
    }

    fun injectDependencies() {
        GuidesComponent
            .builder()
            .shiftModule(ShiftModule(this))
            .build()
            .inject(this)
    }

    companion object GuidesNavigator {
        @JvmStatic
        fun start(context: Context, startMode: Boolean) {
            val intent = Intent(context, GuidesActivity::class.java)
            intent.putExtra("start_mode", startMode)
            context.startActivity(intent)
        }
    }
}
