/*
 * Shows one step of a post-creation flow in which the user enters a description, an optional web
 * address and whether comments are allowed, then stores them in the activity's shared post data.
 * onCreateView reads titles, hints, limits and optional flags from the arguments, fills the views
 * from the description that the accessor pulls out of the shared data, and sets up a keyboard
 * listener that hides titles and footer while typing. accept calls validate, writes a new
 * description back through the accessor, and posts the updated data and a transition request on
 * the repository bus. The keyboard listener must be attached in onResume and detached in onPause.
 */
package com.bravelin.view.fragment.community;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.FragmentActivity;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.ClipboardHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;

import java.util.Locale;

// ================================================================================ //

public class PostAdd08DescriptionFragment extends PostAddBaseFragment
    implements View.OnClickListener
{
    // ============================================================================ //
    // CONSTANTS //
    // ============================================================================ //

    public static final int Text3CommentsEnabled = 0;
    /**
     * Segment positions of the comments selector: position 0 means comments enabled and position 1
     * means disabled. setText3 and getText3 translate between these positions and the boolean
     * stored in the description.
     */
    public static final int Text3CommentsDisabled = 1;

    // ============================================================================ //
    // VARIABLES //
    // ============================================================================ //

    private View root;
    private View mText1Container;
    private EditText mText1;
    private View mText2Container;
    private TextView mText2;
    private View mText3Container;
    private SegmentedButtonGroup mText3;
    private View mFooterContainer;
    private TextView mTitle1;
    private TextView mTitle2;
    private TextView mTitle3;
    private KeyboardLayoutListener mKeyboardListener;

    /**
     * Resource ids for titles and hints, and character limits, all copied from the arguments in
     * onCreateView. A limit of Integer.MAX_VALUE means no length filter is installed.
     */
    private int title1;
    private int hint1;
    private int maxLength1;
    private int title2;
    private int hint2;
    private int maxLength2;
    private int title3;
    /**
     * When false, validate rejects the matching text field if its value is empty after trimming.
     */
    private boolean optional1;
    private boolean optional2;

    // ============================================================================ //
    // CREATION //
    // ============================================================================ //

    public static PostAdd08DescriptionFragment instance(
        int text1, int text2, boolean optional1, int maxLength1,
        int text3, int text4, boolean optional2, int maxLength2,
        int text5)
    {
        // Each value goes under its own key so onCreateView can read it back. text1 and text2
        // become title and hint of the first field, text3 and text4 title and hint of the address
        // field, and text5 the title of the comments selector.
        PostAdd08DescriptionFragment instance = new PostAdd08DescriptionFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("com.bravelin.extra.TEXT1", text1);
        arguments.putInt("com.bravelin.extra.TEXT2", text2);
        arguments.putInt("com.bravelin.extra.EXTRA_MAX_1", maxLength1);
        arguments.putInt("com.bravelin.extra.TEXT3", text3);
        arguments.putInt("com.bravelin.extra.TEXT4", text4);
        arguments.putInt("com.bravelin.extra.EXTRA_MAX_2", maxLength2);
        arguments.putInt("com.bravelin.extra.TEXT5", text5);
        arguments.putBoolean("com.bravelin.extra.EXTRA_BOOLEAN1", optional1);
        arguments.putBoolean("com.bravelin.extra.EXTRA_BOOLEAN2", optional2);

        instance.setArguments(arguments);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();
        root = inflater.inflate(
            R.layout.fragment_post_add_08_description,
            container, false);

        // Without an activity or arguments the layout is returned unbound. The view fields and
        // keyboard listener then stay null, which the null checks in onResume, onPause and the
        // getters account for.
        if (activity == null) { return root; }
        Bundle args = getArguments();
        if (args == null) { return root; }

        // Defaults apply only when a key is absent; instance always stores every key.
        title1 = args.getInt("com.bravelin.extra.TEXT1", R.string.empty);
        hint1 = args.getInt("com.bravelin.extra.TEXT2", R.string.empty);
        maxLength1 = args.getInt("com.bravelin.extra.EXTRA_MAX_1", Integer.MAX_VALUE);
        title2 = args.getInt("com.bravelin.extra.TEXT3", R.string.empty);
        hint2 = args.getInt("com.bravelin.extra.TEXT4", R.string.empty);
        maxLength2 = args.getInt("com.bravelin.extra.EXTRA_MAX_2", Integer.MAX_VALUE);
        title3 = args.getInt("com.bravelin.extra.TEXT5", R.string.empty);
        optional1 = args.getBoolean("com.bravelin.extra.EXTRA_BOOLEAN1", false);
        optional2 = args.getBoolean("com.bravelin.extra.EXTRA_BOOLEAN2", false);

        // Fonts are applied to the whole inflated tree before individual views are bound.
        FontHelper.setTypeface(root);

        this.mTitle1 = root.findViewById(R.id.title_1);
        ViewHelper.setOrHide(this.mTitle1, title1);
        this.mTitle2 = root.findViewById(R.id.title_2);
        ViewHelper.setOrHide(this.mTitle2, title2);
        this.mTitle3 = root.findViewById(R.id.title_3);
        ViewHelper.setOrHide(this.mTitle3, title3);

        // The accessor substitutes a new Description when the shared data holds none, so the
        // fields below start from that empty object.
        PostAdd.Description description = accessor.get(this);

        this.mText1Container = root.findViewById(R.id.text_1_container);
        this.mText1 = root.findViewById(R.id.text_1);
        this.mText1.setHint(hint1);
        this.mText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                CharSequence s, int start, int count, int after)
            { }

            @Override
            public void onTextChanged(
                CharSequence s, int start, int before, int count)
            { }

            // Every edit re-runs updateValidationLayout, so validation state follows typing.
            @Override
            public void afterTextChanged(
                Editable s)
            { updateValidationLayout(); }
        });
        // LengthFilter replaces any filters the layout set. Because it is installed before
        // setText1, a stored value longer than maxLength1 is cut to that length when filled in.
        if (maxLength1 != Integer.MAX_VALUE)
        {
            this.mText1.setFilters(
                new InputFilter[] {
                new InputFilter.LengthFilter(maxLength1)
            } );
        }
        // Filling the field after the watcher is attached means the initial value also triggers
        // updateValidationLayout.
        setText1(description == null
            ? "" : description.text1,
            true);
        // Each input container follows its title: if setOrHide left the title hidden, the whole
        // input is hidden too.
        ViewHelper.setVisible(mText1Container,
            ViewHelper.anyVisible(this.mTitle1));

        this.mText2Container = root.findViewById(R.id.text_2_container);
        this.mText2 = root.findViewById(R.id.text_2);
        this.mText2.setHint(hint2);
        this.mText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                CharSequence s, int start, int count, int after)
            { }

            @Override
            public void onTextChanged(
                CharSequence s, int start, int before, int count)
            { }

            @Override
            public void afterTextChanged(
                Editable s)
            { updateValidationLayout(); }
        });
        if (maxLength2 != Integer.MAX_VALUE)
        {
            this.mText2.setFilters(
                new InputFilter[] {
                new InputFilter.LengthFilter(maxLength2)
            } );
        }
        setText2(description == null
            ? "" : description.text2,
            true);

        this.mText3Container = root.findViewById(R.id.text_3_container);
        this.mText3 = root.findViewById(R.id.text_3);
        setText3(
            description != null && description.comments_enabled,
            true);
        ViewHelper.setVisible(mText3Container,
            ViewHelper.anyVisible(this.mTitle3));

        // The visibility of the address container also decides, in validate, whether the URL check
        // runs.
        ViewHelper.setVisible(mText2Container,
            ViewHelper.anyVisible(this.mTitle2));

        this.mFooterContainer = root.findViewById(R.id.footer);
        // Hides titles and footer while the soft keyboard is open and restores them when it
        // closes.
        this.mKeyboardListener = new KeyboardLayoutListener(root)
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

            private void toggleKeyboardVisible(boolean visible)
            {
                // Only act when the footer state does not yet reflect the keyboard state
                if (ViewHelper.anyVisible(mFooterContainer) != visible)
                {
                    return;
                }

                // Titles come back only if they hold text, so titles hidden by setOrHide stay
                // hidden. Example: the keyboard opens while the footer is shown, so anyVisible is
                // true and equals visible, and titles and footer are hidden; a repeated shown
                // event then finds the footer hidden and returns.
                ViewHelper.setVisible(mTitle1,
                    !TextUtils.isEmpty(mTitle1.getText()) && !visible);
                ViewHelper.setVisible(mTitle2,
                    !TextUtils.isEmpty(mTitle2.getText()) && !visible);
                ViewHelper.setVisible(mTitle3,
                    !TextUtils.isEmpty(mTitle3.getText()) && !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);

                // toggleFooter gets the same value as the footer container, and the validation
                // layout is refreshed afterwards.
                toggleFooter(!visible);
                updateValidationLayout();
            }
        };

        ViewHelper.setClickListener(this, root.findViewById(R.id.paste_2));

        return root;
    }

    // ============================================================================ //
    // NAVIGATION //
    // ============================================================================ //

    @Override
    public void onResume()
    {
        super.onResume();

        if (this.mKeyboardListener != null)
        {
            // The listener is attached after super.onResume and detached before super.onPause, so
            // layout changes are only watched while the fragment is resumed. The null check covers
            // the early return in onCreateView.
            this.mKeyboardListener.attach();
        }
    }

    @Override
    public void onPause()
    {
        if (this.mKeyboardListener != null)
        {
            this.mKeyboardListener.detach();
        }
        super.onPause();
    }

    // ============================================================================ //
    // CLICK LISTENER //
    // ============================================================================ //

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.paste_2)
        {
            FragmentActivity activity = getActivity();
            if (activity == null) { return; }
            // The clipboard text replaces the whole address field. clearFocus then drops focus
            // from both fields and hides the keyboard.
            String text = ClipboardHelper.paste(activity);

            setText2(text, false);

            clearFocus();
        }
    }

    // ============================================================================ //
    // ACCEPTANCE //
    // ============================================================================ //

    @Override
    public boolean validate()
    {
        boolean valid = true;

        // The first check assigns and later checks combine with &=, so any failure sticks. The
        // emptiness check for the address field applies whether or not its container is shown.
        if (! optional1)
        {
            valid = ! TextUtils.isEmpty(getText1());
        }

        if (! optional2)
        {
            valid &= ! TextUtils.isEmpty(getText2());
        }

        // The URL check runs only for a shown, non-empty address, so an optional blank address
        // passes. Example: " Example.COM " is trimmed and lowercased to "example.com", which
        // WEB_URL matches. Locale.US keeps the case mapping independent of the device language.
        if (ViewHelper.anyVisible(mText2Container))
        {
            String text2 = getText2();
            if (! TextUtils.isEmpty(text2))
            {
                valid &= PatternsCompat.WEB_URL.matcher(
                        text2.trim().toLowerCase(Locale.US))
                    .matches();
            }
        }

        return valid;
    }

    @Override
    public boolean accept()
    {
        // On failure the root view shakes and nothing is stored or posted.
        if (! validate())
        {
            ViewHelper.shake(root);
            return false;
        }

        // A fresh Description is built from the trimmed field values and the selector position. It
        // is written into the shared data before that data is posted, and the transition request
        // with argument 1 is posted last.
        PostAdd.Description description = new PostAdd.Description();
        description.text1 = getText1();
        description.text2 = getText2();
        description.comments_enabled = getText3();

        this.accessor.set(this, description);

        CommunityRepository
            .instance()
            .getBus()
            .post(getActivityData());

        CommunityRepository
            .instance()
            .getBus()
            .post(new PostAddTabsPagerAdapter.TransitionRequest(1));

        return true;
    }

    // ============================================================================ //
    // GETTERS & SETTERS //
    // ============================================================================ //

    private final GetterSetterWithSource<
        PostAdd.Description,
        PostAdd08DescriptionFragment> accessor =
            new GetterSetterWithSource<
                PostAdd.Description,
                PostAdd08DescriptionFragment>()
    {
        // Reads the description from the activity's shared data. When none is stored it returns a
        // new empty one without storing it, so the shared data is unchanged until set is called.
        @Override
        public PostAdd.Description get(
            PostAdd08DescriptionFragment source)
        {
            PostAdd.Description description =
                source.getActivityData()._description;
            if (description == null)
            {
                return new PostAdd.Description();
            }
            return description;
        }

        // Writes the description into the shared packet and hands the packet back through
        // setActivityData.
        @Override
        public void set(
            PostAdd08DescriptionFragment source,
            PostAdd.Description description)
        {
            PostAdd packet = source.getActivityData();
            packet._description = description;
            source.setActivityData(packet);
        }
    };

    // ============================================================================ //

    private void setText1(
        String text,
        boolean updateLayout)
    {
        this.mText1.setText(text);
    }

    private String getText1()
    {
        // Returns null when the view was never bound, otherwise the trimmed text, so input made
        // only of whitespace counts as empty in validate.
        if (mText1 == null) { return null; }
        if (mText1.getText() == null) { return null; }

        return mText1.getText().toString().trim();
    }

    // ============================================================================ //

    private void setText2(
        String text,
        boolean updateLayout)
    {
        this.mText2.setText(text);
    }

    private String getText2()
    {
        if (mText2 == null) { return null; }
        if (mText2.getText() == null) { return null; }

        return mText2.getText().toString().trim();
    }

    // ============================================================================ //

    private void setText3(
        boolean enabled,
        boolean updateLayout)
    {
        // The library's second argument is the animate flag, so the initial fill from
        // onCreateView, with updateLayout true, jumps to the segment without animation.
        int position = enabled
            ? Text3CommentsEnabled
            : Text3CommentsDisabled;

        this.mText3.setPosition(position, ! updateLayout);
    }

    private boolean getText3()
    {
        // An unbound selector reads as comments disabled.
        int position = mText3 == null
            ? Text3CommentsDisabled
            : mText3.getPosition();

        return position == Text3CommentsEnabled;
    }

    // ============================================================================ //

    private void clearFocus()
    {
        // Both text fields lose focus before the keyboard is hidden for the current activity.
        mText1.clearFocus();
        mText2.clearFocus();

        BaseActivity.hideKeyboard(getActivity());
    }

    @Override
    public boolean isFooterVisible()
    {
        // This step always reports its footer as visible.
        return true;
    }
}
