/*
 * Gives each tab of a TabLayout its own inflated view, with a title and an underline, and keeps
 * that look in step with a ViewPager. The full constructor builds one view per tab present at that
 * moment, marks only the tab at the given index as selected, then registers itself to hear page
 * changes. When a page is selected, every tab is restyled: the matching tab gets the selected
 * colour and a visible underline, and the others get the unselected colour and an invisible one.
 * The shorter constructors fill in defaults and turn colour resources into colour ints before
 * reaching the full one.
 */
package com.bravelin.view.widget.performances;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.google.android.material.tabs.TabLayout;

public class CustomUnderlinedTabsHelper implements ViewPager.OnPageChangeListener {

    private final LayoutInflater inflater;
    private final TabLayout tabs;
    private final ViewPager pager;
    private final PagerAdapter adapter;
    private final boolean medium;
    private final int itemLayout;
    private final int colorUnselected;
    private final int colorSelected;
    private final float fontSize;

    public CustomUnderlinedTabsHelper(TabLayout tabLayout, ViewPager viewPager, PagerAdapter pagerAdapter, int spFontSizeDimen, int intColorOfTextWhenSelected, int intColorOfTextWhenUnselected, int tabViewLayout, boolean mediumOrRegularFontSize, int selectedTabPosition) {
        this.inflater = LayoutInflater.from(tabLayout.getContext());
        this.tabs = tabLayout;
        this.pager = viewPager;
        this.adapter = pagerAdapter;
        this.medium = mediumOrRegularFontSize;
        this.itemLayout = tabViewLayout;
        // getDimension returns pixels, which is why the size is later applied with
        // COMPLEX_UNIT_PX; applying it in sp would scale it a second time.
        this.fontSize = tabLayout.getResources().getDimension(spFontSizeDimen);
        this.colorSelected = intColorOfTextWhenSelected;
        this.colorUnselected = intColorOfTextWhenUnselected;
        pagerAdapter.notifyDataSetChanged();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // If selectedTabPosition is outside 0 to count minus one, every tab starts unselected.
            tabs.getTabAt(i).setCustomView(setTabView(i, i == selectedTabPosition));
        }
        // Registered only after every tab has its custom view, since onPageSelected restyles those
        // views.
        this.pager.addOnPageChangeListener(this);
    }

    /**
     * Same types as the full constructor, except the boolean comes last here. That placement
     * decides which overload runs, and only this one resolves colour resource IDs to ints.
     */
    public CustomUnderlinedTabsHelper(TabLayout tabLayout, ViewPager viewPager, PagerAdapter pagerAdapter, int selectedTabPosition, int spFontSizeDimen, int resColorOfTextWhenSelected, int resColorOfTextWhenUnselected, int tabViewLayout, boolean mediumOrRegularFontSize) {
        this(tabLayout,
                viewPager,
                pagerAdapter,
                spFontSizeDimen,
                ContextCompat.getColor(tabLayout.getContext(), resColorOfTextWhenSelected),
                ContextCompat.getColor(tabLayout.getContext(), resColorOfTextWhenUnselected),
                tabViewLayout,
                mediumOrRegularFontSize,
                selectedTabPosition);
    }

    /**
     * Defaults to the tab_item_underlined layout and the medium typeface.
     */
    public CustomUnderlinedTabsHelper(TabLayout tabLayout, ViewPager viewPager, PagerAdapter pagerAdapter, int selectedTabPosition, int spFontSizeDimen, int resColorOfTextWhenSelected, int resColorOfTextWhenUnselected) {
        this(tabLayout,
                viewPager,
                pagerAdapter,
                selectedTabPosition,
                spFontSizeDimen,
                resColorOfTextWhenSelected,
                resColorOfTextWhenUnselected,
                R.layout.tab_item_underlined,
                true);
    }

    public CustomUnderlinedTabsHelper(TabLayout tabLayout, ViewPager viewPager, PagerAdapter pagerAdapter, int selectedTabPosition) {
        this(tabLayout,
                viewPager,
                pagerAdapter,
                selectedTabPosition,
                R.dimen.text_size_semi_medium,
                R.color.text_light,
                R.color.text_light_transparent_40);
    }

    public View setTabView(int position, boolean isDefaultSelected) {
        // Inflated with no parent, so the root's layout attributes are not applied at this point.
        View tabView = inflater.inflate(itemLayout, null);
        tabView.setSelected(isDefaultSelected);

        TextView text = tabView.findViewById(R.id.text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        ViewHelper.setTextColorInt(text, isDefaultSelected ? colorSelected : colorUnselected);
        // The adapter must give a non-null title for every position, since toString is called on
        // it.
        ViewHelper.setOrHide(text, adapter.getPageTitle(position).toString());

        View underline = tabView.findViewById(R.id.underline);
        ViewHelper.setVisibleOrInvisible(underline, isDefaultSelected);
        // The underline always takes the selected colour. Selection changes only whether it is
        // visible.
        ViewHelper.setBackgroundColorInt(underline, colorSelected);
        if (medium) {
            FontHelper.setTypefaceMedium(text);
        } else {
            FontHelper.setTypeface(text);
        }
        return tabView;
    }

    /**
     * A null tab, or a tab with no custom view, is left alone. Only the text colour and the
     * underline's visibility change; the font and size stay as set when the view was built.
     */
    public void toggleViewSelected(TabLayout.Tab tab, boolean selected) {
        if (tab != null) {
            View v = tab.getCustomView();
            if (v != null) {
                v.setSelected(selected);
                TextView text = v.findViewById(R.id.text);
                ViewHelper.setTextColorInt(text, selected ? colorSelected : colorUnselected);
                ViewHelper.setVisibleOrInvisible(v.findViewById(R.id.underline), selected);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // With three tabs and position 1, tab 1 is selected and tabs 0 and 2 are unselected.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            toggleViewSelected(tab, position == i);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
