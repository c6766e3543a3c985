/*
 * Shared base for the steps of adding a post, which live inside a PostAddActivity. Reads and
 * writes of the draft PostAdd, and changes to the footer, progress and next button, go to that
 * activity. They are skipped when the fragment has no activity or has another activity type.
 * Subclasses supply validate, accept and isFooterVisible, and updateValidationLayout feeds
 * validate into the next button only for the step the activity reports as current. Each step is
 * registered on the community event bus only while resumed.
 */
package com.bravelin.view.fragment.community;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PostAddActivity;
import com.bravelin.view.fragment.BaseFragment;

abstract public class PostAddBaseFragment extends BaseFragment
{
   /* ---------------------------------------------------------------------------------------------
      DATA ACCESSORS
      --------------------------------------------------------------------------------------------- */

   @Nullable public PostAdd getActivityData()
   {
      // Null when detached or hosted by another activity type, so callers can get no draft in
      // those cases.
      Activity activity = getActivity();
      if(activity == null)
         return null;

      if(!(activity instanceof PostAddActivity))
         return null;

      return ((PostAddActivity)activity).getPost();
   }

   public void setActivityData(PostAdd value)
   {
      // Does nothing under the same conditions in which getActivityData returns null.
      Activity activity = getActivity();
      if(activity == null)
         return;

      if(!(activity instanceof PostAddActivity))
         return;

      ((PostAddActivity)activity).setPost(value);
   }

   /* ---------------------------------------------------------------------------------------------
      PARENT ACTIVTY OPERATIONS
      --------------------------------------------------------------------------------------------- */

   abstract public boolean validate();
   /**
    * In the date range step, validate only reads the fields, while accept also stores and
    * announces them.
    */
   abstract public boolean accept();

   abstract public boolean isFooterVisible();

   protected void toggleFooter(boolean visible)
   {
      Activity activity = getActivity();
      if(activity == null)
         return;

      if(!(activity instanceof PostAddActivity))
         return;

      ((PostAddActivity)activity).toggleFooter(visible);
   }

   protected void toggleProgress(boolean visible)
   {
      Activity activity = getActivity();
      if(activity == null)
         return;

      if(!(activity instanceof PostAddActivity))
         return;

      ((PostAddActivity)activity).toggleProgress(visible);
   }

   protected void toggleNextActive(boolean active)
   {
      Activity activity = getActivity();
      if(activity == null)
         return;

      if(!(activity instanceof PostAddActivity))
         return;

      ((PostAddActivity)activity).toggleNextActive(active);
   }

   /**
    * False when detached or outside a PostAddActivity, which also keeps updateValidationLayout
    * from touching the next button.
    */
   protected boolean isCurrent()
   {
      Activity activity = getActivity();
      if(activity == null)
         return false;

      if(!(activity instanceof PostAddActivity))
         return false;

      return ((PostAddActivity)activity).isCurrent(this);
   }

   /**
    * By default a back press is not consumed; subclasses may override.
    */
   public boolean onBackPressed()
   {
      return false;
   }

   /* ---------------------------------------------------------------------------------------------
      OP STATUS
      --------------------------------------------------------------------------------------------- */

   public void finishToDestination(@NonNull String destination)
   {
      // Unlike the other helpers, this runs under any host activity. It shows a toast, opens
      // PageActivity for the destination, finishes the current activity and then applies
      // TransitionsHelper.setNone to it.
      Activity activity = getActivity();
      if(activity == null)
         return;

      Toast.makeText(activity, R.string.shared_from_sharing, Toast.LENGTH_LONG).show();
      PageActivity.startActivity(activity, destination);
      activity.finish();
      TransitionsHelper.setNone(activity);
   }

   public void finishWithResult(@Nullable Post result)
   {
      Activity activity = getActivity();
      if(activity == null)
         return;

      // Outside a PostAddActivity the result is dropped and the activity is simply finished.
      if(!(activity instanceof PostAddActivity))
      {
         activity.finish();
         return;
      }

      ((PostAddActivity)activity).finishWithResult(result);
   }

   /* ---------------------------------------------------------------------------------------------
      EVENT BUS
      --------------------------------------------------------------------------------------------- */

   @Override
   public void onResume()
   {
      super.onResume();
      // Registered after super.onResume and unregistered before super.onPause, so the bus reaches
      // only a resumed step; subclasses overriding these must call super.
      CommunityRepository.instance().getBus().register(this);
   }

   @Override
   public void onPause()
   {
      CommunityRepository.instance().getBus().unregister(this);
      super.onPause();
   }

   /* ---------------------------------------------------------------------------------------------
      ERROR OPERATIONS
      --------------------------------------------------------------------------------------------- */

   public void showUnknownAPIError()
   {
      showAPIError(R.string.error_api_unknown);
   }

   public void showAPIError(@StringRes int message)
   {
      Activity activity = getActivity();
      if(activity == null)
         return;

      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
   }

   public void showProgress(boolean inProgress)
   {
      // Goes through the bus as a ButtonProgressRequest instead of calling the activity.
      CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.ButtonProgressRequest(inProgress));
   }

   /**
    * Enables the next button exactly when validate passes, but only on the current step, so edits
    * on another page leave the button alone.
    */
   public void updateValidationLayout()
   {
      if(!isCurrent())
         return;

      toggleNextActive(validate());
   }
}
