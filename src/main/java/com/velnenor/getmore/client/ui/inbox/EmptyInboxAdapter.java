/*
 * Supplies a RecyclerView with exactly one item: an empty-state view whose introduction text is
 * built once in the constructor from an HTML string resource. Every URL span in that text is
 * swapped for an IntroLinkSpan, so tapping a link starts the introduction app's activity rather
 * than following the URL. The text is only built when that activity can be launched. Otherwise
 * introText stays null and the bound TextView is shown with no text.
 */
package com.velnenor.getmore.client.ui.inbox;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.getmore.client.R;
import com.velnenor.getmore.common.ActivityLauncher;

/**
 * Adapter showing a single introduction item when the inbox is empty.
 */
class EmptyInboxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final Context context;
    private CharSequence introText;

    EmptyInboxAdapter(Context context) {
        this.context = context;
        // Checking launchability first means links are never offered when their click target
        // cannot be started.
        if (ActivityLauncher.isLaunchable(context, createGetToKnowItIntent())) {
            this.introText = buildIntroText();
        }
    }

    // Replaces every URL span with a span that opens the introduction app instead.
    private SpannableString linkify(Spanned content) {
        // Copying into a SpannableString gives a mutable span set that the loop below can edit.
        SpannableString link = new SpannableString(content);
        final URLSpan[] urls = link.getSpans(0, link.length(), URLSpan.class);
        for (URLSpan url : urls) {
            final int start = link.getSpanStart(url);
            final int end = link.getSpanEnd(url);
            final int flags = link.getSpanFlags(url);
            link.removeSpan(url);
            // Start, end and flags are read before removal, so the replacement covers exactly the
            // same characters with the same span behavior.
            link.setSpan(new IntroLinkSpan(this, url.getURL()), start, end, flags);
        }
        return link;
    }

    private CharSequence buildIntroText() {
        String html = context.getString(R.string.empty_inbox_introduction);
        Spanned content = Html.fromHtml(html);
        return linkify(content);
    }

    /**
     * Package-private so IntroLinkSpan can build the same intent on click; each call builds a
     * fresh intent.
     */
    final Intent createGetToKnowItIntent() {
       final Intent intent = new Intent();
       intent.setClassName("com.velnenor.gettoknowit", "com.velnenor.gettoknowit.main.MainActivity");
       intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
       return intent;
    }

    @Override
    public int getItemCount() {
        // Always one row, whether or not introText was built.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.inbox_empty_state, parent, false);
        return new EmptyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EmptyViewHolder vh = (EmptyViewHolder) holder;
        vh.introView.setVisibility(View.VISIBLE);
        // Without LinkMovementMethod the spans would be drawn, but taps would never reach their
        // onClick.
        vh.introView.setMovementMethod(LinkMovementMethod.getInstance());
        vh.introView.setText(introText);
    }
}
