/*
 * Builds queues of AnimationGroups that move the parts of an order block, or of a transport panel,
 * between layouts. In most block queues the first group fades content out, the next resizes
 * heights, and a few end by fading content back in. Group i of a block queue gets the end listener
 * that getEndListener returns for index i. Start and target heights are read when the queue is
 * built, so a queue reflects the layout at build time. The queues share containerHeight,
 * headerHeight and resources, which come from BaseAnimator, the height that collapsing the bottom
 * block stores in a view tag, and panelRoot, which attachTo sets.
 */
package ru.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.format.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import blocks.AnimatedBlockView;

import app.animation.AnimationGroup;
import app.animation.BaseAnimator;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimUtils;

import app.logging.Logger2;

public class ComplexAnimatorController extends BaseAnimator {

    @Keep
    public enum Animation {
        EXPAND,
        STATUS,
        SELECT,
        COLLAPSE,
        ACCELERATE_EXPAND,
        ACCELERATE_SEMI_EXPAND,
        CANCEL_EXPAND,
        ACCELERATE_COLLAPSE,
        CHAT_EXPAND,
        COLLAPSE_BOTTOM_BLOCK,
        EXPAND_BOTTOM_BLOCK, AUCTION_EXPAND
    }

    private Queue buildAccelerateCollapseQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        List animList0 = new ArrayList();
        // Both first children fade out together so that the contents are hidden before their
        // containers change size.
        animList0.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        animList0.add(ViewAnimUtils.createAnimator(block.bottomContainer.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));

        List animList1 = new ArrayList();
        // The sheet goes to block.bottomHeight and the bottom container to block.pendingCount.
        // Only the bottom container's child is faded back in, in stage 2.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getHeight(), block.bottomHeight, 150));
        animList1.add(ViewAnimUtils.createAnimator(block.bottomContainer, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomContainer.getHeight(), block.pendingCount, 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));

