/*
 * Opens factsheets from the Kenya pack loaded in setUp and checks how FactsheetActivity lays them
 * out. The checks cover the action bar titles, the country label, the background field, and the
 * themed section views with their copy items, thumbnails and image counts. Other tests check the
 * image pager dialog, SMS sharing, the cursor of the copy fields and the not-found path. open
 * looks a factsheet up by title and returns the controller, so a test can drive the activity's
 * lifecycle. copyItems and captionOfCurrentPage read back nested views as strings.
 */
package org.quaravia.pfff.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaravia.pfff.R;
import org.quaravia.pfff.TestSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading a factsheet of the stand-in's Kenya pack.
 */
@RunWith(RobolectricTestRunner.class)
public class FactsheetActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.startApiServer();
        // Every test reads factsheets of this pack, so it is loaded before each one.
        TestSupport.loadPack(app, "KE", "Kenya");
    }

    @After
    public void tearDown() {
        TestSupport.resetApp();
    }

    @Test
    public void readAFactsheetWithAFancyLayout() {
        FactsheetActivity activity = open("Maize lethal necrosis").get();

        assertEquals("Maize", activity.getSupportActionBar().getTitle());
        assertEquals("Maize lethal necrosis", activity.getSupportActionBar().getSubtitle());
        TextView country = activity.findViewById(R.id.factsheetCountry);
        // The pack was loaded as "Kenya" and is shown in capitals.
        assertEquals("KENYA", country.getText().toString());
        assertEquals(Color.WHITE, country.getCurrentTextColor());
        assertEquals("Maize lethal necrosis", text(activity, R.id.title));
        assertEquals("Maize chlorotic mottle virus, Sugarcane mosaic virus", text(activity, R.id.scientificName));
        // Section 1 goes to the background field; 2 and 3 follow, in order, with heading, theme and copy items.
        assertEquals("A virus disease spread by thrips and aphids.", text(activity, R.id.backgroundCopy).trim());
        ViewGroup sections = activity.findViewById(R.id.section_container);
        // Only two children, because the first section's text went to the background field.
        assertEquals(2, sections.getChildCount());
        View symptoms = sections.getChildAt(0);
        assertEquals("Symptoms", ((TextView) symptoms.findViewById(R.id.sectionTitle)).getText().toString());
        assertEquals(Color.parseColor("#2E7D32"), ((TextView) symptoms.findViewById(R.id.sectionTitle)).getCurrentTextColor());
        assertEquals("[Yellow streaks on leaves, Dead heart]", copyItems(symptoms));
        // The copy items use a different colour from the heading of the same section.
        assertEquals(Color.parseColor("#1B5E20"),
                ((TextView) ((ViewGroup) symptoms.findViewById(R.id.sectionCopyContainer)).getChildAt(0)).getCurrentTextColor());
        assertEquals(2, ((ViewGroup) symptoms.findViewById(R.id.sectionImages)).getChildCount());
        // Both thumbnails are counted as "2 of 2".
        assertEquals("2 of 2", text(symptoms, R.id.sectionImagesCount));
        View management = sections.getChildAt(1);
        assertEquals("Management", ((TextView) management.findViewById(R.id.sectionTitle)).getText().toString());
        assertEquals("[Remove and burn infected plants, Rotate maize with beans]", copyItems(management));
        // Each section keeps its own theme's background.
        assertEquals(Color.parseColor("#E8F5E9"), ((GradientDrawable) symptoms.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#E3F2FD"), ((GradientDrawable) management.getBackground()).getColor().getDefaultColor());
        assertEquals("Authors: J Wanjiru (Kenya Agricultural Research Institute), P Otieno", text(activity, R.id.authoredBy));
    }

    @Test
    @Config(qualifiers = "w200dp")
    public void theImageCountShowsWhenTheThumbnailsOverflow() throws Exception {
        FactsheetActivity activity = open("Maize lethal necrosis").get();
        TestSupport.waitFor(() -> true);
        ViewGroup sections = activity.findViewById(R.id.section_container);

        assertEquals(View.VISIBLE, sections.getChildAt(0).findViewById(R.id.sectionImagesCount).getVisibility());
        assertEquals(View.GONE, sections.getChildAt(1).findViewById(R.id.sectionImagesCount).getVisibility());
    }

    @Test
    public void aThumbnailOpensTheImagePagerAtThatImage() throws Exception {
        FactsheetActivity activity = open("Maize lethal necrosis").get();
        ViewGroup thumbnails = ((ViewGroup) activity.findViewById(R.id.section_container)).getChildAt(0)
                .findViewById(R.id.sectionImages);

        // Clicks the second thumbnail, index 1, of the first section.
        thumbnails.getChildAt(1).findViewById(R.id._cabi_thumbnail_image).performClick();
        TestSupport.waitFor(() -> true);

        android.app.Dialog pager = ShadowDialog.getLatestDialog();
        assertTrue(pager.isShowing());
        ViewPager viewPager = pager.findViewById(R.id.viewPager);
        // The pager opens at that same index.
        assertEquals(1, viewPager.getCurrentItem());
        // The indicator counts three images, one more than the section's two thumbnails.
        assertEquals("2 of 3", text(pager.findViewById(android.R.id.content), R.id.viewPagerIndicator));
        assertEquals("Yellow streaks on a leaf", captionOfCurrentPage(viewPager));
    }

    @Test
    public void aSectionIsSharedBySmsAndOneWithoutSmsHasNoButton() {
        // Titles are looked up as stored, with the HTML entity.
        FactsheetActivity activity = open("Fall armyworm on maize &amp; sorghum").get();
        ViewGroup sections = activity.findViewById(R.id.section_container);
        // A plain layout: every section in the container, the background field hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.backgroundCopy).getVisibility());
        assertEquals(3, sections.getChildCount());
        // The first section has no SMS button.
        assertEquals(View.GONE, sections.getChildAt(0).findViewById(R.id.sectionShareSMS).getVisibility());
        // An empty section shows a placeholder copy item.
        assertEquals("[No information is available.]", copyItems(sections.getChildAt(2)));

        sections.getChildAt(1).findViewById(R.id.sectionShareSMS).performClick();

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent carries no number, so the user picks the recipient; its body is the
        // section's SMS text.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("FAW: ragged holes, frass in the funnel.", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aResumeShowsTheSectionsOnce() {
        ActivityController<FactsheetActivity> controller = open("Maize lethal necrosis");

        // Pausing and resuming must not add the sections a second time.
        controller.pause().resume();

        assertEquals(2, ((ViewGroup) controller.get().findViewById(R.id.section_container)).getChildCount());
    }

    @Test
    public void aCopyFieldShowsItsCursorOnlyWhileTouched() {
        FactsheetActivity activity = open("Maize lethal necrosis").get();
        EditText copy = (EditText) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.section_container)).getChildAt(0)
                .findViewById(R.id.sectionCopyContainer)).getChildAt(0);
        assertFalse(copy.isCursorVisible());

        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (1,1) counts as a touch and shows the cursor.
        copy.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(copy.isCursorVisible());
        // The copy field first takes focus, so that moving focus to the background field is a real
        // loss of focus, which hides the cursor.
        copy.requestFocus();
        activity.findViewById(R.id.backgroundCopy).requestFocus();
        assertFalse(copy.isCursorVisible());
    }

    @Test
    public void anUnknownFactsheetIsNotFound() {
        // No factsheet of the loaded pack has id 999.
        Intent intent = new Intent(app, FactsheetActivity.class).putExtra("factsheet_id", 999);
        FactsheetActivity activity = Robolectric.buildActivity(FactsheetActivity.class, intent).setup().get();

        assertEquals("Factsheet not found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * setup runs the activity through create, start and resume before the controller is returned.
     */
    private ActivityController<FactsheetActivity> open(String title) {
        Intent intent = new Intent(app, FactsheetActivity.class).putExtra("factsheet_id", TestSupport.factsheetId(title));
        return Robolectric.buildActivity(FactsheetActivity.class, intent).setup();
    }

    /**
     * Joins the texts of the section's copy items, e.g. "[Symptom one, Symptom two]".
     */
    private static String copyItems(View section) {
        ViewGroup copy = section.findViewById(R.id.sectionCopyContainer);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < copy.getChildCount(); i++) {
            items.append(i == 0 ? "" : ", ").append(((TextView) copy.getChildAt(i)).getText());
        }
        return "[" + items + "]";
    }

    /**
     * The pager keeps neighbouring pages as children too; the current page is the child whose left
     * edge equals the pager's scroll offset. If no child matches, the method throws an
     * AssertionError.
     */
    private static String captionOfCurrentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return ((TextView) page.findViewById(R.id.imageCaption)).getText().toString();
            }
        }
        throw new AssertionError("no current page");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
