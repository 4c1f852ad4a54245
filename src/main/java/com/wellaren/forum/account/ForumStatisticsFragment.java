/*
 * Shows a forum account's statistics in a themed list card, loading them off the main thread.
 * onActivityCreated reads the module id, looks up the session, hides both the card and the empty
 * text, and starts a StatisticsLoadTask; the refresh menu item and an activity result with request
 * code 111 start new tasks too. In the background the task loads the module config if the session
 * has none, then fetches the statistics. Afterwards each non-null counter becomes a labelled,
 * formatted entry, and a StatisticsCard is built from the entries, or the empty text is shown
 * instead; the progress bar is shown before loading and faded out after.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.AppLog;
import com.wellaren.helper.ColorUtils;
import com.wellaren.model.StatisticsEntry;
import com.wellaren.model.forum.AccountSession;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.repository.AccountRepository;
import com.wellaren.util.AsyncTaskBase;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.app.TORANJapp4.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

    /**
     * Set in onCreate and read by every later callback and by the inner card classes, which all
     * run after onCreate.
     */
    protected ApplicationContext appContext;
    /**
     * Read from the arguments in onActivityCreated and passed to each repository call made by the
     * background load.
     */
    protected long moduleId;
    /**
     * The most recently started load; the refresh handler checks its status so that only one load
     * runs at a time.
     */
    private StatisticsLoadTask statisticsTask = null;

    /**
     * Looked up once; loadStatistics reads its config to decide whether the module config must be
     * loaded before fetching statistics.
     */
    private AccountSession forumModule;

    /**
     * Holds no card until the first load that yields at least one entry.
     */
    private CardViewNative statisticsCard;
    /**
     * Shown in place of the card when a load fails or returns no counters.
     */
    private TextView emptyView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, so the refresh item would
        // not appear.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView;

        // The match is exact and case-sensitive, so any other value, including "dark", picks the
        // light layout; getChildLayoutId and the header use the same test.
        if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
            rootView = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            rootView = inflater.inflate(R.layout.forum_statistics_light, null);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment needs an arguments bundle; getLong returns 0 when ARG_MODULE_ID is absent,
        // so a missing id silently becomes module 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.forumModule = appContext.accountRepository.getSession(moduleId);

        // Looked up through the activity rather than rootView, which works because the fragment's
        // view is attached by the time this callback runs.
        statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        // Both views start hidden so neither shows before the first result arrives.
        this.statisticsCard.setVisibility(View.GONE);

        this.emptyView = (TextView) getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);

        // Started here, after the session and views are assigned, because onPostExecute writes to
        // those fields.
        statisticsTask = new StatisticsLoadTask();
        statisticsTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        // If the theme colour cannot be parsed, the exception is logged and the icon stays as the
        // menu resource defines it.
        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            String actionBarBgColor = appContext.config.theme.ActionBarBgColor;
            int colorValue = Color.parseColor(actionBarBgColor);
            // White icon when the contrast color for the action bar is white
            if (ColorUtils.getContrastColor(colorValue) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }

        } catch (Exception ex) {
            AppLog.log(ex);
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_refresh:

                // Taps while a load is still running are ignored; a new task starts only when none
                // exists or the last one has finished.
                if (statisticsTask == null || statisticsTask.status == AsyncTaskBase.Status.FINISHED) {
                    statisticsTask = new StatisticsLoadTask();
                    statisticsTask.execute();
                }
                break;
            default:
                break;
        }

        // Refresh also falls through to the superclass, so this returns whatever the superclass
        // returns for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 111 triggers a reload, and it starts a task without checking whether
        // another is running.
        if (requestCode == 111) {
            statisticsTask = new StatisticsLoadTask();
            statisticsTask.execute();
        }
    }

    /**
     * Once the fade-out ends, the view would return to full opacity unless fillAfter is set, so
     * the bar is set to GONE at that point to keep it hidden.
     */
    final class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationStart(final Animation animation) {
        }
    }

    private final class StatisticsLoadTask extends AsyncTaskBase {

        @Override
        protected void onPreExecute() {
            try {
                // getView() is null once the view is destroyed; the resulting exception is logged
                // and the load still goes ahead.
                final ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
                pb.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                AppLog.log(ex);
            }
        }

        @Override
        protected Object doInBackground() {
            // Yields a Result or, on any exception, null; onPostExecute casts the Object back.
            return loadStatistics();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(final Object result) {

            final AccountRepository.Result<ForumStatistics> baseResultDTO = (AccountRepository.Result<ForumStatistics>) result;

            // Stops before getString and getActivity, which need a host; the progress bar is then
            // left as it is.
            if (!isAdded()) return;

            if (baseResultDTO != null && baseResultDTO.success && baseResultDTO.data != null) {
                // Uses the default locale's pattern, so 1234567 becomes "1,234,567" in an English
                // locale.
                DecimalFormat formatter = new DecimalFormat();
                List<StatisticsEntry> statistics = new ArrayList<StatisticsEntry>();
                // Each of the six counters is optional and a null one gets no row; rows always
                // keep this order: threads, posts, members, active members, online, guests.
                if (baseResultDTO.data.totalThreads != null) {
                    StatisticsEntry entry = new StatisticsEntry();
                    entry.label = getString(R.string.total_threads);
                    entry.value = formatter.format(baseResultDTO.data.totalThreads);
                    statistics.add(entry);
                }
                if (baseResultDTO.data.totalPosts != null) {
                    StatisticsEntry entry = new StatisticsEntry();
                    entry.label = getString(R.string.total_posts);
                    entry.value = formatter.format(baseResultDTO.data.totalPosts);
                    statistics.add(entry);
                }
                if (baseResultDTO.data.totalMembers != null) {
                    StatisticsEntry entry = new StatisticsEntry();
                    entry.label = getString(R.string.total_members);
                    entry.value = formatter.format(baseResultDTO.data.totalMembers);
                    statistics.add(entry);
                }
                if (baseResultDTO.data.activeMembers != null) {
                    StatisticsEntry entry = new StatisticsEntry();
                    entry.label = getString(R.string.active_members);
                    entry.value = formatter.format(baseResultDTO.data.activeMembers);
                    statistics.add(entry);
                }
                if (baseResultDTO.data.totalOnline != null) {
                    StatisticsEntry entry = new StatisticsEntry();
                    entry.label = getString(R.string.total_online);
                    entry.value = formatter.format(baseResultDTO.data.totalOnline);
                    statistics.add(entry);
                }
                if (baseResultDTO.data.guestOnline != null) {
                    StatisticsEntry entry = new StatisticsEntry();
                    entry.label = getString(R.string.guest_online);
                    entry.value = formatter.format(baseResultDTO.data.guestOnline);
                    statistics.add(entry);
                }

                // A successful result with all six counters null is shown like a failure, but with
                // no toast.
                if (statistics.size() > 0) {

                    // A fresh card is built on every load rather than updating the previous one.
                    StatisticsCard statisticsCard = new StatisticsCard(appContext);
                    // initChildren() iterates this list, so it must be set before the card builds its rows.
                    statisticsCard.statistics = statistics;
                    statisticsCard.init();

                    // The first successful load sets the card on the view; later loads hand the
                    // new card to the view through replaceCard(...) instead.
                    if (ForumStatisticsFragment.this.statisticsCard.getCard() == null) {
                        ForumStatisticsFragment.this.statisticsCard.setCard(statisticsCard);
                    } else {
                        ForumStatisticsFragment.this.statisticsCard.replaceCard(statisticsCard);
                    }

                    ForumStatisticsFragment.this.statisticsCard.setVisibility(View.VISIBLE);
                    ForumStatisticsFragment.this.emptyView.setVisibility(View.GONE);
                } else {
                    ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                    ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);
                }

            } else {
                // Reached when the result is null (the background call threw), success is false,
                // or data is null.
                ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
                ForumStatisticsFragment.this.emptyView.setVisibility(View.VISIBLE);
                // failed to get data
                if (baseResultDTO != null && baseResultDTO.message != null && baseResultDTO.message.length() > 0) {
                    // The toast appears only for a non-empty server message; a null result shows
                    // only the empty text.
                    Toast.makeText(getActivity(), baseResultDTO.message, Toast.LENGTH_LONG).show();
                }
            }

            // Runs after both success and failure, so the bar fades out on every path that passes
            // the isAdded check.
            try {
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                    final Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    animationFadeOut.setAnimationListener(new ProgressHideListener(progressBar));
                    progressBar.startAnimation(animationFadeOut);
                }
            } catch (Exception ex) {
                AppLog.log(ex);
            }
        }

        /**
         * Runs on the background thread and touches no views.
         */
        private AccountRepository.Result<ForumStatistics> loadStatistics() {

            try {

                // The config is loaded only while the session lacks one. Any exception here or in
                // getStatistics, including a null session, is logged and returns null.
                if (forumModule.config == null)
                    appContext.accountRepository.loadConfig(moduleId);

                return appContext.accountRepository.getStatistics(moduleId);
            } catch (Exception ex) {
                AppLog.log(ex);
                return null;
            }
        }
    }

    /**
     * The task must assign statistics before calling init(), because initChildren iterates that
     * list.
     */
    public final class StatisticsCard extends CardWithList {

        /**
         * Package-private so the enclosing task can assign it directly.
         */
        List<StatisticsEntry> statistics;
        /**
         * Rebuilt from scratch on each initChildren call.
         */
        private List<ListObject> rows;

        public StatisticsCard(final Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            final StatisticsHeaderCard card = new StatisticsHeaderCard(getContext());
            card.setTitle(getString(R.string.statistics));

            return card;
        }

        @Override
        protected void initCard() {
            this.a(false);
        }

        @Override
        protected List<ListObject> initChildren() {
            // One row per entry, in the list's order, all sharing the same icon.
            rows = new ArrayList<ListObject>();
            for (StatisticsEntry item : statistics) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = item.label;
                row.value = item.value;

                //Set the thumbnail like a resource id
                row.iconResId = R.drawable.ic_view_list_grey600_18dp;

                rows.add(row);
            }
            return rows;
        }

        @Override
        public int getChildLayoutId() {
            // Must match the DARK test in onCreateView so the row layouts follow the page theme.
            if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            }

            return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        public View setupChildView(final ListObject object, final View view) {
            TextView labelTextView = (TextView) view.findViewById(R.id.row_label);
            TextView valueTextView = (TextView) view.findViewById(R.id.row_value);
            // The item layouts must give the icon the support library's icon id, or this lookup
            // returns null.
            ImageView imgViewIcon = (ImageView) view.findViewById(android.support.v4.R.id.icon);

            StatisticsRow row = (StatisticsRow) object;
            labelTextView.setText(row.label);

            // Values longer than 20 characters are cut to their first 19 plus "...", so a
            // 25-character value shows as 22 characters. A value of exactly 20 is shown whole, and
            // tapping a row toasts the full value.
            if (row.value.length() > 20) {
                valueTextView.setText(row.value.substring(0, 19) + "...");
            } else {
                valueTextView.setText(row.value);
            }
            imgViewIcon.setImageResource(row.iconResId);
            // Every icon gets the same semi-transparent blue tint (alpha 200) whatever the theme.
            imgViewIcon.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;

        }

        public final class StatisticsRow extends DefaultListObject {
            public String label;
            public String value;
            public int iconResId;

            public StatisticsRow(final Card parentCard) {
                super(parentCard);
                // Uses the application context, so the toast does not depend on the activity still
                // being present.
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(final ListObject object) {
                        StatisticsRow row = (StatisticsRow) object;
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

        public final class StatisticsHeaderCard extends CardHeader {

            /**
             * TextUtils.isEmpty is true for both null and "", so in either case the thumbnail is
             * hidden rather than left blank.
             */
            public String imageUrl;

            public StatisticsHeaderCard(final Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(final View view) {
                if (view != null) {
                    SimpleDraweeView thumbnail = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (thumbnail != null) {
                        if (TextUtils.isEmpty(this.imageUrl)) {
                            thumbnail.setVisibility(View.GONE);
                        } else {
                            try {
                                // The request is built from the parsed URL, and setOldController
                                // lets Fresco reuse the view's existing controller instead of
                                // replacing it outright.
                                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
                                // Animated images are not started automatically.
                                controllerBuilder.setAutoPlayAnimations(false);
                                thumbnail.setController(controllerBuilder
                                        .setOldController(thumbnail.getController()).build());
                            } catch (Exception ex) {
                                AppLog.log(ex);
                            }
                        }
                    }
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the text passed to setTitle in initCardHeader.
                        title.setText(mTitle);

                        if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }
}
