/*
 * Builds a BaseView holding one FrameLayout container found by id, then checks three behaviours.
 * Replacing a container's content leaves only the new child. Downward scrolling of a registered
 * list is reported only once the view is attached to a window, and not while that list is GONE.
 * refresh() reaches the updateView() hook. Each test creates its own views, and closeScreens()
 * runs after every test.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import ru.zenrenix.taxophone.Start;

/** The containers and scrolling lists of the app's views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseViewTest {
    /**
     * Id given to the container by viewWithContainer(); every container call in these tests
     * reaches the container through this id alone.
     */
    private static final int CONTAINER = 0x7f0a7778;

    /** A list that can still scroll down. */
    private static class ScrollingList extends View {
        ScrollingList() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Answers true for positive (downward) directions only, so the view can be checked for
         * reporting down as scrollable and up as not.
         */
        @Override
        public boolean canScrollVertically(int direction) {
            return direction > 0;
        }
    }

    /**
     * The container gets CONTAINER as its id before any container call, since the tests and the
     * container methods reach it only by that id.
     */
    private static BaseView viewWithContainer() {
        BaseView view = new BaseView(RuntimeEnvironment.getApplication());
        FrameLayout container = new FrameLayout(view.getContext());
        container.setId(CONTAINER);
        view.addView(container);
        return view;
    }

    @After
    public void closeScreens() {
        Start.closeScreens();
    }

    @Test
    public void replacedContentIsTheContainersOnlyView() {
        BaseView view = viewWithContainer();
        View first = new View(view.getContext());
        View second = new View(view.getContext());

        view.addViewToContainer(CONTAINER, first);
        assertTrue(view.isViewInContainer(CONTAINER, first));

        view.replaceContent(CONTAINER, second);
        FrameLayout container = view.findViewById(CONTAINER);
        assertEquals(1, container.getChildCount());
        assertFalse(view.isViewInContainer(CONTAINER, first));
        assertTrue(view.isViewInContainer(CONTAINER, second));
    }

    @Test
    public void aRegisteredListOnScreenThatCanScrollMakesTheViewScrollable() {
        BaseView view = viewWithContainer();
        ScrollingList list = new ScrollingList();
        view.addViewToContainer(CONTAINER, list);
        view.registerScrollableView(list);
        // Not on screen yet: the list does not count.
        assertFalse(view.canScrollVertically(1));

        // Setting the view as an activity's content attaches it to a window, after which the
        // registered list's downward scroll is reported.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        assertTrue(view.canScrollVertically(1));
        assertFalse(view.canScrollVertically(-1));

        list.setVisibility(View.GONE);
        assertFalse(view.canScrollVertically(1));
    }

    @Test
    public void refreshFromOutsideRedrawsThroughTheSubclassHook() {
        int[] redraws = new int[1];
        // The anonymous subclass counts calls to updateView(); a one-element array lets the inner
        // class change the count.
        BaseView view = new BaseView(RuntimeEnvironment.getApplication()) {
            @Override
            protected void updateView() {
                redraws[0]++;
            }
        };

        view.refresh();

        assertEquals(1, redraws[0]);
    }
}
