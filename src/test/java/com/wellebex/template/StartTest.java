/*
 * Drives a whole start through StartExample.start(). It then checks that the splash opened
 * GMUActivity with the "home" web page current, and that init copied the packaged gmu files and
 * web resources into the files folder.
 */
package com.wellebex.template;

import android.app.Activity;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PagesTestEnv;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.webgmu.WebGmuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashInitialisesAndOpensTheMainTemplateWithItsFirstMenu() throws Exception {
        // Clears page state that earlier tests in the same JVM left in statics.
        PagesTestEnv.reset();
        Activity opened = StartExample.start();

        // start() returns null if the splash opened nothing within its wait, and that also fails
        // here.
        assertTrue(opened instanceof GMUActivity);
        Object page = HybridCore.getInstance().getPageManager().getCurrentPage();
        assertTrue(page instanceof WebGmuFragment);
        assertEquals("home", ((IHybridPage) page).getPageId());
        // GmuManager's init copied the packaged gmu files and web resources to the local path.
        File files = opened.getFilesDir();
        assertTrue(new File(files, "gmu/main.gmu").isFile());
        assertTrue(new File(files, "data/index.html").isFile());
    }
}
