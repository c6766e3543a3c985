/*
 * Exercises the post wizard, opened from my page and as the app's share target for text and
 * images, and the behaviour of existing posts: poll voting, replies with mentions, pinning and
 * scheme-less links. Tests seed the stub server through REST calls or by editing stored JSON in
 * place. They drive screens on a Phone with taps and text input, then wait with
 * SocialSupport.until for the asynchronous results. Private helpers share the wizard's final
 * publish step, find a step's fragment view, deliver share intents through package-manager
 * resolution, build poll posts and their vote marks, and read back the single stored post.
 */
package com.bravelin.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PostActivity;
import com.bravelin.view.activity.PostAddActivity;
import com.bravelin.view.activity.WebViewActivity;
import com.bravelin.view.dialog.info.PublishInMoreGroupsInfoDialog;
import com.bravelin.view.fragment.community.PostAdd04TextFragment;
import com.bravelin.view.fragment.community.PostAdd08DescriptionFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubserver.Servers;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The post wizard and the share target, and the branches of a post (polls, replies, pins). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class)
public class PostTest {
    /**
     * The Post button on my page opens the wizard; People, Questions, the question, its details and
     * Publish (to my own page, preselected) store a text post on the server, and my page shows it.
     */
    @Test
    public void wizardPublishesQuestionOnMyPage() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Phone phone = new Phone();
        // The deep link must land on my PageActivity. The wizard is whatever activity the tap on
        // the Post button starts.
        Activity page = phone.open("beappic://page/" + me.uuid);
        assertTrue(page instanceof PageActivity);
        Activity wizard = SocialSupport.tap(phone, page.findViewById(R.id.action_post));
        assertTrue(wizard instanceof PostAddActivity);

        // People then Questions selects the question branch, whose next steps are the text
        // fragment and the description fragment filled below.
        SocialSupport.tap(phone, SocialSupport.row(wizard, "People"));
        SocialSupport.tap(phone, SocialSupport.row(wizard, "Questions"));
        ((EditText) step(wizard, PostAdd04TextFragment.class).findViewById(R.id.text)).setText("Who plays Saturday?");
        // The question is set on the step's EditText before Next, so the step has it when the
        // wizard advances.
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        ((EditText) step(wizard, PostAdd08DescriptionFragment.class).findViewById(R.id.text_1)).setText("The line-up is not out yet");
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        // publish() answers the extra-groups prompt and returns only once the wizard is finishing.
        publish(phone, wizard);

