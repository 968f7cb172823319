/*
 * Builds the Weex components that JsNativeManager registers, as real page elements inside a page
 * opened on data/p.js. The fragment element is tested through its properties and the toasts it
 * shows. The multiPicker is tested through helpers: wheels sets pickerData and returns the three
 * wheel views, drag scrolls a wheel by whole rows with touch events, selected reads the current
 * indices through getSelectedItem, and changes lists the selectedChange events fired since a mark.
 */
package com.wellebex.jsnative.extend.component;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.*;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.*;
import com.wellebex.jsnative.*;
import com.wellebex.jsnative.extend.component.multiPicker.MultiPickerComponent;
import com.wellebex.jsnative.extend.component.multiPicker.widget.WheelView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.*;
import java.util.stream.Collectors;

import static com.wellebex.jsnative.JsnPages.*;
import static org.junit.Assert.*;

/** The components JsNativeManager registers, built and set as the Weex host does for a page element. */
@RunWith(RobolectricTestRunner.class)
public class JsNativeComponentsTest {
    private CommonJsNativeFragment page;
    private WXSDKInstance instance;

    @Before
    public void setUp() throws Exception {
        write("data/p.js", "// p");
        page = JsnPages.open(start(), "gmu://jsnative?startPage=p.js", null, null);
        instance = instance(page);
    }

    @Test
    public void fragmentElementNeedsTheQuotationModuleForGlobalquoteAndRefusesOtherNames() throws Exception {
        // The class is looked up under its registered name "fragment", the way the Weex host
        // resolves an element's tag.
        WXComponent element = element(instance, WXSDKEngine.getComponentClass("fragment"), "f1");
        // The count is taken first, to show that no fragment is added later.
        int fragments = page.getActivity().getSupportFragmentManager().getFragments().size();
        // globalquote needs the quotation module, which is not built in here, so only a toast is
        // shown.
        element.updateProperties(Collections.singletonMap("fragmentname", "globalquote"));
        assertEquals("请编译配置中加载行情组件！", ShadowToast.getTextOfLatestToast());
        element.updateProperties(Collections.singletonMap("fragmentname", "news"));
        element.updateProperties(Collections.singletonMap("show", true)); // nothing loaded to show
        idle();
        // Only the globalquote toast was shown: "news" is refused without a toast, and show does
        // nothing.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(fragments, page.getActivity().getSupportFragmentManager().getFragments().size());
    }

    private static WheelView[] wheels(MultiPickerComponent picker, String json) {
        picker.updateProperties(Collections.singletonMap("pickerData", json));
        ViewGroup content = (ViewGroup) picker.getHostView();
        int n = content.getChildCount();
        // Three children are expected whatever the columns value, so wheel 0 is the first column.
        assertEquals(3, n); // the wheels of an earlier pickerData are gone
        return new WheelView[]{(WheelView) content.getChildAt(n - 3), (WheelView) content.getChildAt(n - 2),
                (WheelView) content.getChildAt(n - 1)};
    }

    private static String selected(MultiPickerComponent picker) {
        Answers answers = new Answers();
        picker.getSelectedItem(answers);
        // Quotes are stripped, so indices sent as numbers or as strings both read as "[0,1]".
        return answers.last().replace("\"", "");
    }

    /** The user drags the wheel up by rows items (down when negative). */
    private static void drag(WheelView wheel, int rows) {
        // One row is taken to be twice the wheeltextsize dimension.
        int itemHeight = (int) wheel.getResources().getDimension(com.wellebex.jsnative.R.dimen.wheeltextsize) * 2;
        long t = SystemClock.uptimeMillis();
        float y = 1000;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            wheel.onTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
            // DOWN is at y=1000. MOVE and UP land rows rows higher, plus one extra pixel in the
            // drag's direction. For example, rows=2 with a 40 px row puts them at 1000-80-1=919; a
            // negative rows moves the other way.
            y = 1000 - rows * itemHeight - Math.signum(rows);
        }
    }

    /** The selectedChange events since the mark, as "column:index". */
    private List<String> changes(int mark) {
        // Each entry is the event type, then column:index, for example "selectedChange three:2".
        return instance.getFiredEvents().subList(mark, instance.getFiredEvents().size()).stream()
                .map(e -> e.type + " " + e.params.get("column") + ":" + e.params.get("index")).collect(Collectors.toList());
    }

    @Test
    public void pickerWheelsComeFromPickerDataOuterMovesResetTheInnerOnesSilentlyAndSetSelectedIndexWaits() throws Exception {
        MultiPickerComponent picker = (MultiPickerComponent) element(instance, WXSDKEngine.getComponentClass("multiPicker"), "mp");
        // A one-column picker: dragging one row selects B, index 1.
        drag(wheels(picker, "{\"columns\":\"1\",\"data\":[{\"key\":\"A\"},{\"key\":\"B\"}]}")[0], 1);
        assertEquals("[1]", selected(picker));

        WheelView[] three = wheels(picker, "{\"columns\":\"3\",\"data\":[{\"key\":\"浙江\",\"values\":["
                + "{\"key\":\"杭州\",\"values\":[\"西湖\",\"滨江\",\"余杭\"]},{\"key\":\"宁波\",\"values\":[\"海曙\",\"江北\"]}]},"
                + "{\"key\":\"江苏\",\"values\":[{\"key\":\"南京\",\"values\":[\"玄武\"]}]}]}");
        // New data starts every column at 0.
        assertEquals("[0,0,0]", selected(picker));
        int mark = instance.getFiredEvents().size();
        // Trace: the third wheel moves to 余杭 (2). The second wheel moves to 宁波 (1), which resets
        // the third wheel to 0. A 5-row drag then stops at the last item (1), giving [0,1,1].
        drag(three[2], 2);
        drag(three[1], 1);   // 宁波: the third wheel goes back to 0 and holds 2 items
        drag(three[2], 5);
        assertEquals("[0,1,1]", selected(picker));
        // The drags of 3 on single-item wheels cannot move them, so they stay 0 and fire nothing.
        drag(three[0], 1);   // 江苏: both inner wheels reset, each to a single item
        drag(three[1], 3);
        drag(three[2], 3);
        assertEquals("[1,0,0]", selected(picker));
        // The inner wheels' resets fire no event, so only the user's drags that changed a wheel
        // are listed.
        assertEquals(Arrays.asList("selectedChange three:2", "selectedChange two:1", "selectedChange three:1",
                "selectedChange one:1"), changes(mark));

        // A number and a string are both accepted.
        picker.setSelectedIndex(JSON.parseArray("[1,\"1\"]"));
        // The current wheels do not change yet.
        assertEquals("[1,0,0]", selected(picker));
        WheelView[] two = wheels(picker, "{\"columns\":\"2\",\"data\":[{\"key\":\"A\",\"values\":[\"a1\",\"a2\",\"a3\"]},"
                + "{\"key\":\"B\",\"values\":[\"b1\",\"b2\"]}]}");
        // The saved index [1,1] is applied when the next pickerData arrives, selecting B and b2.
        assertEquals("[1,1]", selected(picker));
        mark = instance.getFiredEvents().size();
        // A negative drag moves back to A, which resets the second wheel to 0.
        drag(two[0], -1);    // A: the second wheel resets to 0 and holds 3 items
        // A 5-row drag stops at a2's neighbour a3, index 2.
        drag(two[1], 5);
        assertEquals("[0,2]", selected(picker));
        assertEquals(Arrays.asList("selectedChange one:0", "selectedChange two:2"), changes(mark));
    }
}
