/*
 * Hosts the inbox screen. onCreate wires the views and image loader, then starts a settings check
 * and a history load in parallel, and onResume starts an unread count and an update check each
 * time the screen comes back. Those tasks report back through the listener methods here, which
 * fill the on/off switch bar, choose between the empty-state adapter and the card grid, retitle
 * the action bar and show or hide the update card. Every started task is kept in mPendingTasks so
 * onDestroy can cancel it. On Android N and later, an instance whose referrer is not this
 * application first relaunches itself as a new task.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.analytics.UserEvents;
import com.velnenor.getmore.client.app.xperiaservices.XperiaServicesHelper;
import com.velnenor.getmore.client.config.DebugConfig;
import com.velnenor.getmore.client.ui.debug.DebugMenuActivity;
import com.velnenor.getmore.client.ui.inbox.imagecache.BitmapDecoder;
import com.velnenor.getmore.client.ui.inbox.imagecache.DecodeOptions;
import com.velnenor.getmore.client.ui.inbox.imagecache.ImageDbReader;
import com.velnenor.getmore.client.ui.inbox.tasks.CardLauncherTask;
import com.velnenor.getmore.client.ui.inbox.tasks.CountCallback;
import com.velnenor.getmore.client.ui.inbox.tasks.CountTask;
import com.velnenor.getmore.client.ui.inbox.tasks.HistoryListener;
import com.velnenor.getmore.client.ui.inbox.tasks.HistoryLoaderTask;
import com.velnenor.getmore.client.ui.inbox.tasks.SettingsCheckerListener;
import com.velnenor.getmore.client.ui.inbox.tasks.SettingsCheckerTask;
import com.velnenor.getmore.client.ui.inbox.tasks.UpdateCheckerListener;
import com.velnenor.getmore.client.ui.inbox.tasks.UpdateCheckerTask;
import com.velnenor.getmore.client.ui.personaldata.PersonalDataActivity;
import com.velnenor.getmore.client.util.ViewTransitions;

import java.util.ArrayList;
import java.util.List;

public class InboxActivity extends Activity implements
        InboxHost,
        CountCallback,
        HistoryListener,
        SettingsCheckerListener,
        UpdateCheckerListener,
        InboxCardListener {

    /**
     * Number of off-screen card views RecyclerView keeps; it is read from resources in onCreate
     * and applied only when cards are shown.
     */
    private int mViewCacheSize;
    /**
     * Unread count from the previous onCountReady. It is zero both at start and when nothing was
     * unread, and only a change away from a non-zero value triggers a history reload.
     */
    private int mLastUnreadCount;
    /**
     * Every task this activity starts, kept for cancellation in onDestroy. The list only grows, so
     * finished tasks stay in it.
     */
    private List<AsyncTask<Void, Void, ?>> mPendingTasks;
    /**
     * Either an EmptyInboxAdapter or an InboxAdapter, depending on the last history result; it is
     * null until the first history load arrives.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;
    private ImageDbReader mImageLoader;
    /**
     * The last card launch task; a new click starts nothing while this one has not finished.
     */
    private CardLauncherTask mCardLoadTask;
    private CardView mUpdateCard;
    private TextView mUpdateTitle;
    private TextView mUpdateSubtitle;
    private TextView mUpdateMessage;
    private View mEnabledSwitchBar;
    /**
     * Package-private, together with mEnabledSwitchText, so the switch listeners in this package
     * can reach them.
     */
    Switch mEnabledSwitch;
    TextView mEnabledSwitchText;
    /**
     * True when onCreate received saved state, which suppresses the inbox-viewed analytics events
     * for a recreated screen.
     */
    private boolean mRestored;
    /** Position of the last selected item. Set to -1 if nothing is selected. */
    private int mSelectedPosition = -1;

    /** Request code checked in {@link #onActivityResult(int, int, Intent)}. */
    private static final int INBOX_REQUEST_CODE = 0;

    /*
     * Relaunches this activity as a new task and finishes the current instance when the referrer
     * is not this application itself.
     */
    private boolean redirectIfNeeded() {
        // Below Android N no redirect is done at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        final Uri referrer = getReferrer();
        final String expected = "com.velnenor.getmore.client";
        // A null referrer counts as outside and leads to a redirect. A referrer whose authority
        // equals this package means the screen was opened from within the app, so it stays.
        final boolean fromInside = referrer != null && TextUtils.equals(referrer.getAuthority(), expected);
        if (fromInside) {
            return false;
        }

        final Intent intent = new Intent(this, InboxActivity.class);
        final Intent current = getIntent();

        // Action and extras are carried over so the relaunched instance sees the same request,
        // including the notification flag read in onCreate.
        if (current != null) {
            intent.setAction(current.getAction());
            final Bundle extras = current.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // onCreate returns right after this method reports true, so the finished instance sets up
        // no views or tasks.
        finish();
        startActivity(intent);
        // Zero enter and exit animations make the hand-off between the two instances invisible.
        overridePendingTransition(0, 0);
        return true;
    }

    private void showItems(ArrayList<InboxCard> items) {
        // An empty list switches to the one-row empty-state adapter, with overscroll turned off
        // since there is nothing to scroll.
        if (items.isEmpty()) {
            if (!mRestored) {
                UserEvents.logInboxEmptyView();
            }
            mAdapter = new EmptyInboxAdapter(getApplicationContext());
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        } else {
            if (!mRestored) {
                UserEvents.logInboxViewed();
            }
            final int spanCount = getResources().getInteger(R.integer.inbox_number_columns);
            final LinearLayoutManager layoutManager;
            // Example: with a column count of 2 and three items, a grid is used in which the first
            // card fills a whole row and the other two share the next row. With two items, a
            // single-column list is used instead.
            if (items.size() <= 2) {
                // Ignore grid mode for 1-2 items
                layoutManager = new LinearLayoutManager(this);
            } else {
                final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
                gridLayoutManager.setSpanSizeLookup(new InboxSpanSizeLookup(this, spanCount));
                layoutManager = gridLayoutManager;
            }
            mRecyclerView.setLayoutManager(layoutManager);
            ViewTransitions.setAnimationsEnabled(mRecyclerView, false);
            mAdapter = new InboxAdapter(getApplicationContext(), InboxActivity.this, items, mImageLoader);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setItemViewCacheSize(mViewCacheSize);
            // Fades the list in to full opacity. The listener is cleared so no callback left on
            // this animator from an earlier animation runs at the end.
            mRecyclerView.animate().alpha(1F)
                    .setDuration(getResources().getInteger(R.integer.inbox_fade_in_duration))
                    .setStartDelay(getResources().getInteger(R.integer.inbox_animation_delay))
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(null)
                    .start();
        }
    }

    @Override
    public void onImageClick(final int imagePosition, final InboxCard card, final View v) {
        // The position is stored before the launch so onActivityResult can refresh that card
        // later.
        mSelectedPosition = imagePosition;
        // Only one launch task runs at a time. A click while the previous one is pending or
        // running still updates mSelectedPosition but starts nothing.
        if (mCardLoadTask == null || mCardLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            mCardLoadTask = new CardLauncherTask(this, v);
            mCardLoadTask.execute(card);
        }
    }

    @Override
    public void onItemLongClick(final InboxCard card) {
        // Long clicks are ignored.
    }

    @Override
    public void onCountReady(Integer count) {
        ActionBar actionBar = getActionBar();
        // A count of zero leaves the current title unchanged.
        if (actionBar != null && count != 0) {
            actionBar.setTitle(String.format(getResources().getString(R.string.inbox_number_unread_tips), count));
        }
        // History reloads only when a previous non-zero count has changed. For example, 3 then 2
        // reloads, while 0 then 2 or 3 then 3 do not. This reload runs on AsyncTask's default
        // serial executor, unlike the tasks started in onCreate and onResume.
        if (mLastUnreadCount != 0 && mLastUnreadCount != count) {
            mPendingTasks.add(new HistoryLoaderTask(this).execute());
        }
        mLastUnreadCount = count;
    }

    @Override
    public void onHistoryLoaded(final ArrayList<InboxCard> items) {
        // A null list ends the activity, while an empty list still shows the empty-state view.
        if (items == null) {
            finish();
        } else {
            showItems(items);
        }
    }

    @Override
    public void onSettingsChecked(final boolean previouslyDisabled, final boolean enabled, final boolean forceDisplay) {
        // Show GUI if not previously disabled
        if (previouslyDisabled && !forceDisplay) {
            // The switch bar stays hidden only when the feature was previously disabled and
            // display is not forced; every other combination shows it.
            return;
        }

        // Set GUI state
        mEnabledSwitch.setChecked(enabled);
        // The same two strings go to the label now and to the listener, which swaps between them
        // on later toggles.
        final Resources resources = getResources();
        final String enabledText = resources.getString(R.string.inbox_enabled_switch_on);
        final String disabledText = resources.getString(R.string.inbox_enabled_switch_off);
        mEnabledSwitchText.setText(enabled ? enabledText : disabledText);
        mEnabledSwitchBar.setVisibility(View.VISIBLE);

        // Set listeners
        mEnabledSwitchBar.setOnClickListener(new ToggleClickListener(InboxActivity.this));
        // The listener is attached after setChecked above, so setting the initial state does not
        // fire it and start a NotificationsSwitchTask.
        mEnabledSwitch.setOnCheckedChangeListener(new EnabledCheckedListener(InboxActivity.this, enabledText, disabledText));
    }

    @Override
    public void onUpdateChecked(final boolean isPackageOutdated, final boolean isUpdateOverdue,
            boolean isTwoSteps) {
        // The card is hidden only when both flags are false.
        if (!isPackageOutdated && !isUpdateOverdue) {
            mUpdateCard.setVisibility(View.GONE);
        } else {
            mUpdateCard.setVisibility(View.VISIBLE);
            final Resources resources = getResources();
            //No need to show the subtitle if not a two-step installation
            String title;
            String subtitle;
            String message;
            // For two-step updates, both flags set give the step-one texts and a single flag gives
            // step two. Other updates leave the subtitle blank.
            if (isTwoSteps) {
                if (isPackageOutdated && isUpdateOverdue) {
                    title = resources.getString(R.string.inbox_update_title_step_one);
                    subtitle = resources.getString(R.string.inbox_update_subtitle_step_one);
                    message = resources.getString(R.string.inbox_update_message_step_one);
                } else {
                    title = resources.getString(R.string.inbox_update_title_step_two);
                    subtitle = resources.getString(R.string.inbox_update_subtitle_step_two);
                    message = resources.getString(R.string.inbox_update_message_step_two);
                }
            } else {
                title = resources.getString(R.string.inbox_update_title);
                // An empty subtitle clears any step text left over from an earlier check, since
                // onResume repeats the update check.
                subtitle = "";
                message = resources.getString(R.string.inbox_update_message);
            }
            mUpdateTitle.setText(title);
            mUpdateSubtitle.setText(subtitle);
            mUpdateMessage.setText(message);
            // isPackageOutdated chooses which argument the click passes to the market intent
            // lookup.
            mUpdateCard.setOnClickListener(new UpdateClickListener(InboxActivity.this, isPackageOutdated));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for this request code that carries hasToggle set to true refreshes the one
        // selected card. mSelectedPosition keeps its value afterwards.
        if (requestCode == INBOX_REQUEST_CODE && data != null && mAdapter != null && mSelectedPosition != -1
                && data.getBooleanExtra("hasToggle", false)) {
            mAdapter.notifyItemChanged(mSelectedPosition);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When redirecting, the rest of setup is skipped; super.onCreate has already run.
        if (redirectIfNeeded()) {
            return;
        }

        setContentView(R.layout.inbox_main);

        //Show home button unless started from a notification
        Intent intent = getIntent();
        // The home button is shown when there is no intent at all.
        boolean showHomeButton = true;
        if (intent != null) {
            showHomeButton = !intent.getBooleanExtra("notification", false);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeButton);
        }
        mEnabledSwitchBar = findViewById(R.id.enabled_switch_bar);
        mEnabledSwitch = (Switch) findViewById(R.id.enabled_switch);
        mEnabledSwitchText = (TextView) findViewById(R.id.enabled_switch_text);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // This linear layout stays for the empty state and is replaced in showItems when cards are
        // present.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setHasFixedSize(true);
        mViewCacheSize = getResources().getInteger(R.integer.inbox_view_cache_size);
        mUpdateCard = (CardView) findViewById(R.id.update_card);
        mUpdateTitle = (TextView) findViewById(R.id.update_title);
        mUpdateSubtitle = (TextView) findViewById(R.id.update_subtitle);
        mUpdateMessage = (TextView) findViewById(R.id.update_message);
        // Images are decoded within the width and height read from resources, with inbox_default
        // passed as the default drawable.
        DecodeOptions decodeOptions = new DecodeOptions();
        decodeOptions.enabled = true;
        decodeOptions.maxWidth = getResources().getInteger(R.integer.inbox_image_width);
        decodeOptions.maxHeight = getResources().getInteger(R.integer.inbox_image_height);
        mImageLoader = new ImageDbReader(getContentResolver(), new BitmapDecoder(getResources(), R.drawable.inbox_default, decodeOptions));
        mPendingTasks = new ArrayList<>();
        // Both startup tasks use the thread pool, so the settings check and the history load can
        // run side by side instead of queueing behind each other.
        mPendingTasks.add(new SettingsCheckerTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        mPendingTasks.add(new HistoryLoaderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        mRestored = savedInstanceState != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Chooses between two menu resources. onPrepareOptionsMenu then looks up both sign-in
        // items whenever sign-in is available, so the menu_min_xs4 resource must contain them.
        if (XperiaServicesHelper.isSignInAvailable(this)) {
            getMenuInflater().inflate(R.menu.menu_min_xs4, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu, menu);
        }

        // Debug items are added only in debug builds and never during monkey test runs;
        // onOptionsItemSelected repeats the same check before opening the debug screen.
        if (DebugConfig.DEBUG_BUILD && !ActivityManager.isUserAMonkey()) {
            getMenuInflater().inflate(R.menu.menu_debug, menu);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Only the card adapter gets clearAll; the empty-state adapter has nothing to release.
        if (mAdapter instanceof InboxAdapter) {
            ((InboxAdapter) mAdapter).clearAll();
        }
        // The list is null when onCreate returned early after a redirect.
        if (mPendingTasks != null) {
            for (AsyncTask<Void, Void, ?> task : mPendingTasks) {
                if (!task.isCancelled()) {
                    // cancel(true) also interrupts a task that is still running; calling it on a
                    // task that has already finished has no effect.
                    task.cancel(true);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like back.
                onBackPressed();
                break;
            case R.id.menu_inbox_personalize_more:
                startActivity(new Intent(getApplicationContext(), PersonalDataActivity.class)
                        .putExtra("from_inbox", true));
                break;
            case R.id.debug:
                if (DebugConfig.DEBUG_BUILD && !ActivityManager.isUserAMonkey()) {
                    startActivity(new Intent(getApplicationContext(), DebugMenuActivity.class));
                }
                break;
            // Both account items open the same sign-in intent, started as a new task.
            case R.id.menu_sign_in_to_xperia_services:
            case R.id.menu_show_xperia_services_account:
                startActivity(XperiaServicesHelper.createSignInIntent(this)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                // Unhandled ids go to the framework and return its result; every handled id
                // returns true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (XperiaServicesHelper.isSignInAvailable(this)) {
            // Exactly one of the two account items is visible: sign-in when not activated, the
            // account item when activated.
            boolean signedIn = XperiaServicesHelper.isActivated(this, getContentResolver());
            menu.findItem(R.id.menu_sign_in_to_xperia_services).setVisible(!signedIn);
            menu.findItem(R.id.menu_show_xperia_services_account).setVisible(signedIn);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so the count and update
        // card are refreshed whenever the screen returns. Each run adds two more entries to
        // mPendingTasks.
        mPendingTasks.add(new CountTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        mPendingTasks.add(new UpdateCheckerTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }
}
