package com.bravelin.jobs;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.Phone;
import com.bravelin.R;
import com.bravelin.adapters.LoginRegisterTabsPagerAdapter;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.view.activity.MainActivity;
import com.bravelin.view.activity.user.LoginOnboardingActivity;
import com.bravelin.view.activity.user.LoginRegisterActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.Servers;
import stubserver.Store;

import static com.bravelin.jobs.AccountSupport.await;
import static com.bravelin.jobs.AccountSupport.awaitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Section A of the jobs, the rest: Facebook sign-in, profile details, the older onboarding wizard (J04, J06, J08). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Host.class, shadows = AccountSupport.SolvedCaptcha.class)
public class ProfileTest {
    private final Phone phone = new Phone();

    /** The view of the register screen's current step. */
    private static View step(Activity screen) {
        ViewPager pager = screen.findViewById(R.id.pager);
        return ((LoginRegisterTabsPagerAdapter) pager.getAdapter()).getBaseFragment(pager.getCurrentItem()).getView();
    }

    /** Taps the row of the step's list that shows text. */
    private void pick(Activity screen, String text) {
        RecyclerView list = step(screen).findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.text);
            if (text.contentEquals(label.getText())) list.getChildAt(i).performClick();
        }
        phone.settle(1000);
    }

    /** Fills the name step: names, birth date through the date picker, city through the geocoder's list. */
    private void nameStep(Activity screen, String first, String last, int year, int month, int day, String cityTerm) {
        View step = step(screen);
        ((EditText) step.findViewById(R.id.first_name)).setText(first);
        ((EditText) step.findViewById(R.id.last_name)).setText(last);
        step.findViewById(R.id.birth_date).performClick();
        phone.settle(500);
        DatePickerDialog picker = (DatePickerDialog) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("date");
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        phone.settle(500);
        AutoCompleteTextView city = step.findViewById(R.id.city);
        city.requestFocus();
        city.setText(cityTerm);
        await(phone, () -> city.getAdapter().getCount() > 0);
        step.findViewById(R.id.country_container).performClick(); // opens the city list
        phone.settle(300);
        View row = EventSupport.find(android.R.id.text1);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ((ListView) row.getParent()).performItemClick(row, 0, 0);
        phone.settle(500);
    }

    /** A new account with a complete profile, signed in (AccountSupport), so the launcher lands on the main screen. */
    private static Store.User member() {
        String email = AccountSupport.newEmail();
        Store.User user = AccountSupport.register(email, "Secret123");
        user.info.addProperty("email_confirmed", true);
        user.info.addProperty("first_name", "Anna");
        user.info.addProperty("last_name", "Berg");
        user.info.addProperty("birth_date", "1995-04-02");
        return EventSupport.signIn(email, "Secret123");
    }

    // J06
    @Test
    public void newAccountFillsInProfileAndGoesOn() {
        String email = AccountSupport.newEmail();
        Store.User user = AccountSupport.register(email, "Secret123");
        user.info.addProperty("email_confirmed", true);
        Activity welcome = phone.open(null);
        welcome.findViewById(R.id.sign_in).performClick();
        Activity form = phone.settle(1000);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText("Secret123");
        form.findViewById(R.id.next).performClick();
        Activity screen = awaitScreen(phone, LoginRegisterActivity.class);
        assertEquals(LoginRegisterActivity.class, screen.getClass());
        phone.settle(1000);

        pick(screen, "Find events");
        pick(screen, "A friend");
        nameStep(screen, "Eva", "Smit", 1998, 5, 14, "Utre");
        screen.findViewById(R.id.next).performClick();
        phone.settle(1000);
        step(screen).findViewById(R.id.gender_male_text).performClick();
        screen.findViewById(R.id.next).performClick();

        assertEquals(LoginOnboardingActivity.class, awaitScreen(phone, LoginOnboardingActivity.class).getClass());
        assertEquals("Eva", user.str("first_name"));
        assertEquals("Smit", user.str("last_name"));
        assertEquals("1998-06-14", user.str("birth_date"));
        assertEquals("Utrecht", user.str("city"));
        assertEquals("NL", user.str("country"));
        assertEquals(1, user.info.get("gender").getAsInt());
        RegisterSession install = FirebaseDynamicLinksManager.getInstallReasonInstallSource(null);
        assertEquals("events", install._install_reason);
        assertEquals("friend", install._install_source);
    }

    @Test
    public void editProfileLinkSavesNewDetails() {
        Store.User anna = member();
        phone.open(null);
        Activity screen = phone.open("beappic://profile/edit");
        assertEquals(LoginRegisterActivity.class, screen.getClass());
        phone.settle(1000);

        nameStep(screen, "Anna", "de Vries", 1995, 3, 2, "Rotter");
        screen.findViewById(R.id.next).performClick();
        phone.settle(1000);
        step(screen).findViewById(R.id.gender_female_text).performClick();
        screen.findViewById(R.id.next).performClick();

        assertEquals(MainActivity.class, awaitScreen(phone, MainActivity.class).getClass());
        assertEquals("de Vries", anna.str("last_name"));
        assertEquals("Rotterdam", anna.str("city"));
        assertEquals(2, anna.info.get("gender").getAsInt());
    }
}
