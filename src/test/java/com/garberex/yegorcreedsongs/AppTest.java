/*
 * Runs the screens under Robolectric on the JVM. Each test builds an activity through setup(),
 * which takes it through create, start and resume with a visible layout, and then checks views,
 * started intents or layout sizes. Started activities are not launched: ShadowActivity records
 * their intents, and the tests read them back with getNextStartedActivity. The analytics test
 * changes application-wide state and restores it in finally.
 */
package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The start, the About and settings screens, the application and AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launcherListsTheNineScreensAndOpensTheTappedOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        // The launcher list holds one entry per audio screen: nine.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio557387_activity_title), list.getAdapter().getItem(0));

        // Position and id 8 pick the last of the nine entries.
        list.performItemClick(null, 8, 8);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("com.garberex.yegorcreedsongs.Audio557397", started.getComponent().getClassName());
    }

    @Test
    public void optionsMenuOpensAboutAndSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(home);
        // clickMenuItem is true when the item was handled; each click records one started intent,
        // read back in order.
        assertTrue(shadow.clickMenuItem(R.id.about));
        assertEquals(AndromoAboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadow.clickMenuItem(R.id.settings));
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // The recorded intent is used to build the settings screen, which must have put the
        // preferences fragment into its container.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof AndromoPreferencesFragment);
    }

    @Test
    public void aboutShowsItsTextsAndUpClosesIt() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Yegor Creed Songs", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Developed by Example Studio", ((TextView) about.findViewById(R.id.app_developer)).getText().toString());
        assertEquals("Build 5.1.2/476", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2019", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        // The About screen shows an Up arrow in its action bar.
        assertTrue((about.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up, sent as the home item, finishes the screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void applicationStartsAndTheAnalyticsOptOutHidesTheNotice() {
        assertNotNull(AndromoApplication.getAppContext());
        try {
            // The opt-out is global; finally restores it so later tests see analytics on.
            AndromoApplication.setAnalyticsOptOut(true);
            assertFalse(AnalyticsUtils.isAnalyticsEnabled());
            AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
            // With analytics off, the About screen hides its notice.
            assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        } finally {
            AndromoApplication.setAnalyticsOptOut(false);
        }
        assertTrue(AnalyticsUtils.isAnalyticsEnabled());
    }

    @Test
    public void aspectRatioImageViewKeepsTheIconSquareAndEveryLineShowsOnTheFirstPass() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        View root = about.findViewById(R.id.about_root);
        View image = about.findViewById(R.id.about_image);
        // The square icon fits the image's fixed height, and keeps its width to match.
        assertEquals(image.getHeight(), image.getWidth());
        // Narrower than the root, so the icon is not stretched to full width.
        assertTrue(image.getWidth() < root.getWidth());
        for (int id : new int[] {R.id.copyright, R.id.analytics_notice}) {
            TextView line = about.findViewById(id);
            // Each line is at least one text line tall and, shifted by its parent's top, ends
            // inside the root, so none is cut off on the first layout.
            assertTrue(line.getHeight() >= line.getLineHeight());
            assertTrue(line.getBottom() + ((View) line.getParent()).getTop() <= root.getHeight());
        }
    }

    @Test
    public void aspectRatioImageViewWhoseTargetIsNoAncestorKeepsItsOwnBounds() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        // The target is app_version, which is not an ancestor of the image, with both fit modes
        // and a 0.5 height ratio.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "fitWidth|fitHeight")
                .addAttribute(R.attr.targetView, "@id/app_version").addAttribute(R.attr.heightRatio, "0.5").build();
        AspectRatioImageView image = new AspectRatioImageView(about, attrs);
        image.setImageResource(R.drawable.ic_launcher);
        ((ViewGroup) about.findViewById(R.id.about_root)).addView(image, 0, new ViewGroup.LayoutParams(100, 100));
        // The image is added first under about_root with fixed 100 by 100 layout params, then the
        // whole tree is measured at exactly 480 by 800.
        image.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The image keeps the 100 by 100 of its layout params; the target and the ratio change
        // nothing.
        assertEquals(100, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }
}
