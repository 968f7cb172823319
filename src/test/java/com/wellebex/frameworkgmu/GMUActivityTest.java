/*
 * Opens GMUActivity from gmu files written by PagesTestEnv and checks its tab handling. Tabs come
 * from a menu_tab page or from main's menus, and switching tabs changes the current page and
 * header title. onLoginSuccess reloads only the shown page's WebView, and a page marked
 * cache=false comes back into the main content area when its tab is chosen again. The last test
 * checks how getMainMenus derives menus from the homepage action.
 */
package com.wellebex.frameworkgmu;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PagesTestEnv;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GMUActivityTest {
    /**
     * menu_tab config with two pages. "homepage" has one tab, H. "tabs" has tabs A and B, with
     * page ids a and b, whose start pages differ only in the fragment.
     */
    private static final String TABS = "{\"pages\":[{\"pageid\":\"homepage\",\"config\":{\"tab\":[{\"title\":\"H\","
            + "\"action\":\"gmu://web\"}]}},{\"pageid\":\"tabs\",\"config\":{\"tab\":["
            + "{\"title\":\"A\",\"pageid\":\"a\",\"action\":\"gmu://web?startPage=www/index.html#a\"},"
            + "{\"title\":\"B\",\"pageid\":\"b\",\"action\":\"gmu://web?startPage=www/index.html#b\"}]}}]}";

    @Before
    public void setUp() throws Exception {
        // Reset before and after each test, so gmu files and manager state written by one test do
        // not reach the next.
        PagesTestEnv.reset();
    }

    @After
    public void tearDown() throws Exception {
        PagesTestEnv.reset();
    }

    /**
     * Writes main.gmu with only a homepage action and then resets, so the managers read the new
     * file.
     */
    private static void useHomepage(String action) throws Exception {
        PagesTestEnv.writeGmu("main", "{\"config\":{\"homepage\":{\"action\":\"" + action + "\"}}}");
        PagesTestEnv.reset();
    }

    /**
     * Depth-first search through the view tree that returns the first WebView found, or null.
     */
    private static WebView webViewOf(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void menuTabMenusShowAsTabsThatOpenTheirPagesAndMessagesReachTheCurrentPage() throws Exception {
        PagesTestEnv.writeGmu("menu_tab", TABS);
        // The "#tabs" fragment picks the "tabs" page, which gives two tabs, A and B.
        useHomepage("gmu://menu_tab#tabs");

        GMUActivity main = PagesTestEnv.openMain();
        ViewGroup tabs = PagesTestEnv.tabs(main);
        assertEquals(2, tabs.getChildCount());
        assertEquals("B", ((TextView) tabs.getChildAt(1)).getText().toString());
        // The first tab's page is current right after opening.
        Fragment a = main.getCurrentPage();
        assertEquals("a", ((IHybridPage) a).getPageId());

        tabs.getChildAt(1).performClick();
        // Tab switching is posted to the main looper; idling runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment b = main.getCurrentPage();
        assertEquals("b", ((IHybridPage) b).getPageId());
        assertSame(b, HybridCore.getInstance().getPageManager().getCurrentPage());
        // Page a is hidden, not removed, so its view is still there for the reload count below.
        assertTrue(a.isHidden());
        // Child 1 of the header holds the title, which follows the chosen tab.
        assertEquals("B", ((TextView) main.getHeader().getChildAt(1)).getText().toString()); // the title

        main.onMessage("onLoginSuccess", null);
        // Only the shown page b is reloaded, once; the hidden page a has 0 reloads.
        assertEquals(1, shadowOf(webViewOf(b.getView())).getReloadInvocations());
        assertEquals(0, shadowOf(webViewOf(a.getView())).getReloadInvocations());
    }

    @Test
    public void anUncachedTabPageShowsAgainWhenItsTabIsChosenAgain() throws Exception {
        // The "news" start page carries its own query and fragment. The "quote" page is marked
        // cache=false.
        PagesTestEnv.writeGmu("main", "{\"config\":{\"menus\":["
                + "{\"title\":\"N\",\"pageid\":\"news\",\"action\":\"gmu://web?startPage=www/index.html?tab=news#news\"},"
                + "{\"title\":\"Q\",\"pageid\":\"quote\",\"action\":\"gmu://web?startPage=www/quote.html&cache=false#quote\"}]}}");
        PagesTestEnv.reset();
        GMUActivity main = PagesTestEnv.openMain();
        // Clicks go quote, news, quote, so the uncached quote page has to be shown a second time.
        for (int tab : new int[]{1, 0, 1}) {
            PagesTestEnv.tabs(main).getChildAt(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("quote", ((IHybridPage) main.getCurrentPage()).getPageId());
        // Its view is attached directly to the main content container again.
        assertSame(main.findViewById(R.id.gmu_main_content), main.getCurrentPage().getView().getParent());
    }

    @Test
    public void mainMenusComeFromMenusHomepageOrMenuTab() throws Exception {
        // A homepage action that is not menu_tab gives a single menu holding that same action.
        useHomepage("gmu://web?startPage=www/index.html");
        JSONArray single = GmuManager.getInstance().getMainMenus();
        assertEquals(1, single.length());
        assertEquals("gmu://web?startPage=www/index.html", single.getJSONObject(0).getString("action"));

        // menu_tab without a page id takes its "homepage" page; without menu_tab.gmu there are none
        useHomepage("gmu://menu_tab");
        assertNull(GmuManager.getInstance().getMainMenus());
        // With menu_tab.gmu written, the next call returns its "homepage" page's single tab, H.
        PagesTestEnv.writeGmu("menu_tab", TABS);
        assertEquals("H", GmuManager.getInstance().getMainMenus().getJSONObject(0).getString("title"));
    }
}
