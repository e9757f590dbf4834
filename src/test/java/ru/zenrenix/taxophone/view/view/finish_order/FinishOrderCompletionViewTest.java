package ru.zenrenix.taxophone.view.view.finish_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.Start;

/** The finish screen's button: what it does in each mode, and when there is feedback to send. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FinishOrderCompletionViewTest {
    /** The screen's calls to its activity, by name. */
    private final List<String> calls = new ArrayList<>();
    private FinishOrderCompletionView view;

    @Before
    public void openTheView() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        view = new FinishOrderCompletionView(activity);
        view.setListener((FinishOrderCompletionView.FinishOrderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FinishOrderCompletionView.FinishOrderListener.class}, (p, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        view.refresh(); // as FinishOrderActivity.showCompletionScreen does
        activity.setContentView(view);
        Start.until(() -> view.getHeight() > 0); // the screen laid out, as a user first sees it
    }

    @After
    public void closeScreens() {
        Start.closeScreens();
    }

    @Test
    public void withNothingRatedTheButtonFinishesWithoutFeedback() {
        Start.tap(view.findViewById(R.id.finish_order_comment_and_button));
        assertEquals(List.of("onFinished"), calls);
    }

    @Test
    public void inTheCommentModeTheButtonKeepsTheCommentAndReturnsToTheRating() {
        ((RatingBar) view.findViewById(R.id.finish_order_rating)).setRating(4);
        LinkToOtherOptionView commentLink = view.findViewById(R.id.finish_order_comment_link);
        Start.until(() -> commentLink.getClickable().getHeight() > 0); // shown once the rating is given, at the next layout
        Start.tap(commentLink.getClickable());
        assertTrue(view.isNotFinishMode());

        ((EditText) view.findViewById(R.id.order_comment)).setText("Quiet driver");
        Start.tap(view.findViewById(R.id.finish_order_comment_and_button));

        assertFalse(view.isNotFinishMode());
        assertEquals("Quiet driver", ((TextView) commentLink.findViewById(R.id.link_view)).getText().toString());
        calls.remove("refreshOrder"); // the screen's own refresh, a second after it opened
        assertEquals(List.of(), calls); // nothing sent or finished yet
    }
}
