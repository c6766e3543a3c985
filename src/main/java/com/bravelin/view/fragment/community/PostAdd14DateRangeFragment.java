/*
 * Collects an optional voting start and end for a post being added, each as a date, hour and
 * minute in its own collapsible section. onCreateView reads two title resources from the
 * arguments, fills the fields from the activity's stored _dateRange and, after a short delay,
 * expands the sections that already hold a date. Each edit, tap or date pick calls
 * updateValidationLayout, which re-runs validate against a Poll rebuilt by getRange from the
 * views. accept and the ok button both store that Poll through accessor, post the activity data on
 * the community bus and request a move to tab 1.
 */
package com.bravelin.view.fragment.community;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.ExpandableView;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class PostAdd14DateRangeFragment extends PostAddBaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
   // Builds the fragment with two string resource ids that become the section titles; they travel
   // in the arguments bundle, so they are still there when the system recreates the fragment.
   public static PostAdd14DateRangeFragment instance(@StringRes int text1, @StringRes int text2)
   {
      PostAdd14DateRangeFragment instance = new PostAdd14DateRangeFragment();

      Bundle arguments = new Bundle();
      arguments.putInt(EXTRA_TEXT_1, text1);
      arguments.putInt(EXTRA_TEXT_2, text2);
      instance.setArguments(arguments);

      return instance;
   }

   private static final String EXTRA_TEXT_1 = "com.bravelin.extra.TEXT1";
   private static final String EXTRA_TEXT_2 = "com.bravelin.extra.TEXT2";

   // Kept so that a failed validation can shake the whole inflated layout.
   private View root;
   @StringRes private int title1;
   private TextView mTitle1;
   private ImageView mIndicator1;
   private View mCollapsable1;
   private View mExpandable1;
   private View mContainer1;
   private TextView mDate1;
   private TextView mHour1;
   private TextView mMinute1;
   @StringRes private int title2;
   private TextView mTitle2;
   private ImageView mIndicator2;
   private View mCollapsable2;
   private View mExpandable2;
   private View mContainer2;
   private TextView mDate2;
   private TextView mHour2;
   private TextView mMinute2;

   private View mFooterContainer;
   // Created near the end of onCreateView and attached only between onResume and onPause; it stays
   // null when onCreateView returns early.
   private KeyboardLayoutListener mKeyboardListener;

   @Override
   public boolean isFooterVisible()
   {
      return true;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
   {
      FragmentActivity activity = getActivity();

      root = inflater.inflate(R.layout.fragment_post_add_14_date_range, container, false);
      // With no activity or no arguments the bare layout is returned; the view fields and
      // mKeyboardListener then stay null, which is why onResume and onPause null-check the
      // listener.
      if(activity == null)
         return root;

      Bundle arguments = getArguments();
      if(arguments == null)
         return root;

      // Missing arguments fall back to R.string.empty.
      this.title1 = arguments.getInt(EXTRA_TEXT_1, R.string.empty);
      this.title2 = arguments.getInt(EXTRA_TEXT_2, R.string.empty);

      // The range saved earlier in the activity's PostAdd; setRange copies it into the fields
      // further down, once every view has been found.
      Post.Poll acceptedData = getActivityData()._dateRange;

      FontHelper.setTypeface(root);

      mTitle1 = root.findViewById(R.id.title_1);
      ViewHelper.setOrHide(mTitle1, title1);

      mIndicator1 = root.findViewById(R.id.indicator_1);
      mCollapsable1 = root.findViewById(R.id.collapsable_1);
      mExpandable1 = root.findViewById(R.id.expandable_1);
      mContainer1 = root.findViewById(R.id.container_1);
      // A section's container is visible only when its title view is, and getRange skips any
      // section whose container is hidden.
      ViewHelper.setVisible(mContainer1, ViewHelper.anyVisible(mTitle1));

      mDate1 = root.findViewById(R.id.date_1);
      mHour1 = root.findViewById(R.id.hour_1);
      // Hour and minute edits revalidate, so the next button follows the typed values.
      mHour1.setTypeface(Typeface.DEFAULT_BOLD);
      mHour1.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) { }

         @Override
         public void afterTextChanged(Editable s)
         {
            updateValidationLayout();
         }
      });
      mMinute1 = root.findViewById(R.id.minute_1);
      mMinute1.setTypeface(Typeface.DEFAULT_BOLD);
      mMinute1.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) { }

         @Override
         public void afterTextChanged(Editable s)
         {
            updateValidationLayout();
         }
      });

      mTitle2 = root.findViewById(R.id.title_2);
      ViewHelper.setOrHide(mTitle2, title2);

      mIndicator2 = root.findViewById(R.id.indicator_2);
      mCollapsable2 = root.findViewById(R.id.collapsable_2);
      mExpandable2 = root.findViewById(R.id.expandable_2);
      mContainer2 = root.findViewById(R.id.container_2);
      ViewHelper.setVisible(mContainer2, ViewHelper.anyVisible(mTitle2));

      mDate2 = root.findViewById(R.id.date_2);
      mHour2 = root.findViewById(R.id.hour_2);
      mHour2.setTypeface(Typeface.DEFAULT_BOLD);
      mHour2.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) { }

         @Override
         public void afterTextChanged(Editable s)
         {
            updateValidationLayout();
         }
      });
      mMinute2 = root.findViewById(R.id.minute_2);
      mMinute2.setTypeface(Typeface.DEFAULT_BOLD);
      mMinute2.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) { }

         @Override
         public void afterTextChanged(Editable s)
         {
            updateValidationLayout();
         }
      });

      // setRange runs after every view and text watcher exists, so its own updateValidationLayout
      // sees the filled fields.
      setRange(acceptedData);
      // Deferred by 500 ms. A section is expanded only if its date text is non-empty. Until this
      // runs, isExpanded falls back to true for both sections.
      new Handler().postDelayed(() ->
      {
         boolean expanded1 = !TextUtils.isEmpty(ViewHelper.getText(mDate1));
         toggleExpanded(expanded1, mIndicator1, mExpandable1);

         boolean expanded2 = !TextUtils.isEmpty(ViewHelper.getText(mDate2));
         toggleExpanded(expanded2, mIndicator2, mExpandable2);
      }, 500L);

      // Tapping a header toggles its section; tapping a date opens the picker.
      ViewHelper.setClickListener(this, mCollapsable1, mDate1, mCollapsable2, mDate2);

      mFooterContainer = root.findViewById(R.id.footer);
      // Hides the footer while the soft keyboard is open and restores it when the keyboard closes.
      mKeyboardListener = new KeyboardLayoutListener(root)
      {
         @Override
         protected void onKeyboardShown(int keyboardHeight)
         {
            toggleKeyboardVisible(true);
         }

         @Override
         protected void onKeyboardHidden()
         {
            toggleKeyboardVisible(false);
         }

         private void toggleKeyboardVisible(boolean keyboardVisible)
         {
            // Goes on only when the footer's visibility still equals keyboardVisible, meaning the
            // keyboard was shown with the footer visible, or hidden with it hidden. A repeated
            // callback in the same state does nothing.
            if(ViewHelper.anyVisible(mFooterContainer) != keyboardVisible)
               return;

            ViewHelper.setVisible(mFooterContainer, !keyboardVisible);
            // Keeps the activity's footer in step with the local footer view.
            toggleFooter(!keyboardVisible);
            updateValidationLayout();
         }
      };

      return root;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Keyboard callbacks are listened for only while the fragment is resumed.
      if(mKeyboardListener != null)
         mKeyboardListener.attach();
   }

   @Override
   public void onPause()
   {
      if(mKeyboardListener != null)
         mKeyboardListener.detach();
      super.onPause();
   }

   /* ---------------------------------------------------------------------------------------------
      EVENTS
      --------------------------------------------------------------------------------------------- */

   @Override
   public void onClick(View view)
   {
      // Built from the current fields; only the two date cases read it, to seed the picker.
      Post.Poll pollData = getRange();

      switch(view.getId())
      {
         case R.id.date_1:
         {
            // The picker opens on the parsed start, or today when the start section is collapsed
            // or its fields do not parse, since getRange leaves the start null then.
            Calendar DOB = pollData.getVotingStart();
            if(DOB == null)
               DOB = Calendar.getInstance();

            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, DOB.get(Calendar.YEAR), DOB.get(Calendar.MONTH), DOB.get(Calendar.DAY_OF_MONTH));
            // 2 is Calendar.MONDAY, so weeks start on Monday.
            datePickerDialog.setFirstDayOfWeek(2);
            datePickerDialog.showYearPickerFirst(false);
            // The tag "date1" is what onDateSet reads back to decide which field receives the
            // chosen date.
            datePickerDialog.show(getFragmentManager(), "date1");

            updateValidationLayout();
            break;
         }

         case R.id.collapsable_1:
         {
            // Flips the state stored on the indicator tag, then revalidates because validate only
            // checks expanded sections.
            toggleExpanded(!isExpanded(mIndicator1), mIndicator1, mExpandable1);
            updateValidationLayout();
            break;
         }

         case R.id.date_2:
         {
            Calendar END = pollData.getVotingEnd();
            // With no parsable end the picker starts a week ahead; on day 28 of a 30-day month it
            // shows day 5 of the next month, because Calendar.add rolls the month over.
            if(END == null)
            {
               END = Calendar.getInstance();
               END.add(Calendar.DAY_OF_MONTH, 7);
            }

            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, END.get(Calendar.YEAR), END.get(Calendar.MONTH), END.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setFirstDayOfWeek(2);
            datePickerDialog.showYearPickerFirst(false);
            datePickerDialog.show(getFragmentManager(), "date2");

            updateValidationLayout();
            break;
         }

         case R.id.collapsable_2:
         {
            toggleExpanded(!isExpanded(mIndicator2), mIndicator2, mExpandable2);
            updateValidationLayout();
            break;
         }

         // Same steps as accept: shake and stop if invalid, else store the range and ask the pager
         // for tab 1.
         case R.id.ok_button:
         {
            if(!validate())
            {
               ViewHelper.shake(root);
               return;
            }

            accessor.set(this, getRange());
            CommunityRepository.instance().getBus().post(getActivityData());
            CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));
            break;
         }
      }
   }

   // Sets the chevron, expands or collapses the view, and records the new state as the indicator's
   // tag for isExpanded to read back.
   private void toggleExpanded(boolean expanded, ImageView indicator, View expandable)
   {
      ViewHelper.setOrHide(indicator, expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down);
      ExpandableView.toggleExpanded(expanded, expandable, expandable, 0, null);
      ViewHelper.setTag(expanded, indicator);
   }

   @Override
   public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
   {
      // The tag given to show(), "date1" or "date2"; any other tag updates neither field.
      String tag = view.getTag();

      // Starts from now and replaces year, month and day. monthOfYear goes straight into
      // Calendar.MONTH, matching the zero-based month passed to newInstance. Only the date text is
      // written, so hour and minute keep what the user typed.
      Calendar DOB = Calendar.getInstance();
      DOB.set(Calendar.YEAR, year);
      DOB.set(Calendar.MONTH, monthOfYear);
      DOB.set(Calendar.DAY_OF_MONTH, dayOfMonth);

      if(TextUtils.equals(tag, "date1"))
         mDate1.setText(BaseApplication.PlaneDateFormat.format(DOB.getTime()));
      else if(TextUtils.equals(tag, "date2"))
         mDate2.setText(BaseApplication.PlaneDateFormat.format(DOB.getTime()));

      updateValidationLayout();
   }

   /* ---------------------------------------------------------------------------------------------
      VALIDATION
      --------------------------------------------------------------------------------------------- */

   @Override
   public boolean validate()
   {
      // A collapsed section is optional. An expanded one fails when its date, hour or minute is
      // missing or out of range, because getCalendar then gives null.
      Post.Poll pollData = getRange();

      if(isExpanded(mIndicator1) && pollData.getVotingStart() == null)
         return false;

      if(isExpanded(mIndicator2) && pollData.getVotingEnd() == null)
         return false;

      return true;
   }

   @Override
   public boolean accept()
   {
      // When invalid, shakes the root and returns false, leaving the stored range unchanged.
      // Otherwise it saves, posts the updated PostAdd on the bus and asks the pager for tab 1.
      if(!validate())
      {
         ViewHelper.shake(root);
         return false;
      }

      accessor.set(this, getRange());
      CommunityRepository.instance().getBus().post(getActivityData());
      CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

      return true;
   }

   /* ---------------------------------------------------------------------------------------------
      DATA ACCESSORS
      --------------------------------------------------------------------------------------------- */

   private void setRange(Post.Poll pollData)
   {
      // A null poll leaves the fields as inflated.
      if(pollData == null)
         return;

      Calendar VOTING_START = pollData.getVotingStart();
      // A missing start clears all three fields, so the empty date keeps the section collapsed
      // after the delayed expand.
      if(VOTING_START == null)
      {
         ViewHelper.set(mDate1, (String)null);
         ViewHelper.set(mHour1, (String)null);
         ViewHelper.set(mMinute1, (String)null);
      }
      else
      {
         // Three formatters render the date, the hour and the minute of the same instant into
         // their own fields.
         ViewHelper.setOrHide(mDate1, VOTING_START.getTime(), BaseApplication.PlaneDateFormat);
         ViewHelper.setOrHide(mHour1, VOTING_START.getTime(), BaseApplication.HourFormat);
         ViewHelper.setOrHide(mMinute1, VOTING_START.getTime(), BaseApplication.MinuteFormat);
      }

      Calendar VOTING_END = pollData.getVotingEnd();
      if(VOTING_END == null)
      {
         ViewHelper.set(mDate2, (String)null);
         ViewHelper.set(mHour2, (String)null);
         ViewHelper.set(mMinute2, (String)null);
      }
      else
      {
         ViewHelper.setOrHide(mDate2, VOTING_END.getTime(), BaseApplication.PlaneDateFormat);
         ViewHelper.setOrHide(mHour2, VOTING_END.getTime(), BaseApplication.HourFormat);
         ViewHelper.setOrHide(mMinute2, VOTING_END.getTime(), BaseApplication.MinuteFormat);
      }

      updateValidationLayout();
   }

   private boolean isExpanded(View indicator)
   {
      // Reads the tag written by toggleExpanded; before any toggle the section counts as expanded.
      return ViewHelper.getTagBoolean(indicator, true);
   }

   // Always a fresh Poll. A side is filled only when its section is expanded and its container
   // visible, and it can still be null when the text does not parse.
   private Post.Poll getRange()
   {
      Post.Poll pollData = new Post.Poll();

      if(isExpanded(mIndicator1) && ViewHelper.anyVisible(mContainer1))
         pollData.setVotingStart(getCalendar(mDate1, mHour1, mMinute1));

      if(isExpanded(mIndicator2) && ViewHelper.anyVisible(mContainer2))
         pollData.setVotingEnd(getCalendar(mDate2, mHour2, mMinute2));

      return pollData;
   }

   // Parses the date text, then applies an hour checked against 0-23 and a minute checked against
   // 0-59. Any parse error, missing text or out-of-range value is caught and gives null. For
   // example, hour "24" fails the range check, and empty minute text makes parseInt throw; both
   // return null.
   private Calendar getCalendar(TextView mDate, TextView mHour, TextView mMinute)
   {
      try
      {
         Calendar c = Calendar.getInstance();
         c.setTime(BaseApplication.PlaneDateFormat.parse(ViewHelper.getText(mDate)));

         int hour = Integer.parseInt(ViewHelper.getText(mHour));
         if(hour < 0 || hour > 23)
            throw new IllegalArgumentException();

         int minute = Integer.parseInt(ViewHelper.getText(mMinute));
         if(minute < 0 || minute > 59)
            throw new IllegalArgumentException();

         c.set(Calendar.HOUR, hour);
         c.set(Calendar.MINUTE, minute);

         return c;
      }
      catch(Throwable e)
      {
         return null;
      }
   }

   // Reads and writes _dateRange on the activity's PostAdd. set fetches the PostAdd, swaps the
   // range and hands the same object back through setActivityData.
   private final GetterSetterWithSource<Post.Poll, PostAdd14DateRangeFragment> accessor = new GetterSetterWithSource<Post.Poll, PostAdd14DateRangeFragment>()
   {
      @Override
      public Post.Poll get(PostAdd14DateRangeFragment source)
      {
         return source.getActivityData()._dateRange;
      }

      @Override
      public void set(PostAdd14DateRangeFragment source, Post.Poll value)
      {
         PostAdd data = source.getActivityData();
         data._dateRange = value;
         source.setActivityData(data);
      }
   };
}