        List animList2 = new ArrayList();
        animList2.add(ViewAnimUtils.createAnimator(block.bottomContainer.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 150));
        queue.offer(new AnimationGroup(animList2, getEndListener(listenerList, 2)));
        return queue;
    }

    private Queue buildAccelerateExpandQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        List animList0 = new ArrayList();
        animList0.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        animList0.add(ViewAnimUtils.createAnimator(block.bottomContainer.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));

        List animList1 = new ArrayList();
        // The sheet takes all the height below the header while the bottom container shrinks to 0.
        // For example, with a container of 1000 and a header of 100, the sheet ends at 900.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getMeasuredHeight(), containerHeight - headerHeight, 150));
        animList1.add(ViewAnimUtils.createAnimator(block.bottomContainer, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomContainer.getHeight(), 0, 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));
        return queue;
    }

    private Queue buildAccelerateSemiExpandQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        List animList0 = new ArrayList();
        animList0.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 100));
        animList0.add(ViewAnimUtils.createAnimator(block.bottomContainer.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 100));
        queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));

        List animList1 = new ArrayList();
        // Integer division: on a screen 1920 pixels high the sheet ends at 640. This queue uses
        // 100 ms stages instead of 150 ms.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getHeight(), ScreenUtils.getScreenHeight() / 3, 100));
        animList1.add(ViewAnimUtils.createAnimator(block.bottomContainer, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomContainer.getHeight(), 0, 100));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));
        return queue;
    }

    /**
     * bottomGrowth is the height the bottom block still gains. It is subtracted from the main block
     * target so both fit the container. For example, with a container of 1000, a bottom block at
     * 80 and a stored height of 200, bottomGrowth is 120 and the main block target is
     * 1000 - 80 - 120 = 800.
     */
    private Queue buildAuctionExpandQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        int bottomGrowth = 0;
        List animList0 = new ArrayList();
        animList0.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, block.fastAnimation ? 100 : 150));
        queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));

        List animList1 = new ArrayList();
        // The bottom block only grows when it is shorter than block.pendingCount and there is no
        // extra block; otherwise bottomGrowth stays 0 and stage 1 may hold only the sheet
        // animator.
        if (block.bottomContainer.getHeight() < block.pendingCount && !block.hasExtraBlock) {
            bottomGrowth = block.pendingCount - block.bottomContainer.getHeight();
            animList1.add(ViewAnimUtils.createAnimator(block.bottomContainer, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomContainer.getHeight(), block.pendingCount, block.fastAnimation ? 100 : 150));
        }
        // With an extra block, the bottom container's height is not subtracted, so the sheet
        // targets the whole container, for example 1000, while the extra block shrinks to 0.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getMeasuredHeight(), containerHeight - (block.hasExtraBlock ? 0 : block.bottomContainer.getHeight()) - bottomGrowth, block.fastAnimation ? 100 : 150));
        if (block.hasExtraBlock)
            animList1.add(ViewAnimUtils.createAnimator(block.extraBlock, ViewAnimUtils.AnimProperty.HEIGHT, block.extraBlock.getHeight(), 0, block.fastAnimation ? 100 : 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));

        return queue;
    }

    private Queue buildCollapseBottomBlockQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        List animList0 = new ArrayList();
        animList0.add(ViewAnimUtils.createAnimator(block.bottomContainer.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));

        List animList1 = new ArrayList();
        // The current bottom height is saved as an Integer tag before anything shrinks;
        // buildExpandBottomBlockQueue reads it back through getStoredHeight. Building this queue
        // again overwrites the tag.
        block.bottomContainer.setTag(block.bottomContainer.getHeight());
        // The sheet gains exactly what the bottom container loses, so their sum stays the same: a
        // sheet of 600 over a bottom of 200 becomes 800 over 0.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getHeight(), block.bottomSheetLayout.getHeight() + block.bottomContainer.getHeight(), 150));
        animList1.add(ViewAnimUtils.createAnimator(block.bottomContainer, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomContainer.getHeight(), 0, 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));
        return queue;
    }

    private Queue buildExpandBottomBlockQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        List animList0 = new ArrayList();
        animList0.add(ViewAnimUtils.createAnimator(block.bottomContainer.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));

        List animList1 = new ArrayList();
        // 0 when no tag was stored or it cannot be parsed; then the sheet keeps its height and the
        // bottom container goes from 0 to 0.
        int storedHeight = getStoredHeight(block.bottomContainer);
        // This reverses the collapse: with a stored 200, a sheet of 800 returns to 600 while the
        // bottom container grows from 0 to 200.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getHeight(), block.bottomSheetLayout.getHeight() - storedHeight, 150));
        animList1.add(ViewAnimUtils.createAnimator(block.bottomContainer, ViewAnimUtils.AnimProperty.HEIGHT, 0, storedHeight, 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));

        List animList2 = new ArrayList();
        // The bottom container's child is faded back in only after the height has been restored.
        animList2.add(ViewAnimUtils.createAnimator(block.bottomContainer.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 150));
        queue.offer(new AnimationGroup(animList2, getEndListener(listenerList, 2)));
        return queue;
    }

    /**
     * Cancelling an expand plays the same steps as ACCELERATE_EXPAND.
     */
    private Queue buildCancelExpandQueue(final AnimatedBlockView block, final List listenerList) {
        return buildAccelerateExpandQueue(block, listenerList);
    }

    /**
     * Provides a height of the status/ info view
     * When the driver photo is hidden, its size and margins are subtracted
     *
     * @param block business view
     * @return the height which it should be equals
     */
    private int getItemAnimationHeight(@NonNull AnimatedBlockView block) {
        // Each dimension is cast to int on its own, so fractions are dropped. For example, an item
        // of 300 with a 64 photo and 8 margins gives 300 - 64 - 8 - 8 = 220.
        if (block.hideDriverPhoto) {
            Resources res = TaxophoneApplication.getApplication().getResources();
            return block.orderContentView.getItemHeightForAnimation() - (int) res.getDimension(R.dimen.driver_photo_size)
                    - (int) res.getDimension(R.dimen.small_margin)
                    - (int) res.getDimension(R.dimen.small_margin);
        }
        return block.orderContentView.getItemHeightForAnimation();
    }

    private Queue buildChatExpandQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        List animList0 = new ArrayList();
        animList0.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        animList0.add(ViewAnimUtils.createAnimator(block.bottomContainer.getChildAt(0), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));

        List animList1 = new ArrayList();
        // The two heights trade places: the sheet collapses to 0 while the bottom container takes
        // the whole container height.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getMeasuredHeight(), 0, 150));
        animList1.add(ViewAnimUtils.createAnimator(block.bottomContainer, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomContainer.getHeight(), containerHeight, 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));
        return queue;
    }

    /**
     * Returned queue represents the flow of the animations
     *
     * @param block             contains all views to be animated
     * @param animationType     represents animation type
     * @param endAnimListeners  listener which will be consumed after each animation in a certain animation type
     * @return                  queue of the animations
     */
    @SuppressWarnings("unchecked")
    public Queue buildQueue(final AnimatedBlockView block, final Animation animationType, final PropertyAnimation.EndListener... endAnimListeners) {
        // Without listener arguments the list is empty. The list cannot be modified, so the
        // builders can only read it.
        List listenerList = Collections.unmodifiableList(Arrays.asList(endAnimListeners));
        Queue queue = new LinkedList();
        // Every Animation constant has a case. A null animationType throws NullPointerException at
        // this switch.
        switch (animationType) {
            case EXPAND:
                queue = buildExpandQueue(block, listenerList);
                break;
            case STATUS:
                queue = buildStatusQueue(block, listenerList);
                break;
            case SELECT:
                queue = buildSelectQueue(block, listenerList);
                break;
            case COLLAPSE:
                queue = buildCollapseQueue(block, listenerList);
                break;
            case ACCELERATE_EXPAND:
                queue = buildAccelerateExpandQueue(block, listenerList);
                break;
            case ACCELERATE_SEMI_EXPAND:
                queue = buildAccelerateSemiExpandQueue(block, listenerList);
                break;
            case CANCEL_EXPAND:
                queue = buildCancelExpandQueue(block, listenerList);
                break;
            case ACCELERATE_COLLAPSE:
                queue = buildAccelerateCollapseQueue(block, listenerList);
                break;
            case CHAT_EXPAND:
                queue = buildChatExpandQueue(block, listenerList);
                break;
            case EXPAND_BOTTOM_BLOCK:
                queue = buildExpandBottomBlockQueue(block, listenerList);
                break;
            case COLLAPSE_BOTTOM_BLOCK:
                queue = buildCollapseBottomBlockQueue(block, listenerList);
                break;
            case AUCTION_EXPAND:
                queue = buildAuctionExpandQueue(block, listenerList);
                break;
        }

        return queue;
    }

    public Queue buildFadeQueue(final AnimatedBlockView block, final boolean expand, final PropertyAnimation.EndListener endListener) {
        Queue queue = new LinkedList();
        List animList0 = new ArrayList();
        PropertyAnimation animator = null;
        if (expand) {
            // The animator stays null when the placeholder already has the target alpha. The group
            // then holds one null entry and still carries endListener.
            if (block.placeholderView.getAlpha() < 1)
                animator = ViewAnimUtils.createAnimator(block.placeholderView, ViewAnimUtils.AnimProperty.ALPHA, 0, 1, 400);
        } else if (block.placeholderView.getAlpha() > 0)
            animator = ViewAnimUtils.createAnimator(block.placeholderView, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 400);
        // endListener is passed as is, not through getEndListener, because this queue has only one
        // group.
        animList0.add(animator);
        queue.offer(new AnimationGroup(animList0, endListener));
        return queue;
    }

    public Queue buildCollapseQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        // The overlay stage exists only when there is an overlay view, but the height stage always
        // takes listener 1, whether or not stage 0 was queued.
        if (block.overlayView != null) {
            List animList0 = new ArrayList();
            animList0.add(ViewAnimUtils.createAnimator(block.overlayView, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
            queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));
        }
        List animList1 = new ArrayList();
        // The target is the info text height, plus the normal_margin dimension when
        // block.addNormalMargin is set.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getMeasuredHeight(),
                block.orderContentView.getInfoTextHeight() + (block.addNormalMargin ? (int) resources.getDimension(R.dimen.normal_margin) : 0), 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));
        return queue;
    }

    public Queue buildExpandQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        if (block.overlayView != null) {
            List animList0 = new ArrayList();
            animList0.add(ViewAnimUtils.createAnimator(block.overlayView, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
            queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));
        }
        List animList1 = new ArrayList();
        // The sheet takes the room left between the header and the bottom container: 1000 - 100 -
        // 200 = 700.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getMeasuredHeight(), containerHeight - headerHeight - block.bottomContainer.getMeasuredHeight(), 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));
        return queue;
    }

    /**
     * A queue with no animations, for a side of a sequence that has nothing to play.
     */
    public Queue createEmptyQueue() {
        return new LinkedList();
    }

    /** The root of a special transport panel, whose containers the panel queues animate. */
    private View panelRoot;

    @Override
    public void attachTo(View root) {
        // super.attachTo runs before the root is cached, and the panel builders find nothing until
        // this method has been called.
        super.attachTo(root);
        panelRoot = root;
    }

    private View findPanelView(int id) {
        // Returns null when no root has been attached, or when the root has no view with that id.
        return panelRoot == null ? null : panelRoot.findViewById(id);
    }

    /**
     * Fades the panel's dim background in (expand) or out; the end listener runs after the fade.
     */
    public Queue buildCloseAnimation(final boolean expand, final PropertyAnimation.EndListener endListener) {
        Queue queue = new LinkedList();
        View background = findPanelView(R.id.transparent_black_background);
        List animList0 = new ArrayList();
        // When the background view is not found, the group holds a null entry but still carries
        // endListener. The fade uses fixed endpoints, 0 to 1 or 1 to 0, not the current alpha.
        animList0.add(background == null ? null
                : ViewAnimUtils.createAnimator(background, ViewAnimUtils.AnimProperty.ALPHA, expand ? 0 : 1, expand ? 1 : 0, 150));
        queue.offer(new AnimationGroup(animList0, endListener));
        return queue;
    }

    /**
     * Moves the panel's middle part to a display mode: its content fades out (then before runs),
     * and the middle takes the height of the mode (none for NONE, its content for STATE, all the
     * room above the bottom part for ATTRS); the end listener runs after that.
     */
    public Queue buildStateLink(final BundlesStatusActivity.DisplayMode mode, final Runnable before,
                                final PropertyAnimation.EndListener endListener) {
        Queue queue = new LinkedList();
        View middle = findPanelView(R.id.middle_container);
        View bottom = findPanelView(R.id.bottom_container);
        // The content is the middle container's first child, and it is only looked up when the
        // middle is a ViewGroup.
        View content = middle instanceof ViewGroup ? ((ViewGroup) middle).getChildAt(0) : null;
        List animList0 = new ArrayList();
        // The fade is left as a null entry when the content is missing or already fully
        // transparent.
        animList0.add(content == null || content.getAlpha() <= 0 ? null
                : ViewAnimUtils.createAnimator(content, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        // The Runnable is adapted to EndListener through a method reference, because onEnd and run
        // take no arguments and return nothing.
        queue.offer(new AnimationGroup(animList0, before == null ? null : before::run));
        List animList1 = new ArrayList();
        if (middle != null) {
            // The room is clamped at 0: 1000 - 100 - 300 = 600, while a bottom taller than the
            // space left gives 0 instead of a negative height.
            int room = Math.max(0, containerHeight - headerHeight - (bottom == null ? 0 : bottom.getHeight()));
            int target = 0;
            if (mode == BundlesStatusActivity.DisplayMode.ATTRS) {
                target = room;
            } else if (mode == BundlesStatusActivity.DisplayMode.STATE) {
                // STATE uses the content's measured height but never more than the room. NONE, and
                // any other mode, keeps the target at 0.
                target = Math.min(room, ViewAnimUtils.measureHeight(content));
            }
            animList1.add(ViewAnimUtils.createAnimator(middle, ViewAnimUtils.AnimProperty.HEIGHT, middle.getHeight(), target, 150));
        }
        // When the middle container is missing, this group holds no animators but is still queued
        // with endListener.
        queue.offer(new AnimationGroup(animList1, endListener));
        return queue;
    }

    public int getStoredHeight(final View view) {
        Object tag = view.getTag();
        if (tag != null) {
            try {
                // The tag is parsed through toString, so the Integer stored by
                // buildCollapseBottomBlockQueue, for example 200, reads back as 200.
                return Integer.parseInt(tag.toString());
            } catch (NumberFormatException e) {
                // A tag that is not a number is logged and treated as 0, the same as having no
                // tag.
                Logger2.getInstance().logException(e);
                return 0;
            }
        }
        return 0;
    }

    public Queue buildSelectQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        List animList0 = new ArrayList();
        animList0.add(ViewAnimUtils.createAnimator(block.orderContentView.getTextInfoView(), ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));

        List animList1 = new ArrayList();
        // The info text shrinks to nothing while the sheet goes to the selection height when
        // block.crewSelected is set, and to the info text height otherwise.
        animList1.add(ViewAnimUtils.createAnimator(block.orderContentView.getTextInfoView(), ViewAnimUtils.AnimProperty.HEIGHT, block.orderContentView.getTextInfoView().getHeight(), 0, 150));
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getMeasuredHeight(),
                block.crewSelected ? block.orderContentView.getItemHeightForSelection() : block.orderContentView.getInfoTextHeight(), 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));
        return queue;
    }

    public Queue buildStatusQueue(final AnimatedBlockView block, final List listenerList) {
        Queue queue = new LinkedList();
        List animList0 = new ArrayList();
        // Unlike buildExpandQueue and buildCollapseQueue, this queue always includes the overlay
        // fade as stage 0.
        animList0.add(ViewAnimUtils.createAnimator(block.overlayView, ViewAnimUtils.AnimProperty.ALPHA, 1, 0, 150));
        queue.offer(new AnimationGroup(animList0, getEndListener(listenerList, 0)));

        List animList1 = new ArrayList();
        // The target height comes from getItemAnimationHeight, which takes away the photo and its
        // margins when the photo is hidden.
        animList1.add(ViewAnimUtils.createAnimator(block.bottomSheetLayout, ViewAnimUtils.AnimProperty.HEIGHT, block.bottomSheetLayout.getHeight(),
                getItemAnimationHeight(block), 150));
        queue.offer(new AnimationGroup(animList1, getEndListener(listenerList, 1)));
        return queue;
    }
}