        // postBy asserts that exactly one post by me is stored, so a doubled publish fails here.
        JsonObject post = postBy(me);
        // A question is stored as type "text": the question becomes content.title and the details
        // become content.text.
        assertEquals("text", post.get("type").getAsString());
        assertEquals("Who plays Saturday?", post.getAsJsonObject("content").get("title").getAsString());
        assertEquals("The line-up is not out yet", post.getAsJsonObject("content").get("text").getAsString());
        // the wizard's result reaches my page, which shows the new post
        assertTrue(SocialSupport.until(phone, () -> phone.top() == page && Phone.texts(page).contains("The line-up is not out yet")));
    }

    /**
     * As a share target: text shared from another app opens the wizard with it; as a question it
     * is published to my page, which the app then opens.
     */
    @Test
    public void sharedTextBecomesQuestion() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Phone phone = new Phone();
        // The leading and trailing spaces check trimming: the text step must show the text without
        // them.
        Activity wizard = share(phone, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  Lost my jacket at the main stage  "));

        SocialSupport.tap(phone, SocialSupport.row(wizard, "People"));
        SocialSupport.tap(phone, SocialSupport.row(wizard, "Questions"));
        assertEquals("Lost my jacket at the main stage", ((EditText) step(wizard, PostAdd04TextFragment.class).findViewById(R.id.text)).getText().toString());
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        // The second Next passes the description step untouched. The stored content.text still
        // equals the shared text.
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        publish(phone, wizard);

        JsonObject post = postBy(me);
        assertEquals("Lost my jacket at the main stage", post.getAsJsonObject("content").get("text").getAsString());
        // After a shared post is published the app opens my page itself; settle waits and hands
        // back the activity it returns.
        Activity page = phone.settle(500);
        assertTrue(page instanceof PageActivity);
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(page).contains("Lost my jacket at the main stage")));
    }

    /**
     * As a share target: an image shared with a caption goes straight to the photo step, which uploads
     * it; the published photo post carries the uploaded photo and the caption.
     */
    @Test
    public void sharedImageBecomesPhotoPost() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        // No real provider backs this URI. The content resolver shadow serves a freshly encoded
        // 64×48 PNG whenever the app opens it.
        Uri image = Uri.parse("content://com.example.gallery/images/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier builds a new stream on every call, so each open of the URI reads the image
        // from its first byte.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        Phone phone = new Phone();
        Activity wizard = share(phone, new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image).putExtra(Intent.EXTRA_TEXT, "Sunrise set"));

        // The "1 photos selected" text shows that the single image reached the photo step. The
        // photos table is queried only after this.
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(wizard).contains("1 photos selected")));
        // The photo row is found by my numeric id, not my uuid. Its id is what the published post
        // must reference.
        String photo = Servers.store().where("photos", "user_id", String.valueOf(me.id)).get(0).get("id").getAsString();
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        // The caption sent as EXTRA_TEXT arrives in the description step.
        assertEquals("Sunrise set", ((EditText) step(wizard, PostAdd08DescriptionFragment.class).findViewById(R.id.text_1)).getText().toString());
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        publish(phone, wizard);

        JsonObject post = postBy(me);
        assertEquals("photos", post.get("type").getAsString());
        assertEquals("Sunrise set", post.getAsJsonObject("content").get("text").getAsString());
        // The uploaded photo must be the first entry of content.photos.
        assertEquals(photo, post.getAsJsonObject("content").getAsJsonArray("photos").get(0).getAsJsonObject().get("id").getAsString());
        Activity page = phone.settle(500);
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(page).contains("Sunrise set")));
    }

    /**
     * Polls: on an open poll my pick is sent with Confirm; the server counts it and the post shows the
     * results (one vote each, 50%). A closed poll shows its results and takes no vote.
     */
    @Test
    public void voteInPoll() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser"), noor = SocialSupport.other("Noor", "Bakker");
        // A null end leaves the poll with no closing time, so it is open.
        String open = pollPost(tom, "Which stage first?", null);
        // Noor's mark for answer 0 is placed straight into the store. After my vote for answer 1,
        // each answer holds 1 of 2 votes, which is 50%.
        noor.marks("poll_votes").add(vote(open, 0));
        Phone phone = new Phone();
        Activity screen = SocialSupport.start(phone, PostActivity.getStartIntent(RuntimeEnvironment.getApplication(), open, null));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Which stage first?")));
        assertTrue(Phone.texts(screen).contains("Vote"));
        assertFalse(Phone.texts(screen).contains("50%"));

        // poll_answer_2 is the second answer, "Forest", which is index 1 in vote().
        SocialSupport.tap(phone, screen.findViewById(R.id.poll_answer_2));
        SocialSupport.tap(phone, screen.findViewById(R.id.poll_confirm));
        assertTrue(SocialSupport.until(phone, () -> me.marks("poll_votes").contains(vote(open, 1))));
        // Exactly two "50%" texts are expected, one for each answer.
        assertTrue(SocialSupport.until(phone, () -> Collections.frequency(Phone.texts(screen), "50%") == 2));
        assertTrue(Phone.texts(screen).contains("Results so far"));
        // my pick is marked among the results
        assertEquals(R.drawable.bg_poll_answer_progress_selected, shadowOf(((ProgressBar) screen.findViewById(R.id.poll_answer_2_progress)).getProgressDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg_poll_answer_progress, shadowOf(((ProgressBar) screen.findViewById(R.id.poll_answer_1_progress)).getProgressDrawable()).getCreatedFromResId());

        // The end lies 3600_000 ms, one hour, in the past, so this poll is closed.
        String closed = pollPost(tom, "Best set of last year?", Store.iso(new Date(System.currentTimeMillis() - 3600_000)));
        noor.marks("poll_votes").add(vote(closed, 0));
        Activity past = SocialSupport.start(phone, PostActivity.getStartIntent(RuntimeEnvironment.getApplication(), closed, null));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(past).contains("Best set of last year?")));
        assertTrue(Phone.texts(past).contains("Results"));
        // Only Noor's vote counts here: 1 of 1 is 100%.
        assertTrue(Phone.texts(past).contains("100%"));
        SocialSupport.tap(phone, past.findViewById(R.id.poll_answer_2));
        // Confirm stays hidden after an answer is tapped. My marks still hold only the vote on the
        // open poll.
        assertEquals(View.GONE, past.findViewById(R.id.poll_confirm).getVisibility());
        assertEquals(1, me.marks("poll_votes").size());
    }

    /** A poll post by author with the answers Main and Forest, open since yesterday until end (null: no end); returns its uuid. */
    private static String pollPost(Store.User author, String question, String end) {
        // An ordinary post is created first, then its stored JSON is rewritten in place into a
        // poll, so the app reads it as one.
        String post = SocialSupport.post(author, question);
        JsonObject stored = Servers.store().find("posts", post);
        stored.addProperty("type", "poll");
        JsonObject poll = new JsonObject();
        poll.addProperty("uuid", Store.uuid());
        poll.addProperty("question", question);
        // Voting opened 86400_000 ms, one day, ago.
        poll.addProperty("voting_start", Store.iso(new Date(System.currentTimeMillis() - 86400_000L)));
        // With a null end, Gson stores a JSON null under "voting_end".
        poll.addProperty("voting_end", end);
        JsonArray answers = new JsonArray();
        // This order fixes the indices that vote() uses: Main is 0 and Forest is 1.
        for (String text : new String[]{"Main", "Forest"}) {
            JsonObject answer = new JsonObject();
            answer.addProperty("uuid", Store.uuid());
            answer.addProperty("text", text);
            answers.add(answer);
        }
        poll.add("answers", answers);
        stored.getAsJsonObject("content").add("poll", poll);
        return post;
    }

    /** The server's mark of a vote for the answer at index of post's poll. */
    private static String vote(String post, int index) {
        JsonObject poll = Servers.store().find("posts", post).getAsJsonObject("content").getAsJsonObject("poll");
        // The mark is the poll's uuid, a slash, then the answer's uuid. For example, index 1
        // yields "<poll uuid>/<Forest uuid>". It reads the stored post, so it works only after
        // pollPost.
        return poll.get("uuid").getAsString() + "/" + poll.getAsJsonArray("answers").get(index).getAsJsonObject().get("uuid").getAsString();
    }

    /**
     * Replies: a reply to a comment, with an @mention picked from the suggestions, is stored under it
     * and shows below it; a reply to a reply goes to the same top-level comment and starts with a mention
     * of the reply's author.
     */
    @Test
    public void replyToCommentAndToReply() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser"), noor = SocialSupport.other("Noor", "Bakker"), lena = SocialSupport.other("Lena", "Jansen");
        String post = SocialSupport.post(tom, "Train or bus to the festival?");
        // Noor's comment is the first stored for the post. Its uuid becomes the parent of every
        // reply below.
        assertEquals(200, SocialSupport.call(noor, "POST", "/rest-api/v1/community/posts/" + post + "/comments", "{\"text\":\"Anyone going by train?\"}"));
        String comment = str(Servers.store().where("comments", "post_uuid", post).get(0), "uuid");
        assertEquals(200, SocialSupport.call(lena, "POST", "/rest-api/v1/community/comments/" + comment + "/replies", "{\"text\":\"I am, the 9:15\"}"));
        Phone phone = new Phone();
        Activity screen = SocialSupport.start(phone, PostActivity.getStartIntent(RuntimeEnvironment.getApplication(), post, null));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Anyone going by train?")));
        assertTrue(Phone.texts(screen).contains("I am, the 9:15"));
        // The same composer field serves both replies, so its text is checked between them.
        EditText composer = screen.findViewById(R.id.text_container).findViewById(R.id.text);

        // Tapping the comment's reply area makes that comment the parent of the next send.
        SocialSupport.tap(phone, SocialSupport.row(screen, "Anyone going by train?").findViewById(R.id.reply_container));
        composer.setText("Count me in ");
        // The caret is moved to the end before "@Noor" is appended, so the caret sits right after
        // the typed mention.
        composer.setSelection(composer.length());
        composer.getText().append("@Noor");
        // The send waits until a suggestion row exists; then that suggestion is picked.
        assertTrue(SocialSupport.until(phone, () -> EventSupport.find(R.id.item_autocomplete) != null));
        SocialSupport.tap(phone, EventSupport.find(R.id.item_autocomplete));
        SocialSupport.tap(phone, screen.findViewById(R.id.action_send));
        // On screen the mention appears as the plain name "Noor Bakker", without the "@".
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("Count me in Noor Bakker")));
        JsonObject reply = Servers.store().where("comments", "created_by_uuid", me.uuid).get(0);
        assertEquals(comment, str(reply, "parent_uuid"));
        // The stored text keeps markup, starting with "<", where the mention was. The tags list
        // carries Noor's full name.
        assertTrue(str(reply, "text").startsWith("Count me in <"));
        assertTrue(reply.get("tags").toString().contains("\"name\":\"Noor Bakker\""));

        SocialSupport.tap(phone, SocialSupport.row(screen, "I am, the 9:15").findViewById(R.id.reply_container));
        // Replying to a reply prefills the composer with that reply's author's name and a trailing
        // space.
        assertEquals("Lena Jansen ", composer.getText().toString());
        composer.append("see you there");
        SocialSupport.tap(phone, screen.findViewById(R.id.action_send));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(screen).contains("@Lena Jansen see you there")));
        // Index 3 is the fourth comment stored for the post: after Noor's comment, Lena's reply
        // and my first reply.
        JsonObject second = Servers.store().where("comments", "post_uuid", post).get(3);
        // The parent is the top-level comment, not Lena's reply.
        assertEquals(comment, str(second, "parent_uuid"));
        assertTrue(str(second, "text").endsWith("> see you there"));
        // the post opened again shows the replies under the comment, the mention by name
        Activity again = SocialSupport.start(phone, PostActivity.getStartIntent(RuntimeEnvironment.getApplication(), post, null));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(again).contains("Count me in Noor Bakker")));
        RecyclerView list = again.findViewById(R.id.recycler);
        // Scrolling to the last item makes the list bind the bottom reply, which may not be laid
        // out otherwise.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(again).contains("@Lena Jansen see you there")));
    }

    /**
     * Pins: on my own page a post's options pin it (first in my feed, marked) and then unpin it
     * (back in date order); on another's page the options offer no pin.
     */
    @Test
    public void pinAndUnpinOnOwnPage() throws Exception {
        Store.User me = SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        String old = SocialSupport.post(me, "Old news");
        // Back-dating "Old news" by one hour makes date order "Fresh news" first and "Old news"
        // second.
        Servers.store().find("posts", old).addProperty("created_at", Store.iso(new Date(System.currentTimeMillis() - 3600_000)));
        SocialSupport.post(me, "Fresh news");
        Phone phone = new Phone();
        Activity page = SocialSupport.start(phone, PageActivity.getStartIntent(RuntimeEnvironment.getApplication(), me.uuid));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(page).contains("Old news")));
        assertTrue(before(page, "Fresh news", "Old news"));

        SocialSupport.tap(phone, SocialSupport.row(page, "Old news").findViewById(R.id.details_post));
        Dialog options = ShadowDialog.getLatestDialog();
        // option_4 is the pin entry. Its label follows the post's current pin state.
        assertEquals("Pin post", ((TextView) options.findViewById(R.id.option_4)).getText().toString());
        SocialSupport.tap(phone, options.findViewById(R.id.option_4));
        // The store is read under its monitor, since the server side may change the post while
        // this polls. The has() check is needed because is_pinned may be absent before the first
        // pin.
        assertTrue(SocialSupport.until(phone, () -> { synchronized (Servers.store()) { return Servers.store().find("posts", old).has("is_pinned") && Servers.store().find("posts", old).get("is_pinned").getAsBoolean(); } }));
        assertTrue(SocialSupport.until(phone, () -> before(page, "Old news", "Fresh news")));
        assertEquals(View.VISIBLE, SocialSupport.row(page, "Old news").findViewById(R.id.pin).getVisibility());

        SocialSupport.tap(phone, SocialSupport.row(page, "Old news").findViewById(R.id.details_post));
        options = ShadowDialog.getLatestDialog();
        assertEquals("Unpin post", ((TextView) options.findViewById(R.id.option_4)).getText().toString());
        SocialSupport.tap(phone, options.findViewById(R.id.option_4));
        // has() is no longer needed here, because is_pinned was set by the pin above.
        assertTrue(SocialSupport.until(phone, () -> { synchronized (Servers.store()) { return !Servers.store().find("posts", old).get("is_pinned").getAsBoolean(); } }));
        assertTrue(SocialSupport.until(phone, () -> before(page, "Fresh news", "Old news")));
        assertEquals(View.GONE, SocialSupport.row(page, "Old news").findViewById(R.id.pin).getVisibility());

        SocialSupport.post(tom, "Tom's news");
        Activity his = SocialSupport.start(phone, PageActivity.getStartIntent(RuntimeEnvironment.getApplication(), tom.uuid));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(his).contains("Tom's news")));
        SocialSupport.tap(phone, SocialSupport.row(his, "Tom's news").findViewById(R.id.details_post));
        // On another user's page the pin entry is hidden, not just relabelled.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.option_4).getVisibility());
    }

    /** Links: a post's link given without a scheme ("www.…") opens in the in-app web view at that site. */
    @Test
    public void postLinkWithoutSchemeOpensSite() throws Exception {
        SocialSupport.signIn("Mia", "Stone");
        Store.User tom = SocialSupport.other("Tom", "Visser");
        String post = SocialSupport.post(tom, "Line-up is out");
        // The stored url has no scheme, which is the case under test.
        Servers.store().find("posts", post).getAsJsonObject("content").addProperty("url", "www.site.example/lineup");
        Phone phone = new Phone();
        Activity page = SocialSupport.start(phone, PageActivity.getStartIntent(RuntimeEnvironment.getApplication(), tom.uuid));
        assertTrue(SocialSupport.until(phone, () -> Phone.texts(page).contains("Line-up is out")));
        Activity web = SocialSupport.tap(phone, SocialSupport.row(page, "Line-up is out").findViewById(R.id.link_container));
        assertTrue(web instanceof WebViewActivity);
        Uri opened = Uri.parse(web.getIntent().getStringExtra("com.bravelin.extra.URL"));
        assertEquals("www.site.example", opened.getHost());
        assertEquals("/lineup", opened.getPath());
    }

    /** Whether the screen shows first above second, both shown. */
    private static boolean before(Activity screen, String first, String second) {
        List<String> texts = Phone.texts(screen);
        // indexOf finds first occurrences. For example, ["Old news","Fresh news"] gives true for
        // ("Old news","Fresh news"). If either text is missing, the result is false.
        return texts.contains(first) && texts.contains(second) && texts.indexOf(first) < texts.indexOf(second);
    }

    private static String str(JsonObject o, String key) {
        // A missing key makes get return null, so the call fails with an exception instead of
        // returning a value.
        return o.get(key).getAsString();
    }

    /** Hands the app a share intent as another app's share sheet does: to the activity that takes it. */
    private static Activity share(Phone phone, Intent send) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's own activities. The resolved class is then
        // set explicitly, as a share sheet does once a target is chosen.
        ResolveInfo target = app.getPackageManager().resolveActivity(send.setPackage(app.getPackageName()), 0);
        Activity screen = SocialSupport.start(phone, send.setClassName(app, target.activityInfo.name));
        // The share target must be the wizard; the callers go on to drive its steps.
        assertTrue(screen instanceof PostAddActivity);
        return screen;
    }

    /**
     * Publish on the wizard's last step: the first press to no further groups asks once to publish in more
     * groups (OK), the next publishes and the wizard closes.
     */
    private static void publish(Phone phone, Activity wizard) throws InterruptedException {
        // The first press on the last step, with no further groups chosen, must show the
        // more-groups prompt instead of publishing.
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof PublishInMoreGroupsInfoDialog);
        SocialSupport.tap(phone, more.findViewById(R.id.ok_button));
        // After OK, the second press publishes. The wizard finishing marks the end of the flow.
        SocialSupport.tap(phone, wizard.findViewById(R.id.next));
        assertTrue(SocialSupport.until(phone, wizard::isFinishing));
    }

    /** The one post author published, as the server stores it. */
    private static JsonObject postBy(Store.User author) {
        List<JsonObject> posts = Servers.store().where("posts", "created_by_uuid", author.uuid);
        // Zero or several stored posts both fail the test here.
        assertEquals(1, posts.size());
        return posts.get(0);
    }

    /** The view of the wizard's step of type. */
    private static View step(Activity wizard, Class<? extends Fragment> type) {
        List<Fragment> fragments = ((FragmentActivity) wizard).getSupportFragmentManager().getFragments();
        // The first fragment of the given type wins. Its view is null if that step has not been
        // created yet.
        for (Fragment fragment : fragments) if (type.isInstance(fragment)) return fragment.getView();
        // The message lists the fragments that were present, which shows which step the wizard is
        // actually on.
        throw new AssertionError("no step " + type.getSimpleName() + " in " + fragments);
    }
}
