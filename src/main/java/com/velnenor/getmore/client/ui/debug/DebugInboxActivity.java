/*
 * A debug-only screen that lists inbox cards in a RecyclerView. It lets a tester open a card or,
 * by long-pressing it, view the card's notification, the card itself, or its script text. onCreate
 * builds a shared ImageDbReader and starts LoadInboxTask. showCards installs a layout manager and
 * an InboxAdapter for a given card list. A tap goes through onImageClick, which keeps one
 * OpenTipCardTask at a time. onActivityResult later refreshes the tapped row when the returned
 * intent carries a true "hasToggle" extra. Release builds close the screen at once in onCreate.
 */
package com.velnenor.getmore.client.ui.debug;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.notification.NotificationHelper;
import com.velnenor.getmore.client.ui.inbox.InboxAdapter;
import com.velnenor.getmore.client.ui.inbox.InboxCard;
import com.velnenor.getmore.client.ui.inbox.InboxCardListener;
import com.velnenor.getmore.client.ui.inbox.imagecache.BitmapDecoder;
import com.velnenor.getmore.client.ui.inbox.imagecache.DecodeOptions;
import com.velnenor.getmore.client.ui.inbox.imagecache.ImageDbReader;
import com.velnenor.getmore.client.ui.personaldata.PersonalDataActivity;
import com.velnenor.getmore.client.util.ViewTransitions;

import java.util.List;

/**
 * An activity used for testing.
 *
 * This activity shows the whole inbox, with all cards.
 */
public class DebugInboxActivity extends Activity implements InboxCardListener {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * -1 means no row has been tapped. onImageClick records the tapped row so onActivityResult
     * knows which row to refresh.
     */
    private int selectedPosition = -1;
    /**
     * Holds the most recent task started by onImageClick, so another tap is ignored while that
     * task is still pending or running.
     */
    private OpenTipCardTask loadTask;
    /**
     * Read from resources in onCreate and applied to the list in showCards.
     */
    private int cacheSize;
    /**
     * Created once in onCreate and shared with each InboxAdapter that showCards builds.
     */
    private ImageDbReader cardLoader;

    /**
     * Replaces the layout manager and adapter for the given cards, then fades the list in. With 0
     * to 2 cards it uses a single column. For example, 5 cards with a 2-column resource give a
     * grid where card 0 spans both columns and the rest take one column each.
     */
    void showCards(List cards) {

        int numberOfColumns = getResources().getInteger(R.integer.inbox_number_columns);
        LinearLayoutManager layoutManager;

        if (cards.size() <= 2) {
            // Two cards or fewer, use a single column
            layoutManager = new LinearLayoutManager(this);
        } else {
            // The variable is declared as LinearLayoutManager because GridLayoutManager extends
            // it, which is why the cast below is needed to reach setSpanSizeLookup.
            layoutManager = new GridLayoutManager(this, numberOfColumns);

            // The first card spans all columns.
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(
                    new GridSpanSizeLookup(this, numberOfColumns));
        }

        recyclerView.setLayoutManager(layoutManager);

        ViewTransitions.setAnimationsEnabled(recyclerView, false);
        // The application context is passed rather than this activity, while this activity is
        // passed as the card listener.
        adapter = new InboxAdapter(getApplicationContext(), this, cards, cardLoader);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(cacheSize);

        // Animate showing the recycler view
        recyclerView.animate()
                .alpha(1.0f)
                .setDuration(getResources().getInteger(R.integer.inbox_fade_in_duration))
                .setStartDelay(getResources().getInteger(R.integer.inbox_animation_delay))
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(null)
                .start();
    }

    @Override
    public void onImageClick(int position, InboxCard card, View view) {
        selectedPosition = position;
        // A new task starts only when none exists or the last one has FINISHED. selectedPosition
        // is still updated even when the tap is ignored.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadTask = new OpenTipCardTask(this, card.messageName, view);
            loadTask.execute();
        }
    }

    /**
     * A debug feature, shows a dialog with options for the card.
     */
    @Override
    public void onItemLongClick(final InboxCard card) {

        // ShowTextListener casts the card to DebugInboxItem, so other card types get no options
        // dialog.
        if (!(card instanceof DebugInboxItem)) {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.debug_inbox_card_options);
        dialog.setTitle(card.title);

        Button viewNotification = (Button) dialog.findViewById(R.id.btnViewNotification);
        Button viewCard = (Button) dialog.findViewById(R.id.btnViewCard);
        Button viewScript = (Button) dialog.findViewById(R.id.btnViewScript);

        viewNotification.setOnClickListener(new ViewNotificationListener(this, card, dialog));
        viewCard.setOnClickListener(new ViewCardListener(this, dialog, card));

        // The script button may be absent from the dialog layout, in which case findViewById
        // returns null and that button is left unwired.
        if (viewScript != null) {
            viewScript.setOnClickListener(new ShowTextListener(this, dialog, card));
        }

        dialog.show();
    }

    /**
     * Opens a card by message name with no source view. Unlike onImageClick, it neither checks nor
     * replaces loadTask, so several of these tasks can run at once.
     */
    public void openCard(String tag) {
        new OpenTipCardTask(this, tag, null).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {

        // Accepts only request code 0 with a non-null adapter. The result intent is null when the
        // started activity sets no data.
        boolean resultReceived = requestCode == 0 && result != null && adapter != null;

        if (resultReceived &&
            selectedPosition != -1 &&
            result.getBooleanExtra("hasToggle", false)) {

            // Rebinds only the row that was tapped, leaving the rest of the list as it is.
            adapter.notifyItemChanged(selectedPosition);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This is a testing feature, not for release app
        if (!NotificationHelper.DEBUG_BUILD) {
            // Non-debug builds close the screen right away, and the return skips all of the setup
            // below.
            finish();
            return;
        }

        setContentView(R.layout.inbox_main);

        // Enable up navigation
        ActionBar actionBar = getActionBar();

        // actionBar can be null depending on the theme
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Create view
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A plain vertical layout used until showCards installs its own manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);  // Optimization

        // Read here because showCards needs it and can be called after onCreate.
        cacheSize = getResources().getInteger(R.integer.inbox_view_cache_size);

        DecodeOptions options = new DecodeOptions();
        options.enabled = true;
        // The decode limits come from the inbox image width and height resources, and
        // inbox_default is the drawable handed to the decoder.
        options.maxWidth = getResources().getInteger(R.integer.inbox_image_width);
        options.maxHeight = getResources().getInteger(R.integer.inbox_image_height);

        cardLoader = new ImageDbReader(getContentResolver(), new BitmapDecoder(
                getResources(), R.drawable.inbox_default, options));

        ProgressDialog dialog = new ProgressDialog(this);
        // The progress dialog is created here but handed to LoadInboxTask rather than shown
        // directly.
        new LoadInboxTask(this, dialog).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {

            case R.id.menu_inbox_personalize_more:
                Intent intent = new Intent(getApplicationContext(), PersonalDataActivity.class);
                intent.putExtra("from_inbox", false);
                startActivity(intent);
                result = true;
                break;

            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // When no parent activity is declared, nothing is started, but the item still
                // counts as handled.
                if (upIntent != null) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent)
                            .startActivities();
                }
                result = true;
                break;

            default:
                // Any other menu item falls through to the default Activity handling.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
