/*
 * Shows a changelog screen. The fragment inflates a layout with a toolbar, whose navigation button
 * acts as back, and a RecyclerView that lists versions newest first. The adapter builds that list
 * once in its constructor and resolves each date string right away. Change lines stay as string
 * resource ids until a row is bound, when they become one bulleted, spaced text. The cachedViews
 * map is cleared when the fragment's view is destroyed.
 */
package app.debug;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyTextView;

/**
 * Extends ViewCacheFragment and implements its clearViewCache hook over the cachedViews map.
 */
public final class WhatsNewFragment extends ViewCacheFragment {

    /**
     * A raw HashMap that may be null; clearViewCache checks for null before clearing it.
     */
    public HashMap cachedViews;

    public WhatsNewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_whats_new, container, false);
        ((Toolbar) view.findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // getActivity() is null once the fragment is detached, so a late tap does nothing
                // instead of throwing.
                FragmentActivity activity = WhatsNewFragment.this.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Without an orientation argument, LinearLayoutManager lays out rows vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // A fresh adapter is created each time the view is created. Its constructor calls
        // getString, so the fragment must be attached to a context at this point.
        recyclerView.setAdapter(new WhatsNewFragment.WhatsNewAdapter());
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        return view;
    }

    @Override
    public void clearViewCache() {
        // The field is copied to a local, so the null check and clear() act on the same reference.
        HashMap cachedViews = this.cachedViews;
        if (cachedViews != null) {
            cachedViews.clear();
        }
    }

    @Override
    public void onDestroyView() {
        // The cache is cleared only after the superclass has finished tearing down the view.
        super.onDestroyView();
        this.clearViewCache();
    }

    /**
     * One changelog entry: a display version string, a date string already resolved, and change
     * lines kept as string resource ids. As an inner class, each instance holds a reference to the
     * fragment.
     */
    public final class VersionInfo {
        public String version;
        public String date;
        public ArrayList<Integer> changeLines;

        public VersionInfo(String version, String date, ArrayList<Integer> changeLines) {
            this.version = version;
            this.date = date;
            this.changeLines = changeLines;
        }

    }

    /**
     * Looks up the three text views once per inflated row so binding needs no findViewById.
     * getResources() here is the fragment's, so holders must be created while the fragment is
     * attached.
     */
    public final class VersionViewHolder extends RecyclerView.ViewHolder {
        public final DarkSkyTextView versionName;
        public final DarkSkyTextView versionDate;
        public final DarkSkyTextView changeLog;
        /**
         * Gap in pixels between each bullet and its text, passed to every BulletSpan.
         */
        public final int bulletMargin;

        public VersionViewHolder(View itemView) {
            super(itemView);
            versionName = itemView.findViewById(R.id.version_name_text);
            versionDate = itemView.findViewById(R.id.version_date_text);
            changeLog = itemView.findViewById(R.id.change_log_text);
            bulletMargin = getResources().getDimensionPixelSize(R.dimen.bullet_margin);
        }

    }

    public final class WhatsNewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * List order is display order: index 0 is the top row.
         */
        public final ArrayList<VersionInfo> versions;

        public WhatsNewAdapter() {
            super();
            // Date strings are resolved with getString now, while change lines stay ids and are
            // resolved per bind in onBindViewHolder.
            this.versions = CollectionsKt.arrayListOf(new VersionInfo[]{
                (new VersionInfo("3.3", WhatsNewFragment.this.getString(R.string.whats_new_version_date_k), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_k_one,
                    R.string.whats_new_version_change_log_k_two,
                    R.string.whats_new_version_change_log_bug_fixes_small_tweaks}))),
                (new VersionInfo("3.2", WhatsNewFragment.this.getString(R.string.whats_new_version_date_j), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_j_one,
                    R.string.whats_new_version_change_log_j_two,
                    R.string.whats_new_version_change_log_bug_fixes}))),
                (new VersionInfo("3.1", WhatsNewFragment.this.getString(R.string.whats_new_version_date_i), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_i_one,
                    R.string.whats_new_version_change_log_i_two,
                    R.string.whats_new_version_change_log_bug_fixes}))),
                (new VersionInfo("3.0", WhatsNewFragment.this.getString(R.string.whats_new_version_date_h), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_h_one,
                    R.string.whats_new_version_change_log_h_two,
                    R.string.whats_new_version_change_log_h_three,
                    R.string.whats_new_version_change_log_h_four,
                    R.string.whats_new_version_change_log_h_five,
                    R.string.whats_new_version_change_log_h_six,
                    R.string.whats_new_version_change_log_h_seven,
                    R.string.whats_new_version_change_log_bug_fixes}))),
                (new VersionInfo("2.7", WhatsNewFragment.this.getString(R.string.whats_new_version_date_g), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_g_one,
                    R.string.whats_new_version_change_log_g_two,
                    R.string.whats_new_version_change_log_bug_fixes}))),
                (new VersionInfo("2.6", WhatsNewFragment.this.getString(R.string.whats_new_version_date_f), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_f_one,
                    R.string.whats_new_version_change_log_f_two,
                    R.string.whats_new_version_change_log_f_three,
                    R.string.whats_new_version_change_log_bug_fixes}))),
                (new VersionInfo("2.5", WhatsNewFragment.this.getString(R.string.whats_new_version_date_e), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_e_one,
                    R.string.whats_new_version_change_log_e_two,
                    R.string.whats_new_version_change_log_e_three,
                    R.string.whats_new_version_change_log_e_four,
                    R.string.whats_new_version_change_log_e_five,
                    R.string.whats_new_version_change_log_bug_fixes}))),
                (new VersionInfo("2.4", WhatsNewFragment.this.getString(R.string.whats_new_version_date_d), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_d_one,
                    R.string.whats_new_version_change_log_d_two,
                    R.string.whats_new_version_change_log_bug_fixes}))),
                (new VersionInfo("2.3", WhatsNewFragment.this.getString(R.string.whats_new_version_date_c), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_c_one,
                    R.string.whats_new_version_change_log_c_two,
                    R.string.whats_new_version_change_log_c_three}))),
                (new VersionInfo("2.2", WhatsNewFragment.this.getString(R.string.whats_new_version_date_b), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_b_one,
                    R.string.whats_new_version_change_log_b_two,
                    R.string.whats_new_version_change_log_b_three,
                    R.string.whats_new_version_change_log_b_four,
                    R.string.whats_new_version_change_log_bug_fixes}))),
                (new VersionInfo("2.1", WhatsNewFragment.this.getString(R.string.whats_new_version_date_a), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_a_one,
                    R.string.whats_new_version_change_log_a_two,
                    R.string.whats_new_version_change_log_a_three,
                    R.string.whats_new_version_change_log_a_four,
                    R.string.whats_new_version_change_log_bug_fixes_small_tweaks}))),
                (new VersionInfo("2.0", WhatsNewFragment.this.getString(R.string.whats_new_version_date_i), CollectionsKt.arrayListOf(new Integer[]{
                    R.string.whats_new_version_change_log_one,
                    R.string.whats_new_version_change_log_two,
                    R.string.whats_new_version_change_log_three,
                    R.string.whats_new_version_change_log_four,
                    R.string.whats_new_version_change_log_five,
                    R.string.whats_new_version_change_log_six,
                    R.string.whats_new_version_change_log_seven,
                    R.string.whats_new_version_change_log_eight,
                    R.string.whats_new_version_change_log_nine,
                    R.string.whats_new_version_change_log_bug_fixes})))});
        }

        @Override
        public int getItemCount() {
            // One row per version; nothing else adds or removes rows.
            return this.versions.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // There is only one view type, so every row is a VersionViewHolder inflated without
            // attaching to the parent, as RecyclerView requires.
            return new WhatsNewFragment.VersionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_whats_new_version_info, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The instanceof check guards the cast. A holder of any other type is left unbound.
            if (viewHolder instanceof WhatsNewFragment.VersionViewHolder) {
                WhatsNewFragment.VersionViewHolder holder = (WhatsNewFragment.VersionViewHolder) viewHolder;
                WhatsNewFragment.VersionInfo versionInfo = this.versions.get(position);
                holder.versionDate.setText(versionInfo.date);
                // The version string is the single format argument of the title resource.
                holder.versionName.setText(WhatsNewFragment.this.getString(R.string.whats_new_version_title, new Object[]{versionInfo.version}));
                ArrayList<Integer> changeLines = versionInfo.changeLines;
                SpannableStringBuilder changeLogText = new SpannableStringBuilder();
                // Builds one Spannable for the whole row. Each change line gets a BulletSpan, and
                // a shrunken newline goes between lines. For three lines the result is line1\n,
                // small \n, line2\n, small \n, line3, with no trailing newline.
                int size = changeLines.size();
                for (int index = 0; index < size; index++) {
                    // Same as index < size - 1. The last line gets no newline, so the text does
                    // not end in an empty bulleted paragraph.
                    boolean notLastElement = index < changeLines.size() - 1;
                    String line = WhatsNewFragment.this.getString(changeLines.get(index).intValue())
                                            + (notLastElement ? "\n" : "");
                    SpannableString lineWithMargin = new SpannableString(line);
                    // The span covers the line together with its newline. BulletSpan is a
                    // paragraph span, so it marks the paragraph that newline ends.
                    lineWithMargin.setSpan(new BulletSpan(holder.bulletMargin), 0, lineWithMargin.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    changeLogText.append(lineWithMargin);
                    if (notLastElement) {
                        // a shrunken blank line spaces out the bullet points
                        SpannableString paddingLine = new SpannableString("\n");
                        // 0.3 scales the blank line's text to 30% of normal, so a 16sp body gives
                        // a 4.8sp spacer instead of a full empty line.
                        paddingLine.setSpan(new RelativeSizeSpan(0.3f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        changeLogText.append(paddingLine);
                    }
                }
                // The text view receives the finished spanned change log in a single setText call
                // after the loop.
                holder.changeLog.setText(changeLogText);
            }

        }

    }
}
