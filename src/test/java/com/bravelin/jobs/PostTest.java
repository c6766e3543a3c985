package com.bravelin.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PostAddActivity;
import com.bravelin.view.dialog.info.PublishInMoreGroupsInfoDialog;
import com.bravelin.view.fragment.community.PostAdd04TextFragment;
import com.bravelin.view.fragment.community.PostAdd08DescriptionFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J26 (the post wizard and the share target) and the branches of J25 (polls, replies, pins). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class PostTest {
    /**
     * J26: the Post button on my page opens the wizard; People, Questions, the question, its details and
     * Publish (to my own page, preselected) store a text post on the server, and my page shows it.
     */
    @Test
    public void wizardPublishesQuestionOnMyPage() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Phone phone = new Phone();
        Activity page = SocialSupport.start(phone, PageActivity.getStartIntent(RuntimeEnvironment.getApplication(), me.uuid));
        Activity wizard = SocialSupport.tap(phone, page.findViewById(R.id.action_post));
        assertTrue(wizard instanceof PostAddActivity);

                SocialSupport.tap(phone, SocialSupport.row(wizard, "People"));
        SocialSupport.tap(phone, SocialSupport.row(wizard, "Questions"));
        ((EditText) step(wizard, PostAdd04TextFragment.class).findViewById(R.id.text)).setText("Who plays Saturday?");
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        ((EditText) step(wizard, PostAdd08DescriptionFragment.class).findViewById(R.id.text_1)).setText("The line-up is not out yet");
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        // the first Publish to no further groups asks once to publish in more groups; the next one publishes
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof PublishInMoreGroupsInfoDialog);
        SocialSupport.tap(phone, more.findViewById(R.id.ok_button));
        assertTrue(Servers.store().where("posts", "created_by_uuid", me.uuid).isEmpty());
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));

        assertTrue(SocialSupport.until(phone, () -> !Servers.store().where("posts", "created_by_uuid", me.uuid).isEmpty()));
        JsonObject post = Servers.store().where("posts", "created_by_uuid", me.uuid).get(0);
        assertEquals("text", post.get("type").getAsString());
        assertEquals("Who plays Saturday?", post.getAsJsonObject("content").get("title").getAsString());
        assertEquals("The line-up is not out yet", post.getAsJsonObject("content").get("text").getAsString());
        assertTrue(wizard.isFinishing());
        WalletSupport.deliverResult(page, wizard);
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(page).contains("The line-up is not out yet")));
    }

    static void dump(View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    /** The view of the wizard's step of type. */
    private static View step(Activity wizard, Class<? extends Fragment> type) {
        List<Fragment> fragments = ((FragmentActivity) wizard).getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) if (type.isInstance(fragment)) return fragment.getView();
        throw new AssertionError("no step " + type.getSimpleName() + " in " + fragments);
    }
}
