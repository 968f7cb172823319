package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The page stack. A page is an activity or a fragment implementing IHybridPage; index 0 is the
 * bottom, the last page is the current one. Activity pages push themselves when created and
 * remove themselves when destroyed; GmuManager pushes the fragments it opens. Preloaded pages are
 * stored apart until they are pushed.
 */
public class PageManager {
    private static final String TAG = "PageManager";

    /**
     * Entries hold each page once across both lists; pageId and cached are overwritten when the
     * page is pushed again.
     */
    private static class PageEntry {
        final Object page;
        String pageId;
        boolean cached;
        boolean hidden;

        PageEntry(Object page, String pageId, boolean cached) {
            this.page = page;
            this.pageId = pageId;
            this.cached = cached;
        }
    }

    private final List<PageEntry> mPages = new ArrayList<PageEntry>();
    private final List<PageEntry> mStoredPages = new ArrayList<PageEntry>();
    /**
     * -1 means no XUI entry recorded yet.
     */
    private int mXuiEntryIndex = -1;

    /**
     * Matches by identity (==), not equals, so two equal but distinct pages stay separate entries.
     */
    private static PageEntry find(List<PageEntry> list, Object page) {
        for (PageEntry entry : list) {
            if (entry.page == page) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Makes the page the current one; a page already in the stack (or stored) moves to the top.
     */
    public void pushPage(Object page, String pageId, boolean cached) {
        if (page == null) {
            return;
        }
        PageEntry entry = find(mPages, page);
        if (entry == null) {
            entry = find(mStoredPages, page);
        }
        // ArrayList.remove(null) does nothing, so these are harmless for a new page; removing from
        // both lists keeps a single entry overall.
        mPages.remove(entry);
        mStoredPages.remove(entry);
        if (entry == null) {
            entry = new PageEntry(page, pageId, cached);
        } else {
            entry.pageId = pageId;
            entry.cached = cached;
        }
        // A re-pushed page is current, so it is no longer under another page.
        entry.hidden = false;
        mPages.add(entry);
    }

    /**
     * Keeps a created (preloaded) page without making it current; pushPage shows it later.
     */
    public void storePage(Object page, String pageId, boolean cached) {
        // A page already stacked or stored keeps its place; storing never moves or duplicates it.
        if (page == null || find(mPages, page) != null || find(mStoredPages, page) != null) {
            return;
        }
        mStoredPages.add(new PageEntry(page, pageId, cached));
    }

    /** Takes the page off the stack. */
    public void popPage(Object page) {
        // remove(null) does nothing, so popping an unknown page is harmless.
        mPages.remove(find(mPages, page));
    }

    /** Forgets the page, stacked or stored. */
    public void removePage(Object page) {
        mPages.remove(find(mPages, page));
        mStoredPages.remove(find(mStoredPages, page));
    }

    /** Marks a page that stays in the stack under a newly opened page as hidden. */
    public void hidePage(Object page) {
        PageEntry entry = find(mPages, page);
        if (entry != null) {
            entry.hidden = true;
        }
    }

    public Object getCurrentPage() {
        return mPages.isEmpty() ? null : mPages.get(mPages.size() - 1).page;
    }

    /**
     * The activity of the current page: the page itself, or the activity hosting the fragment.
     */
    public FragmentActivity getCurrentActivity() {
        Object page = getCurrentPage();
        if (page instanceof FragmentActivity) {
            return (FragmentActivity) page;
        }
        if (page instanceof Fragment) {
            return ((Fragment) page).getActivity();
        }
        return null;
    }

    /** Null when i is out of range. */
    public Object getPageAt(int i) {
        return i >= 0 && i < mPages.size() ? mPages.get(i).page : null;
    }

    public int getPageCount() {
        return mPages.size();
    }

    /**
     * The stacked or stored page with this id and class, or null.
     */
    public Object pageIsCreated(String pageId, Class<?> pageClass) {
        for (List<PageEntry> list : lists()) {
            for (PageEntry entry : list) {
                // Stacked pages are searched before stored ones; a null pageId never matches, and
                // pageClass must not be null.
                if (pageId != null && pageId.equals(entry.pageId) && pageClass.isInstance(entry.page)) {
                    return entry.page;
                }
            }
        }
        return null;
    }

    /**
     * The topmost page of this class, stacked or stored, or null.
     */
    public Object getPageInstance(Class<?> pageClass) {
        for (List<PageEntry> list : lists()) {
            // Walks from the top down, so the newest match wins, and a stacked page wins over a
            // stored one.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (pageClass.isInstance(list.get(i).page)) {
                    return list.get(i).page;
                }
            }
        }
        return null;
    }

    private List<List<PageEntry>> lists() {
        List<List<PageEntry>> lists = new ArrayList<List<PageEntry>>();
        lists.add(mPages);
        lists.add(mStoredPages);
        return lists;
    }

    public boolean isCachedPage(Object page) {
        PageEntry entry = find(mPages, page);
        if (entry == null) {
            entry = find(mStoredPages, page);
        }
        return entry != null && entry.cached;
    }

    /**
     * Drops the stored pages and the cached pages under the current one.
     */
    public void clearCachePages() {
        mStoredPages.clear();
        // Starts at size - 2 so the current page always stays; walking down keeps removals from
        // shifting unvisited indexes. With 0 or 1 pages nothing runs.
        for (int i = mPages.size() - 2; i >= 0; i--) {
            if (mPages.get(i).cached) {
                mPages.remove(i);
            }
        }
    }

    /**
     * Goes back one page. An activity page is finished. A fragment page is removed from its
     * activity and the previous page shown when that one is a fragment of the same activity;
     * otherwise the fragment's activity is finished.
     */
    public void back() {
        if (mPages.isEmpty()) {
            return;
        }
        // The entry is removed first, so an activity's own removal on destroy later finds nothing.
        Object top = mPages.remove(mPages.size() - 1).page;
        if (top instanceof Activity) {
            ((Activity) top).finish();
            return;
        }
        if (!(top instanceof Fragment)) {
            return;
        }
        Fragment fragment = (Fragment) top;
        FragmentActivity activity = fragment.getActivity();
        // The entry is already gone, so a fragment with no activity is simply dropped.
        if (activity == null) {
            return;
        }
        PageEntry previous = mPages.isEmpty() ? null : mPages.get(mPages.size() - 1);
        if (previous != null && previous.page instanceof Fragment
                && ((Fragment) previous.page).getActivity() == activity) {
            Fragment prevFragment = (Fragment) previous.page;
            FragmentManager fm = activity.getSupportFragmentManager();
            // The previous page was hidden or detached when this one opened; undo either.
            fm.beginTransaction().remove(fragment).show(prevFragment).attach(prevFragment)
                    .commitAllowingStateLoss();
            previous.hidden = false;
        } else {
            // No fragment of the same activity lies below, so the whole activity closes; its own
            // entry, if any, goes when it removes itself on destroy.
            activity.finish();
        }
    }

    /**
     * Records that a new XUI (an H5 app on its own virtual domain) starts at the page index
     * offset from the current stack size.
     */
    public void entryNewXUI(int offset) {
        // With 3 pages, offset 0 gives index 3 (the next pushed page) and offset -1 gives 2 (the
        // current page).
        mXuiEntryIndex = mPages.size() + offset;
        LogUtils.d(TAG, "new XUI entry at page " + mXuiEntryIndex);
    }
}
