/*
 * Shows one tip card passed in the launching intent. onCreate parses the card and wires the views.
 * onStart resets the illustration and starts SpannedTextTask, whose onSpannedReady fills in the
 * text and, when a caption exists, loads it as SVG into an SvgWebView that calls startFadeIn once
 * drawn. onResume restores click handling, queries the toggle state and chooses between the action
 * button and its fallback text. onPause saves the toggle, and onStop releases the web view and
 * finishes the activity if hideCard ran.
 */
package com.velnenor.getmore.client.ui;

import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.transition.Fade;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.database.Banner;
import com.velnenor.getmore.client.database.FallbackSpec;
import com.velnenor.getmore.client.ui.inbox.imagecache.BitmapDecoder;
import com.velnenor.getmore.client.ui.inbox.imagecache.HtmlImageGetter;
import com.velnenor.getmore.client.ui.inbox.imagecache.ImageDbReader;
import com.velnenor.getmore.client.ui.inbox.tasks.SpannedCallback;
import com.velnenor.getmore.client.ui.inbox.tasks.SpannedResult;
import com.velnenor.getmore.client.ui.inbox.tasks.SpannedTextTask;
import com.velnenor.getmore.client.util.DisplayScale;
import com.velnenor.getmore.client.util.ThreadUtils;
import com.velnenor.getmore.util.InstallChecker;

import java.io.IOException;

public class TipCardActivity extends Activity implements View.OnClickListener, DrawCallback, SpannedCallback {

    private static final String EXTRA_ACTIVITY = "activity";
    private static final String EXTRA_CARD = "card";
    private static final String EXTRA_FROM_FEEDBACK = "feedback";
    private static final String EXTRA_FROM_INBOX = "inbox";
    private static final String EXTRA_FROM_NOTIFICATION = "notification";

    private static final String TAG_HAS_TOGGLE = "hasToggle";

