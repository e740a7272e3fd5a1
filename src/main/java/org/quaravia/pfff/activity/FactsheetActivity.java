/*
 * Shows one factsheet chosen by an id in the launching intent: its country, title, scientific
 * names, author line and a stack of content sections, each with text items, an optional SMS share
 * button and image thumbnails. onResume loads the factsheet, its country and an optional colour
 * layout into fields once, then rebuilds the action bar, section container, image dialog and page
 * on every resume. When the layout exists, its colours and per-section themes tint the title,
 * sections and footer; otherwise the inflated defaults stay. Tapping a thumbnail opens a dialog
 * pager over all of the factsheet's images at the matching page. Section text is split into
 * separate EditText items at line breaks and list items by way of a "***" marker.
 */
package org.quaravia.pfff.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import org.quaravia.pfff.R;
import org.quaravia.pfff.adapter.ImagePopupPagerAdapter;
import org.quaravia.pfff.analytics.Events;
import org.quaravia.pfff.data.DataHelper;
import org.quaravia.pfff.data.ImageDetails;
import org.quaravia.pfff.model.Country;
import org.quaravia.pfff.model.Factsheet;
import org.quaravia.pfff.model.FactsheetAuthor;
import org.quaravia.pfff.model.FactsheetAuthorInstitution;
import org.quaravia.pfff.model.FactsheetImage;
import org.quaravia.pfff.model.FactsheetIndexingTerm;
import org.quaravia.pfff.model.FactsheetLayout;
import org.quaravia.pfff.model.FactsheetTermValues;
import org.quaravia.pfff.model.FactsheetsLayoutOnly;
import org.quaravia.pfff.model.HeadingSection;
import org.quaravia.pfff.model.Section;
import org.quaravia.pfff.model.Theme;
import org.quaravia.pfff.widget.ActionButton;
import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.XMLReader;

