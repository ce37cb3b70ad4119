/*
 * Keeps one shared manager that tracks the registered book page views, the active view and the
 * current click strategy. It forwards view events (region clicks, lesson changes, playback
 * completion, animation end) to that strategy. Switching strategy re-runs refreshRegions and
 * onEnter on every registered view. destroy resets the views and drops the instance, so the next
 * getInstance starts again with the default strategy.
 */
package com.pelbelor.fep.aphone.ui.book;

import android.view.View;

import java.util.HashSet;

public class BookImageClickManager {
    public static BookImageClickManager instance;

    public BookImageClickView activeView;
    public HashSet<BookImageClickView> views = new HashSet<BookImageClickView>();
    /**
     * A new manager, including one made after destroy, starts with the default strategy.
     */
    public ClickState strategy = DefaultBookClickStrategy.getInstance();

    private BookImageClickManager() {
    }

    public static BookImageClickManager getInstance() {
        if (instance == null) {
            instance = new BookImageClickManager();
        }
        return instance;
    }

    public void register(BookImageClickView view) {
        views.add(view);
        // A new view is styled at once by whatever strategy is current.
        strategy.refreshRegions(view);

    }

    public void unregister(BookImageClickView view) {
        views.remove(view);
    }

    public void destroy() {
        for (BookImageClickView view : views) {
            view.reset();
        }
        views.clear();
        instance = null;
    }

    public void setStrategy(ClickState strategy) {
        ClickState old = this.strategy;
        this.strategy = strategy;
        for (BookImageClickView view : views) {
            this.strategy.refreshRegions(view);
            // The new strategy receives the previous one and whether this view is the active one.
            this.strategy.onEnter(view, old, view.equals(activeView));
        }
    }

    public void setActiveView(BookImageClickView view) {
        if (activeView != null) {
            // The previously active view is reset before it is replaced; passing the same view
            // again resets it too.
            activeView.reset();
        }
        activeView = view;
    }

    public void onRegionClick(BookImageClickView view, View region) {
        strategy.onRegionClick(view, region);
    }

    public void dispatchLesson(int lession) {
        strategy.onPageSelected(lession);
    }

    public void resetView(BookImageClickView view) {
        // Called when a view's audio finishes playing.
        strategy.moveNext(view);
    }

    public ClickState getStrategy() {
        return strategy;
    }

    public void attachView(BookImageClickView view) {
        // Called by a view when its highlight animation ends.
        strategy.showCurrent(view);
    }
}