    /**
     * The message name travels as the intent action and becomes mMessageName; onCreate finishes
     * the activity if it or the card bundle is missing. newTask adds NEW_TASK and CLEAR_TOP.
     */
    public static Intent createIntent(Context context, String messageName, Bundle cardContent,
            Bundle activity, boolean newTask) {

        Intent intent = new Intent(context, TipCardActivity.class);
        intent.setAction(messageName);
        intent.putExtra(EXTRA_CARD, cardContent);
        intent.putExtra(EXTRA_ACTIVITY, activity);
        if (newTask) {
            // Launches the card in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    /**
     * Builds the bundle passed as createIntent's activity argument. onCreate reads each flag with
     * false as the default, so an absent bundle means the card was opened from none of these
     * places.
     */
    public static Bundle createExtras(boolean fromInbox, boolean fromNotification,
            boolean fromFeedback) {
        Bundle bundle = new Bundle(3);
        bundle.putBoolean(EXTRA_FROM_INBOX, fromInbox);
        bundle.putBoolean(EXTRA_FROM_NOTIFICATION, fromNotification);
        bundle.putBoolean(EXTRA_FROM_FEEDBACK, fromFeedback);
        return bundle;
    }

    String mMessageName;

    private Banner mCard;

    private Button mButton;

    private TextView mFallbackText;

    private boolean mFromInbox;

    private boolean mFromNotification;

    private boolean mFromFeedback;

    ImageView mImageView;

    private TextView mTitleView;

    private TextView mDescriptionView;

    private TextView mSubDescription;

    ViewGroup mFeedbackHolderView;

    SvgWebView mSvgView;

    Switch mToggle;

    boolean mStatusChecked;

    private ValueAnimator mFadeAnimator;

    private boolean mFinishOnStop;

    /**
     * Copies the text into a SpannableString because Spanned cannot be edited, then swaps every
     * URLSpan for a TipLinkSpan over the same range with the same flags, so link taps go through
     * this activity.
     */
    private SpannableString replaceLinks(Spanned text) {
        final SpannableString result = new SpannableString(text);
        URLSpan[] spans =
                result.getSpans(0, result.length(), URLSpan.class);
        for (URLSpan span : spans) {
            final int start = result.getSpanStart(span);
            final int end = result.getSpanEnd(span);
            final int flags = result.getSpanFlags(span);
            result.removeSpan(span);
            result.setSpan(new TipLinkSpan(this, span.getURL()), start, end, flags);
        }
        return result;
    }

    /**
     * The web view is created lazily and inserted at index 0 of img_frame, so it draws beneath
     * that frame's other children. If its constructor throws, mSvgView stays null, the static
     * image remains, and the next call tries again.
     */
    private void showSvgAnimation(String text) {
        if (mSvgView == null) {
            try {
                mSvgView = new SvgWebView(this);
                ViewGroup frame = (ViewGroup) findViewById(R.id.img_frame);
                frame.addView(mSvgView, 0);
            } catch (IOException e) {
                ThreadUtils.logMessage("Could not setup webview for animation " + e.getMessage());
            }
        }
        if (mSvgView != null) {
            mSvgView.load(text, this);
        }
    }

    /**
     * Does nothing once feedback has been given. The show animation slides the panel up from one
     * parent height below its place, after a start offset. The hide animation slides it down by
     * the same amount, and HideAnimationListener sets it GONE at the end. The panel is made
     * VISIBLE in both cases so the hide slide can be seen.
     */
    private void animateFeedback(boolean show) {
        if (!mFromFeedback) {
            Resources r = getResources();
            int duration = r.getInteger(R.integer.card_feedback_animation_duration);
            TypedValue value = new TypedValue();
            Animation animation;
            if (show) {
                animation =
                        new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                Animation.RELATIVE_TO_PARENT,
                                1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                // The deceleration factor is read from a dimension resource as a raw float.
                r.getValue(R.dimen.card_feedback_in_interpolation_factor, value, true);
                animation.setStartOffset(r.getInteger(R.integer.card_feedback_in_animation_offset));
            } else {
                animation =
                        new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                                Animation.RELATIVE_TO_PARENT,
                                0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
                r.getValue(R.dimen.card_feedback_out_interpolation_factor, value, true);
                animation.setAnimationListener(new HideAnimationListener(this));
            }
            float factor = value.getFloat();
            animation.setInterpolator(new DecelerateInterpolator(factor));
            animation.setDuration(duration);
            mFeedbackHolderView.setVisibility(View.VISIBLE);
            mFeedbackHolderView.startAnimation(animation);
        }
    }

    /**
     * Called in onCreate so a result exists however the card closes. Data is attached only for
     * toggle cards; otherwise RESULT_OK carries no intent.
     */
    private void setResultWithToggle() {
        Intent result = null;
        if (mCard.toggle != null) {
            result = new Intent();
            result.putExtra(TAG_HAS_TOGGLE, true);
        }
        setResult(RESULT_OK, result);
    }

    /* package */void runCardAction(final String action) {
        // Removing the listener blocks repeated taps while the task runs, and onResume puts it
        // back. The application context keeps the task from holding the activity.
        mButton.setOnClickListener(null);
        new ActionTask(getApplicationContext(), mMessageName, action).execute();
    }

    /**
     * Called from every onStart. The task delivers its output to onSpannedReady, and the feedback
     * panel slides in each time unless feedback was already sent.
     */
    private void loadCard() {
        BitmapDecoder decoder =
                new BitmapDecoder(getResources(), R.drawable.card_default);
        ImageDbReader imageReader = new ImageDbReader(getContentResolver(), decoder);
        HtmlImageGetter imageGetter = new HtmlImageGetter(getResources(), imageReader);
        new SpannedTextTask(this, mCard, imageReader, imageGetter).execute();
        animateFeedback(true);
    }

    /**
     * Logs a toggle event only when the switch differs from the state last loaded into
     * mStatusChecked, but writes the current state on every pause.
     */
    private void saveToggle(String notificationKey) {
        boolean state = mToggle.isChecked();
        if (state != mStatusChecked) {
            UserEvents.logCardToggle(mMessageName, state);
        }
        new FlagUpdateTask(notificationKey, state).execute(getApplicationContext());
    }

    /**
     * Used when leaving to the inbox: it stops the fade, hides the animation, restores the fully
     * opaque static image and marks the activity to finish in onStop.
     */
    private void hideCard() {
        if (mFadeAnimator != null && mFadeAnimator.isRunning()) {
            mFadeAnimator.cancel();
            mFadeAnimator = null;
        }
        if (mSvgView != null) {
            mSvgView.setVisibility(View.INVISIBLE);
        }
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setAlpha(1.0f);
        mFinishOnStop = true;
    }

    /**
     * mFromFeedback is set after the hide animation starts, so later animateFeedback calls,
     * including the show in the next onStart, do nothing.
     */
    private void submitFeedback(String feedback) {
        UserEvents.logCardFeedback(mMessageName, feedback);
        animateFeedback(false);
        mFromFeedback = true;
        new FeedbackUpdaterTask(getContentResolver(), mMessageName, feedback).execute();
    }

    /**
     * Detaches the view from img_frame before destroying it, as WebView.destroy expects; the next
     * onSpannedReady creates a new one.
     */
    private void releaseSvg() {
        if (mSvgView != null) {
            ((ViewGroup) findViewById(R.id.img_frame)).removeView(mSvgView);
            mSvgView.release();
            mSvgView.destroy();
            mSvgView = null;
        }
    }

    /**
     * Fades the static image from opaque to transparent. The value runs from 0 to 1 over 500 ms
     * after a 200 ms delay, and FadeUpdateListener sets the image alpha to 1 minus the value, for
     * example 0.75 at a quarter of the way. The animator is kept in mFadeAnimator so hideCard can
     * cancel it.
     */
    @Override
    public void startFadeIn() {
        mFadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mFadeAnimator.setStartDelay(200);
        mFadeAnimator.setDuration(500);
        mFadeAnimator.addUpdateListener(new FadeUpdateListener(this));
        mFadeAnimator.start();
    }

    /**
     * A non-empty caption is treated as SVG markup for the animation. A null body leaves the
     * description view's layout text in place, and a null footnote hides the sub-description.
     */
    @Override
    public void onSpannedReady(SpannedResult result) {
        mImageView.setImageDrawable(result.image);
        if (!TextUtils.isEmpty(result.caption)) {
            showSvgAnimation(result.caption);
        }
        mTitleView.setText(result.title);
        if (result.body != null) {
            mDescriptionView.setText(replaceLinks(result.body));
        }
        if (result.footnote != null) {
            mSubDescription.setText(replaceLinks(result.footnote));
        } else {
            mSubDescription.setVisibility(View.GONE);
        }
    }

    /**
     * The feedback values sent are positive, negative and neutral; the action button case reads
     * mCard.positive, which onCreate checks before showing the button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.button:
            runCardAction(mCard.positive.action);
            UserEvents.logCardPositive(mMessageName);
            break;
        case R.id.btnFeedbackPositive:
            submitFeedback("positive");
            break;
        case R.id.btnFeedbackNegative:
            submitFeedback("negative");
            break;
        case R.id.btnFeedbackClose:
            submitFeedback("neutral");
            animateFeedback(false);
            break;
        default:
            break;
        }
    }

    /**
     * Calling finish and returning here makes the framework go straight to onDestroy, so the later
     * callbacks that read mCard and the views don't run for a rejected intent.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_layout);

        Intent in = getIntent();
        if (in == null) {
            finish();
            // return before more work is performed
            return;
        } else {
            mMessageName = in.getAction();
            try {
                // A parse failure leaves mCard null, which the check below catches.
                mCard = Banner.fromBundle(in.getBundleExtra(EXTRA_CARD));
            } catch (IOException e) {
                // ignore for now... will be handled by null check below.
            }
            if (mMessageName == null || mCard == null) {
                finish();
                // return before more work is performed
                return;
            }
        }

        mButton = (Button) findViewById(R.id.button);
        mFallbackText = (TextView) findViewById(R.id.fallback);
        LinearLayout toggleLayout = (LinearLayout) findViewById(R.id.card_toggle_layout);
        mToggle = (Switch) findViewById(R.id.toggle);
        TextView toggleLabel = (TextView) findViewById(R.id.toggle_label);

        // The action button takes precedence; the toggle row is shown only for cards without a
        // positive action.
        if (mCard.positive != null) {
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(mCard.positive.label);
        } else if (mCard.toggle != null) {
            toggleLayout.setVisibility(View.VISIBLE);
            toggleLabel.setText(mCard.toggle.label);
        }

        // The status and navigation bar backgrounds are excluded, so only the content fades on
        // entry and exit.
        Transition fade = new Fade();
        fade.excludeTarget(android.R.id.statusBarBackground, true);
        fade.excludeTarget(android.R.id.navigationBarBackground, true);
        getWindow().setExitTransition(fade);
        getWindow().setEnterTransition(fade);

        Bundle extras = in.getBundleExtra(EXTRA_ACTIVITY);
        if (extras != null) {
            mFromInbox = extras.getBoolean(EXTRA_FROM_INBOX, false);
            mFromNotification = extras.getBoolean(EXTRA_FROM_NOTIFICATION, false);
            mFromFeedback = extras.getBoolean(EXTRA_FROM_FEEDBACK, false);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mImageView = (ImageView) findViewById(R.id.img);
        DisplayScale.fitIllustrationHeight(this, mImageView);
        mTitleView = (TextView) findViewById(R.id.title);
        mDescriptionView = (TextView) findViewById(R.id.description);
        mSubDescription = (TextView) findViewById(R.id.subDescription);
        mDescriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        mSubDescription.setMovementMethod(LinkMovementMethod.getInstance());

        ImageButton positive = (ImageButton) findViewById(R.id.btnFeedbackPositive);
        ImageButton negative = (ImageButton) findViewById(R.id.btnFeedbackNegative);
        ImageButton close = (ImageButton) findViewById(R.id.btnFeedbackClose);
        mFeedbackHolderView = (ViewGroup) findViewById(R.id.feedbackHolder);

        positive.setOnClickListener(this);
        negative.setOnClickListener(this);
        close.setOnClickListener(this);

        // The card view is logged only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            UserEvents.logCardView(mMessageName, mFromInbox);
        }
        setResultWithToggle();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For inbox launches, only the first key-down of a back press, with no repeats, hides the
        // card; the back handling itself is left to the framework.
        if (mFromInbox && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            hideCard();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // From the inbox, Up behaves like Back. Otherwise the parent activity's back stack is
            // rebuilt, and the parent is told whether the card came from a notification. Returning
            // true consumes the event either way.
            if (mFromInbox) {
                hideCard();
                onBackPressed();
            } else {
                Intent homeIntent = NavUtils.getParentActivityIntent(this);
                if (homeIntent != null) {
                    homeIntent.putExtra(EXTRA_FROM_NOTIFICATION, mFromNotification);
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(homeIntent)
                            .startActivities();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mCard.toggle != null) {
            saveToggle(mCard.toggle.name);
        }
        if (mSvgView != null) {
            mSvgView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the listener that runCardAction removed.
        mButton.setOnClickListener(this);

        // The toggle state is queried again on each resume, and ToggleStateListener applies it
        // when the query returns.
        if (mCard.toggle != null) {
            ToggleStateListener listener = new ToggleStateListener(this);
            new QueryResultTask(mCard.toggle.name, getContentResolver(), listener).execute();
        }

        if (mCard.positive != null) {
            // the card has an action button
            final FallbackSpec fallback = mCard.positive.fallback;
            if (fallback != null) {
                // the action button has a fallback, we need to check whether to display it or the
                // button
                if (!InstallChecker.areInstalled(getApplicationContext(), fallback.dependencies)) {
                    mButton.setVisibility(View.GONE);
                    mFallbackText.setText(fallback.label);
                    mFallbackText.setVisibility(View.VISIBLE);
                } else {
                    mButton.setVisibility(View.VISIBLE);
                    mFallbackText.setVisibility(View.GONE);
                }
            }
        }
        if (mSvgView != null) {
            mSvgView.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resets the illustration that a previous fade or hideCard changed, before loadCard
        // rebuilds the content.
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setAlpha(1.0f);
        loadCard();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The web view is released on every stop and rebuilt after the next onStart;
        // mFinishOnStop, set by hideCard, then ends the activity.
        releaseSvg();
        if (mFinishOnStop) {
            finish();
        }
    }
}