public class FactsheetActivity extends BaseActivity {
    /**
     * Filled by showFactsheetAuthors and read by showFactsheetLanguageLabels, so authors must be
     * built first; stays "" when no author yields a non-empty name.
     */
    private String authoredByNames = "";
    /**
     * Rebuilt by configureImageDialog on each resume; the previous dialog is dismissed before
     * being replaced.
     */
    private Dialog imagePopupDialog;
    private LinearLayout sectionContainer;
    private ViewPager imagePopupViewPager;
    private ImagePopupPagerAdapter imagePopupPagerAdapter;
    private Country country;
    private Factsheet factsheet;
    private FactsheetsLayoutOnly factsheetsLayoutOnly;
    /**
     * Null when the country JSON has no layout for the factsheet's layoutId; every styling step
     * checks for null and then keeps the default look.
     */
    private FactsheetLayout factsheetLayout;
    /**
     * Added to the section's position to give each inflated card an id, e.g. the third section
     * gets 1002; the position also advances for a section shown in the background view, so that id
     * is skipped.
     */
    private final int SECTION_ID_BASE_VALUE = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factsheet);

        useDefaultActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The lookup runs only while no factsheet is loaded; later resumes reuse the fields and
        // just rebuild the views.
        if (factsheet == null) {
            if (!getIntentExtras()) {
                // Returning here matters because every later step dereferences factsheet and
                // country.
                finish();
                return;
            }
        }

        // configureLayoutElements empties the container before showFactsheet adds cards, so a
        // second resume does not stack duplicates; configureImageDialog must run before any
        // thumbnail can be tapped, since the click listener uses its pager and dialog.
        configureActionBar();
        configureLayoutElements();
        configureImageDialog();
        showFactsheet();

        // Runs on every resume, so returning to the screen logs another view event.
        logFactsheetView();
    }

    private void logFactsheetView() {
        Map<String, String> factsheetParams = new HashMap<>();
        factsheetParams.put("PAN", factsheet.PAN);
        factsheetParams.put("CountryCode", country.iso2);
        FlurryAgent.logEvent(Events.FACTSHEET_VIEW, factsheetParams);
    }

    private void showFactsheet() {
        configureView();
        // Sections come before titles and authors, and showFactsheetAuthors must precede
        // showFactsheetLanguageLabels, which writes the final author text from authoredByNames.
        addFactsheetSections();
        showFactsheetCountry();
        showFactsheetTitles();
        showFactsheetAuthors();
        showFactsheetLanguageLabels();
    }

    private void configureView() {
        if (factsheetLayout != null) {
            // android.R.id.content is the activity's content root, so the layout colour fills the
            // whole screen behind the views.
            View rootView = findViewById(android.R.id.content);
            rootView.setBackgroundColor(factsheetLayout.getBackgroundColor());
        }
    }

    private boolean getIntentExtras() {
        boolean factsheetFound = false;
        DataHelper dh = DataHelper.getInstance();
        // A missing extra reads as 0, which is treated below as not found even if the lookup
        // returned something.
        int factsheetID = getIntent().getIntExtra("factsheet_id", 0);
        factsheet = dh.getFactsheetByID(factsheetID);

        if ((factsheetID == 0) || (factsheet == null)) {
            showToast(getString(R.string.factsheet_not_found), Toast.LENGTH_SHORT);
        } else {
            factsheetFound = true;
            country = factsheet.country;
            Gson gson = new Gson();

            // The country's raw JSON is parsed with Gson into a model that only carries layouts;
            // the factsheet's layoutId selects one of them or none.
            factsheetsLayoutOnly = gson.fromJson(country.getRawJSON(), FactsheetsLayoutOnly.class);
            factsheetLayout = factsheetsLayoutOnly.getLayoutById(factsheet.layoutId);
            if (factsheetLayout != null) {
                // Must run before any colour getter below reads the layout's colours.
                factsheetLayout.mapColors();
            }


            // Done once at load time, so both the action bar subtitle and the title view get plain
            // text.
            stripHTMLTagsFromFactsheet();
        }

        return factsheetFound;
    }

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // The title is the crop's common name in the current language, or a generic details
            // string when none matches.
            actionBar.setTitle(getFactsheetCropName());
            actionBar.setSubtitle(factsheet.title);
        }
    }

    private void configureLayoutElements() {
        sectionContainer = findViewById(R.id.section_container);
        // Clears cards left from an earlier resume.
        sectionContainer.removeAllViews();
    }

    private void configureButtons(View sectionLayout, final Section section) {
        ActionButton shareButton = sectionLayout.findViewById(R.id.sectionShareSMS);

        // The button is shown only when the section has non-empty SMS text; null and "" both hide
        // it.
        if (section.SMS != null && section.SMS.length() != 0) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SENDTO with a bare "smsto:" URI opens a messaging app with no recipient,
                    // leaving the user to pick one while the body is prefilled from the section.
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                    smsIntent.putExtra("sms_body", section.SMS);

                    Map<String, String> eventParams = new HashMap<>();
                    eventParams.put("CountryCode", country.iso2);
                    eventParams.put("ShareType", section.value);
                    FlurryAgent.logEvent(Events.FACTSHEET_SHARE_SMS, eventParams);

                    startActivity(smsIntent);
                }
            });
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }

    private void stripHTMLTagsFromFactsheet() {
        // fromHtml turns markup into styled text and toString keeps only the characters, so tags
        // are dropped and entities decoded.
        factsheet.title = Html.fromHtml(factsheet.title).toString();
    }

    private void showFactsheetCountry() {
        TextView countryText = findViewById(R.id.factsheetCountry);

        if (factsheetLayout != null) {
            countryText.setTextColor(factsheetLayout.titleColors.getCountryTextColor());
            countryText.setBackgroundColor(factsheetLayout.titleColors.getCountryBoxColor());
        }

        if (country == null) {
            countryText.setVisibility(View.GONE);
        } else {
            // Upper-cased with the device's default locale.
            countryText.setText(country.name.toUpperCase());
            countryText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans the indexing terms for the category named by the crop string resource and returns the
     * first CommonName value whose language matches getLanguage(); e.g. a crop term holding
     * English and French common names returns the French one on a French device.
     */
    private String getFactsheetCropName() {
        for (FactsheetIndexingTerm item : factsheet.factsheetIndexingTermList) {
                if (item.termCategory.equals(getString(R.string.cropstart_term))) {
                    for (FactsheetTermValues termValue : item.termValuesList) {
                        if (termValue.termType.equals("CommonName") && termValue.language.equals(getLanguage())) {
                            return termValue.value;
                        }
                    }
                }
        }

        // Reached when no crop term exists or none has a CommonName in the current language.
        return getString(R.string.factsheet_title_details);
    }

    private void showFactsheetTitles() {
        TextView title = findViewById(R.id.title);
        title.setText(factsheet.title);

        TextView scientificName = findViewById(R.id.scientificName);
        // Hidden up front and shown only after at least one name is parsed, so a missing array
        // leaves it hidden.
        scientificName.setVisibility(View.GONE);

        try {
            // getJSONArray throws JSONException when the key is missing or not an array; the catch
            // logs it and the view stays hidden.
            JSONArray scientificNamesArr = factsheet.getJSON().getJSONArray("ScientificNames");
            if (scientificNamesArr != null && scientificNamesArr.length() > 0) {
                String[] scientificNames = new String[scientificNamesArr.length()];

                for (int i = 0; i < scientificNamesArr.length(); i++) {
                    // optString yields "" for a null entry; each name is stripped of markup and
                    // all are joined, e.g. ["<i>Zea mays</i>", "Maize"] gives "Zea mays, Maize".
                    String name = scientificNamesArr.optString(i);
                    scientificNames[i] = Html.fromHtml(name).toString();
                }

                scientificName.setText(TextUtils.join(", ", scientificNames));
                scientificName.setVisibility(View.VISIBLE);
            }
        } catch(JSONException e) {
            Log.e("Plantwise", "Couldn't parse scientific names from factsheet content", e);
        }

        if (factsheetLayout != null) {
            LinearLayout titleContent = findViewById(R.id.factsheetTitleContent);
            titleContent.setBackgroundColor(factsheetLayout.titleColors.getBackgroundColor());
            title.setTextColor(factsheetLayout.titleColors.getTitleColor());
            scientificName.setTextColor(factsheetLayout.titleColors.getSubtitleColor());
        }

    }

    /**
     * With a layout that has a fancy section, section id 1 is written into the fixed background
     * view above the container and gets no card; every other section, and every section without
     * such a layout, is inflated as its own card in the container.
     */
    private void addFactsheetSections() {
        View sectionView;

        // Returns before the background view or container margin are touched.
        if (factsheet.sections.size() == 0) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        EditText backgroundView = findViewById(R.id.backgroundCopy);

        int count = 0;

        if (factsheetLayout != null) {
            backgroundView.setVisibility(factsheetLayout.hasFancySection ? View.VISIBLE : View.GONE);
        } else {
            backgroundView.setVisibility(View.VISIBLE);
        }

        // The same dimension is applied as given when the fancy background section is shown and
        // negated otherwise.
        int modifier = (factsheetLayout != null && factsheetLayout.hasFancySection) ? 1 : -1;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sectionContainer.getLayoutParams();

        // The dimension is cast to int before the sign is applied, e.g. 24.6 px becomes 24 and
        // then 24 or -24.
        params.topMargin = (int)getResources().getDimension(R.dimen.factsheet_activity_negative_vertical_margin) * modifier;

        for (Section section : factsheet.sections) {
            Theme theme = null;

            if (factsheetLayout != null) {
                theme = factsheetLayout.getThemeBySectionId(section.id);
            }

            // Only the section whose id is 1 takes this path, and only when the layout asks for
            // the fancy section.
            if (factsheetLayout != null && factsheetLayout.hasFancySection && section.id == 1) {
                if (theme != null) {
                    configureSectionTheme(backgroundView, theme);
                }

                String backgroundText;

                // Null or empty text falls back to the "no information" message.
                if ((section.value != null) && (section.value.length() > 0)) {
                    backgroundText = section.value;
                } else {
                    backgroundText = getString(R.string.no_information_is_available_message);
                }

                // Unlike card sections, this text is stripped as one block and not split into
                // items.
                String backgroundHTML = Html.fromHtml(backgroundText).toString();
                backgroundView.setText(backgroundHTML);

            } else {
                sectionView = inflater.inflate(R.layout.factsheet_section_element, sectionContainer, false);

                sectionView.setId(count + SECTION_ID_BASE_VALUE);

                // The heading is filled before configureSectionTheme runs, because theming decides
                // title visibility from its text length, and the copy items must exist for theming
                // to colour them.
                this.configureButtons(sectionView, section);
                this.showSectionHeading(sectionView, section);
                this.showSectionCopy(sectionView, section);
                this.showSectionImages(sectionView, section);

                if (theme != null) {
                    configureSectionTheme(sectionView, theme);
                }

                sectionContainer.addView(sectionView);
            }
            count++;
        }
    }

    /**
     * Used both for the background EditText and for section cards: gives the view a bordered,
     * filled background plus text and heading colours from the theme.
     */
    private void configureSectionTheme(View sectionView, Theme theme) {
        // mutate gives this section its own drawable state, so its colours leave the other
        // sections' as they are.
        GradientDrawable background = (GradientDrawable)(getResources().getDrawable(R.drawable.factsheet_section_background).mutate());

        if (background != null) {
            int paddingStart;
            int paddingEnd;
            int paddingTop;
            int paddingBottom;

            // Padding is saved because setting a background drawable can replace the view's
            // padding with the drawable's own; it is restored right after.
            paddingStart = sectionView.getPaddingStart();
            paddingEnd = sectionView.getPaddingEnd();
            paddingTop = sectionView.getPaddingTop();
            paddingBottom = sectionView.getPaddingBottom();

            // The border is one pixel wide in the theme's border colour.
            background.setStroke(1, theme.getBorderColor());
            background.setColor(theme.getBackgroundColor());

            sectionView.setBackground(background);

            sectionView.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);

            // Only the background EditText is itself a TextView; card views get their text colours
            // through the copy container and title below.
            if (sectionView instanceof TextView) {
                TextView textView = (TextView)sectionView;
                textView.setTextColor(theme.getTextColor());
            }

            ViewGroup sectionCopyContainer = sectionView.findViewById(R.id.sectionCopyContainer);
            if (sectionCopyContainer != null) {
                for (int i = 0; i < sectionCopyContainer.getChildCount(); ++i) {
                    // When a section has text, its copy container holds only the EditTexts
                    // inflated by sectionCopyPopulator.
                    EditText sectionCopy = (EditText)sectionCopyContainer.getChildAt(i);
                    sectionCopy.setTextColor(theme.getTextColor());
                }
            }

            TextView sectionTitle = sectionView.findViewById(R.id.sectionTitle);
            if (sectionTitle != null) {
                // The theme can hide the heading, and a heading with no text is hidden even when
                // the theme asks for it.
                if (theme.showHeading && sectionTitle.length() > 0) {
                    sectionTitle.setVisibility(View.VISIBLE);
                    sectionTitle.setTextColor(theme.getHeadingColor());
                } else {
                    sectionTitle.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The ImageDetails tag carries the URI and caption so a tap can find the image's page by URI;
     * ImageLoader fetches and sets the bitmap asynchronously.
     */
    private void addThumbnailImage(String imageURI, String caption, ViewGroup imageContainer) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        FrameLayout imageThumbnailView = (FrameLayout) getLayoutInflater().inflate(R.layout.image_thumbnail_view,
                imageContainer, false);
        ImageView view = imageThumbnailView.findViewById(R.id._cabi_thumbnail_image);

        ImageDetails imageDetails = new ImageDetails();

        imageDetails.imageURI = imageURI;
        imageDetails.caption = caption;

        view.setTag(imageDetails);
        imageLoader.displayImage(imageURI, view);
        view.setOnClickListener(new ImageCarouselOnClickListener());
        imageContainer.addView(imageThumbnailView);
    }

    /**
     * Builds names as first initial plus surname, e.g. "Ann Smith" and "Bob Jones" give "A Smith,
     * B Jones"; the first kept author also gets their institution in parentheses, "A Smith (Inst
     * X)", unless the tracking code starts with "PMDG-".
     */
    private void showFactsheetAuthors() {
        List<FactsheetAuthor> authors = factsheet.factsheetAuthorList;
        int count = 0;

        TextView authoredBy = findViewById(R.id.authoredBy);

        if (authors.size() == 0) {
            authoredBy.setText("");
        } else {
            String trackingCode;
            boolean isPmdg = false;

            trackingCode = factsheet.getJSON().optString("TrackingCode");

            if (trackingCode != null && trackingCode.startsWith("PMDG-")) {
                isPmdg = true;
            }

            String combinedAuthors = "";

            for (FactsheetAuthor author : authors) {
                String firstName = author.firstName;
                String authorFirstInitial = "";

                // An empty first name gives no initial, and the trim below removes the leading
                // space, so "" and "Jones" give "Jones".
                if (!firstName.isEmpty()) {
                    authorFirstInitial = firstName.substring(0, 1);
                }

                String surname = author.surname;
                String authorName = (authorFirstInitial + " " + surname).trim();

                // Authors whose initial and surname are both empty are skipped and do not advance
                // count.
                if (!authorName.isEmpty()) {
                    // count is 0 for the first author that produced a name, who need not be first
                    // in the list.
                    if ((count == 0) && !isPmdg) {
                        FactsheetAuthorInstitution institution = author.institution;

                        if (institution != null) {
                            String institutionName = institution.name;

                            if (((institutionName != null) && (!institutionName.isEmpty()))) {
                                authorName = String.format("%s (%s)", authorName, institutionName);
                            }
                        }
                    }

                    // A separator goes before every kept name after the first; with one author no
                    // separator is possible anyway.
                    if (authors.size() != 1) {
                        if (count >= 1) {
                            combinedAuthors += ", ";
                        }
                    }

                    combinedAuthors += authorName;

                    ++count;
                }
            }

            authoredByNames = combinedAuthors.trim();

            // Footer colours are applied only when there is at least one author.
            if (factsheetLayout != null && factsheetLayout.footer != null) {
                authoredBy.setBackgroundColor(factsheetLayout.footer.getBackgroundColor());
                authoredBy.setTextColor(factsheetLayout.footer.getTextColor());
            }
        }
    }

    /**
     * The label map is chosen by the factsheet's language id; its "Authors" entry heads the line,
     * otherwise the default prefix string does, and the result is trimmed so an empty name list
     * leaves no trailing space.
     */
    private void showFactsheetLanguageLabels() {
        TextView authoredBy = findViewById(R.id.authoredBy);

        Map<String, String> countryLabels = country.labelCollection.getLabels().get(factsheet.languageId);

        if (countryLabels != null) {
            String authoredTitle = countryLabels.get("Authors");
            authoredBy.setText(String.format(getString(R.string.factsheet_author_format), authoredTitle, authoredByNames).trim());
        } else {
            authoredBy.setText(String.format(getString(R.string.factsheet_author_format), getString(R.string.edited_by_label_prefix), authoredByNames).trim());
        }
    }

    private void showSectionCopy(View sectionView, final Section section) {
        ViewGroup sectionCopyView = sectionView.findViewById(R.id.sectionCopyContainer);
        sectionCopyPopulator(sectionCopyView, section);
    }

    /**
     * Empty text puts the "no information" message into the default copy view from the inflated
     * layout; otherwise the container is emptied and one EditText is inflated per parsed item.
     */
    private void sectionCopyPopulator(ViewGroup sectionCopyView, final Section section) {

        if (section.value == null || section.value.length() == 0) {
            TextView defaultCopyView = sectionCopyView.findViewById(R.id.sectionCopyDefault);
            defaultCopyView.setText(getString(R.string.no_information_is_available_message));
        } else {
            List<String> copyItems = parseManagementItems(section.value);
            int copyIndex = 0;
            // Index of the last item, e.g. 2 for three items; text that is only markup can yield
            // no items, and then the loop adds nothing.
            int itemCount = copyItems.size() - 1;
            // One listener instance serves every item of the section.
            EditTextListeners editTextListeners = new EditTextListeners();

            sectionCopyView.removeAllViews();

            for (String item : copyItems) {
                getLayoutInflater().inflate(R.layout.factsheet_text_widget, sectionCopyView, true);
                // inflate with attachToRoot true returns the container, not the new view, so the
                // child is fetched by index; the index matches because the container was emptied
                // first.
                EditText editText = (EditText) sectionCopyView.getChildAt(copyIndex);
                editText.setText(item);
                editText.setOnFocusChangeListener(editTextListeners);
                editText.setOnTouchListener(editTextListeners);

                if (copyIndex == itemCount) {
                    // The last item loses its background, bottom margin and bottom padding so the
                    // card ends right after the text.
                    editText.setBackgroundColor(Color.TRANSPARENT);

                    LinearLayout.LayoutParams params;

                    params = (LinearLayout.LayoutParams) editText.getLayoutParams();
                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);

                    editText.setLayoutParams(params);

                    editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
                            editText.getPaddingRight(), 0);
                }

                ++copyIndex;
            }
        }
    }

    // Shows the cursor only while the copy field is being touched and hides it when focus is lost.
    private class EditTextListeners implements View.OnFocusChangeListener, View.OnTouchListener {
        /**
         * The cursor is only hidden here; it becomes visible again on the next touch.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText editText;

            editText = (EditText) v;

            if (!hasFocus) {
                editText.setCursorVisible(false);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            EditText editText;

            editText = (EditText) v;
            // Returning false lets the EditText still handle the touch itself for focus and
            // selection.
            editText.setCursorVisible(true);

            return false;
        }
    }

    /**
     * Without a layout the title keeps what the inflated layout gives it; otherwise the heading is
     * looked up by the factsheet's language and the section id.
     */
    private void showSectionHeading(View sectionView, Section section) {
        if (factsheetLayout == null) {
            return;
        }

        TextView sectionTitle = sectionView.findViewById(R.id.sectionTitle);
        HeadingSection headingSection = factsheetLayout.getHeadingByLanguageIdAndSectionId(factsheet.languageId, section.id);

        if (headingSection == null) {
            sectionTitle.setVisibility(View.GONE);
        } else {
            // An empty heading is hidden, but its empty text is still set so theming later sees
            // length 0 and keeps it hidden.
            if (headingSection.value.length() == 0) {
                sectionTitle.setVisibility(View.GONE);
            }

            sectionTitle.setText(headingSection.value);
        }
    }

    /**
     * Adds one thumbnail per section image into the horizontal strip, or hides the strip and count
     * label when there are none.
     */
    private void showSectionImages(View sectionView, Section section) {
        final LinearLayout imageHolder = sectionView.findViewById(R.id.sectionImages);
        final HorizontalScrollView scrollView = sectionView.findViewById(R.id.sectionImagesContainer);
        imageHolder.removeAllViews();

        final TextView imageCountTextView = sectionView.findViewById(R.id.sectionImagesCount);
        List<FactsheetImage> images = factsheet.getImagesForSection(section);

        if (images.size() == 0) {
            scrollView.setVisibility(View.GONE);
            imageCountTextView.setVisibility(View.GONE);
        } else {
            for (FactsheetImage image : images) {
                addThumbnailImage(getFullImageURI(image), image.caption, imageHolder);
            }

            scrollView.setVisibility(View.VISIBLE);
            // Both format arguments are the section's image count.
            imageCountTextView.setText(getString(R.string.photo_index_count_label, images.size(), images.size()));

            // post runs after layout, when widths are measured; the count label shows only when
            // thumbnails overflow the strip, e.g. strip 300 px wide, thumbnails 500 px.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (scrollView.getWidth() < imageHolder.getWidth()) {
                        imageCountTextView.setVisibility(View.VISIBLE);
                    } else {
                        imageCountTextView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Line breaks and list-item ends become "***" before HTML conversion, so "Water well<br />Weed
     * often" ends as ["Water well", "Weed often"].
     */
    private List<String> parseManagementItems(String managementCopy) {
        List<String> managementItems;
        String management;

        managementCopy = managementCopy.replace("<br />", "***").replace("</li>", "***");

        management = Html.fromHtml(managementCopy, null,
                new ManagementCopyTagHandler()).toString().trim();

        // The asterisks are escaped because split takes a regular expression.
        String[] items = management.split("\\*\\*\\*");
        // Copied into a LinkedList because the fixed-size list from Arrays.asList cannot remove
        // entries through the iterator.
        managementItems = new LinkedList<>(
                Arrays.asList(items));
        ListIterator<String> listIterator = managementItems.listIterator();

        while (listIterator.hasNext()) {
            String item = listIterator.next();

            // Empty pieces, e.g. between two adjacent markers, are dropped before the rest are
            // trimmed.
            if (item.length() == 0) {
                listIterator.remove();
                continue;
            }

            item = item.trim();
            listIterator.set(item);
        }

        return managementItems;
    }

    /**
     * Builds a dialog with a pager holding one page per factsheet image, in getAllImages order,
     * which the thumbnail click listener relies on to pick a page by position.
     */
    private void configureImageDialog() {
        if (imagePopupDialog != null) {
            imagePopupDialog.dismiss();
        }
        imagePopupDialog = new Dialog(this, R.style.FactsheetImagePopup);
        imagePopupDialog.setContentView(R.layout.image_popup_dialog_pager);

        imagePopupPagerAdapter = new ImagePopupPagerAdapter();
        imagePopupViewPager = imagePopupDialog.findViewById(R.id.viewPager);
        imagePopupViewPager.setAdapter(imagePopupPagerAdapter);

        LayoutInflater inflater = getLayoutInflater();
        ImageLoader imageLoader = ImageLoader.getInstance();

        for (FactsheetImage image : factsheet.getAllImages()) {
            ViewGroup imagePage = (ViewGroup) inflater.inflate(R.layout.image_popup_dialog_view, imagePopupViewPager, false);
            ImageView imageView = imagePage.findViewById(R.id.largeImage);
            TextView captionView = imagePage.findViewById(R.id.imageCaption);

            imageLoader.displayImage(getFullImageURI(image), imageView);
            captionView.setText(Html.fromHtml(image.caption).toString());

            imagePopupPagerAdapter.addView(imagePage);
        }

        // Captured once for the indicator text and the scroll listener.
        final int totalImageCount = factsheet.getAllImages().size();
        final TextView pagerIndicator = imagePopupDialog.findViewById(R.id.viewPagerIndicator);

        // A fresh pager is at item 0, so the indicator starts at 1 of the total.
        pagerIndicator.setText(String.format(getString(R.string.photo_index_count_label),
                imagePopupViewPager.getCurrentItem() + 1, totalImageCount));

        imagePopupViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Past half a page the next image counts as current, e.g. position 2 with offset
                // 0.7 shows 4.
                int modifier = positionOffset < 0.5 ? 1 : 2;
                pagerIndicator.setText(String.format(getString(R.string.photo_index_count_label),position + modifier, totalImageCount));
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The base URL and file name are joined with no separator added between them.
     */
    private String getFullImageURI(FactsheetImage image) {
        return country.factsheetImageBaseURL + image.filename;
    }

    private class ImageCarouselOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ImageDetails imageDetails = (ImageDetails) v.getTag();
            int imageIndex = 0;

            // Walks the images in the same order as the pager pages and stops at the first URI
            // match, so when two images share a URI, the first one's page opens.
            for (FactsheetImage image : factsheet.getAllImages()) {
                if (imageDetails.imageURI.equals(getFullImageURI(image))) {
                    break;
                }

                ++imageIndex;
            }

            imagePopupViewPager.setCurrentItem(imageIndex);

            imagePopupDialog.show();
        }
    }

    /**
     * Html.fromHtml passes tags it does not handle itself to this handler; parents tracks the open
     * ul and ol tags so only list items inside a list get a marker.
     */
    private class ManagementCopyTagHandler implements Html.TagHandler {
        private Vector<String> parents = new Vector<String>();

        @Override
        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {
            if (tag.equals("ul") || tag.equals("ol")) {
                if (opening) {
                    parents.add(tag);
                } else {
                    // Drops a matching entry when the list closes.
                    parents.remove(tag);
                }
            } else if (tag.equals("li")) {
                if (!opening) {
                    handleListTag(output);
                }
            }
        }

        private void handleListTag(Editable output) {
            if (parents.isEmpty()) {
                return;
            }

            if (parents.lastElement().equals("ul") || parents.lastElement().equals("ol")) {
                addMarker(output);
            }
        }

        /**
         * Appends a newline, then inserts "***" where the last line starts, the extra 1 covering
         * that newline; e.g. "A\nB" becomes "A\nB\n" and start = 4 - 1 - 1 = 2, giving
         * "A\n***B\n".
         */
        private void addMarker(Editable output) {
            output.append("\n");

            String[] split = output.toString().split("\n");
            int lastIndex = split.length - 1;
            int start = output.length() - split[lastIndex].length() - 1;
            output.insert(start, "***");
        }
    }
}
