/*
 * Shows a forum module's account screen as two cards: one with sign-in, sign-up, messages,
 * conversations, profile and sign-out rows chosen by session state and forum configuration, and
 * one with people and statistics rows. Once the activity is created, the module id from the
 * arguments selects a session from the account repository and both card views are hidden. A
 * background task then loads the forum configuration and, if needed, signs in with stored
 * credentials. When it finishes, new card models are built from the session and put into the
 * views, and the progress bar fades out. Row clicks open per-module activities, and the options
 * menu offers refresh, which reruns the load, and a search box that opens the search screen.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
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

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.BaseFragment;
import com.wellaren.helper.AppLog;
import com.wellaren.helper.ColorUtils;
import com.wellaren.model.forum.AccountSession;
import com.wellaren.util.AsyncTaskBase;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.app.TORANJapp4.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own search listener, so query submission and closing are handled here; the
 * cards and tasks share the fields below.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

	/**
	 * Found in the activity layout in onActivityCreated; hidden until the first load finishes,
	 * after which each load swaps in a new card model.
	 */
	private CardViewNative accountCard;
	private CardViewNative forumCard;
	/**
	 * Most recent load task; refresh checks its status so the menu starts a new load only when
	 * none is running.
	 */
	private CardLoadTask loadTask;
	/**
	 * Session for moduleId, read by every card builder and click handler; the load task fills in
	 * its config and user, and sign-out clears user.
	 */
	private AccountSession account;
	private SearchView searchView;
	protected ApplicationContext appContext;
	/**
	 * Read from the ARG_MODULE_ID argument and passed as ARG_MODULE_ID to every activity this
	 * screen starts.
	 */
	protected long moduleId;
	/**
	 * Kept so a submitted query can collapse the search box; null until the options menu is
	 * created.
	 */
	protected MenuItem searchItem = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Cast to the app's own context type, whose config, repositories and credential store are
		// used throughout; it must be set before onCreateView reads the theme.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// The theme string picks the layout: exactly "DARK" gives the dark layout and any other
		// value the light one; the view is inflated without attaching it to the container.
		if (appContext.config.theme.PrimaryBgColor.equals("DARK"))
			view = inflater.inflate(R.layout.forum_account_dark, null);
		else
			view = inflater.inflate(R.layout.forum_account_light, null);
		return view;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Bundle.getLong yields 0 when the key is absent, so a missing argument selects the
		// session for module id 0.
		this.moduleId = getArguments().getLong("ARG_MODULE_ID");
		this.account = appContext.accountRepository.getSession(moduleId);
		
		// Views are looked up through the activity, which works because the fragment's layout is
		// attached by now; they stay hidden so no half-built card shows while loading.
		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		accountCard.setVisibility(View.GONE);

		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);
		

        // Start data loading task
        loadTask = new CardLoadTask();
        loadTask.execute();
	}

	/**
	 * Builds the account card from the session when initialised; a new instance is made on every
	 * load, so its rows reflect the sign-in state at that moment.
	 */
	public final class AccountCard extends CardWithList {

		private List<CardWithList.ListObject> items;

		public AccountCard(Context context) {
			super(context);
		}

		@Override
		protected final CardHeader initCardHeader() {
			AccountHeaderCard header = new AccountHeaderCard(getContext());
			// A signed-in user with a non-empty name gets that name and avatar URL in the header;
			// otherwise the generic title is used and iconUrl stays null, which makes the header
			// show a default avatar.
			if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
				header.setTitle(account.user.userName);
				header.iconUrl = account.user.avatarUrl;
			} else {
				header.setTitle(getString(R.string.account));
			}
			return header;
		}

		@Override
		protected final void initCard() {
			this.a(false);
		}

		@Override
		protected final List<CardWithList.ListObject> initChildren() {
			// Rows are added in a fixed order. A guest gets sign in, then sign up if enabled; a
			// signed-in user gets messages and conversations when enabled, then profile and sign
			// out. Example: a guest on a forum whose signUpEnabled is "1" sees two rows.
			items = new ArrayList<CardWithList.ListObject>();

			if (!account.isSignedIn()) {
				AccountRowItem rowItem = new AccountRowItem(this);
				rowItem.label = getString(R.string.sign_in);
				rowItem.action = "SIGNIN";
				rowItem.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(rowItem);
			}

			// Sign up is offered only when the forum configuration enables it
			if (!account.isSignedIn() && account.config != null && account.config.signUpEnabled != null
					&& account.config.signUpEnabled.equals("1")) {
				AccountRowItem rowItem = new AccountRowItem(this);
				rowItem.label = getString(R.string.sign_up);
				rowItem.action = "SIGNUP";
				rowItem.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(rowItem);
			}

			if (account.isSignedIn() && account.isMessageEnabled()) {
				AccountRowItem rowItem = new AccountRowItem(this);
				rowItem.label = getString(R.string.messages);
				rowItem.action = "MESSAGE";
				rowItem.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(rowItem);
			}

			if (account.isSignedIn() && account.isConversationEnabled()) {
				AccountRowItem rowItem = new AccountRowItem(this);
				rowItem.label = getString(R.string.conversations);
				rowItem.action = "CONVERSATION";
				rowItem.iconRes = R.drawable.ic_message_grey600_18dp;
				items.add(rowItem);
			}

			if (account.isSignedIn()) {
				AccountRowItem rowItem = new AccountRowItem(this);
				rowItem.label = getString(R.string.profile);
				rowItem.action = "PROFILE";
				rowItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				items.add(rowItem);
			}

			if (account.isSignedIn()) {
				AccountRowItem rowItem = new AccountRowItem(this);
				rowItem.label = getString(R.string.sign_out);
				rowItem.action = "SIGNOUT";
				rowItem.iconRes = R.drawable.ic_person_grey600_18dp;
				items.add(rowItem);
			}

			return items;
		}

		/**
		 * Header that draws an avatar and the title; the avatar is loaded from iconUrl or, when
		 * that is empty, a bundled default picked by theme.
		 */
		public final class AccountHeaderCard extends CardHeader {
			public String iconUrl;

			public AccountHeaderCard(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (iconView != null) {
						// Any exception while building or setting the image controller is logged
						// and the icon is left as it was; the title below is still set.
						try {
							if (TextUtils.isEmpty(iconUrl)) {
								if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
									Uri uri = UriUtil.getUriForResourceId(R.drawable.default_avatar_dark);
									
									PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri)
													.build());
									// Animated images are not auto-played, and passing the old
									// controller lets the view reuse it instead of building anew.
									controllerBuilder.setAutoPlayAnimations(false);
									iconView.setController(controllerBuilder
											.setOldController(iconView.getController()).build());
								} else {
									Uri uri = UriUtil.getUriForResourceId(R.drawable.default_avatar_light);
									
									PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri)
													.build());
									controllerBuilder.setAutoPlayAnimations(false);
									iconView.setController(controllerBuilder
											.setOldController(iconView.getController()).build());
								}
							} else {
								PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl))
												.build());
								controllerBuilder.setAutoPlayAnimations(false);
								iconView.setController(controllerBuilder
										.setOldController(iconView.getController()).build());
							}
						} catch (Exception ex) {
							AppLog.log(ex);
						}
						
					}

					TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
					if (titleView != null) {
						// mTitle holds the title set in initCardHeader; its colour follows the
						// same DARK test as the layouts.
						titleView.setText(mTitle);

						if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		/**
		 * One list row. action is the key the click listener compares against, and setupChildView
		 * copies label, value and iconRes into the row view.
		 */
		public final class AccountRowItem extends CardWithList.DefaultListObject {

			public String label;
			public String value;
			public String action;
			public int iconRes;

			public AccountRowItem(Card parent) {
				super(parent);
				// Each row gets its own listener when constructed, so a click is handled by
				// comparing action strings; an action with no matching branch does nothing.
				setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(CardWithList.ListObject item) {
						AccountRowItem rowItem = (AccountRowItem) item;
						if (rowItem.action.equals("MESSAGE")) {
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							// The intent carries the module id so the opened screen works on the
							// same forum as this one.
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (rowItem.action.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}  else if (rowItem.action.equals("SETTINGS")) {
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (rowItem.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (rowItem.action.equals("PROFILE")) {
							// Sign-in state is checked again at click time, because the session
							// may have changed since the card was built; the profile screen gets
							// the user's name and id.
							if (account.isSignedIn()) {
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", account.user.userName);
								intent.putExtra("ARG_USER_ID", account.user.userId);
								appContext.startActivity(intent);
							}
						} else  if (rowItem.action.equals("SIGNIN")) {
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 3);
						} else  if (rowItem.action.equals("SIGNUP")) {
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (rowItem.action.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first; choosing no only dismisses the
							// dialog.
							new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(getString(R.string.sign_out_prompt))
							.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
							{
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The session user and the saved user name and password are
									// cleared on the UI thread before the repository sign-out runs
									// in the background.
									account.user = null;
									appContext.credentialStore.setUserName(account, null);
									appContext.credentialStore.setPassword(account, null);
									
									new AccountLoadTask().execute();
									// Only a MainActivity host has a drawer to refresh; other
									// hosts skip this step.
									if (getActivity() instanceof MainActivity)
										((MainActivity) getActivity()).refreshDrawer();
								}
							})
							.setNegativeButton(getString(R.string.no), null)
							.show();
						}
					}
				});
			}
		}

		@Override
		public final View setupChildView(CardWithList.ListObject rowItem, View convertView) {
			TextView txt_label = (TextView) convertView.findViewById(R.id.row_label);
			TextView txt_value = (TextView) convertView.findViewById(R.id.row_value);
			ImageView imgView = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);

			AccountRowItem cRowItem = (AccountRowItem) rowItem;

			txt_label.setText(cRowItem.label);
			txt_value.setText(cRowItem.value);
			imgView.setImageResource(cRowItem.iconRes);
			// Every icon gets the same tint: alpha 200 out of 255 over red 60, green 178, blue
			// 239.
			imgView.setColorFilter(Color.argb(200, 60, 178, 239));

			return convertView;
		}

		@Override
		public final int getChildLayoutId() {
			if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}

	}
	

	/**
	 * Builds the forum card, whose list always ends with a statistics row and may begin with a
	 * people row.
	 */
	public final class ForumCard extends CardWithList {

		private List<CardWithList.ListObject> items;

		public ForumCard(Context context) {
			super(context);
		}

		@Override
		protected final CardHeader initCardHeader() {
			ForumHeaderCard header = new ForumHeaderCard(getContext());

			header.setTitle(getString(R.string.forum));

			return header;
		}

		@Override
		protected final void initCard() {
			this.a(false);
		}

		@Override
		protected final List<CardWithList.ListObject> initChildren() {
			items = new ArrayList<CardWithList.ListObject>();
			
			// People are listed for signed-in users, or for guests when the forum allows it
			if (account.config != null && !account.isClosed()
					&& (account.config.guestPeopleEnabled != null && account.config.guestPeopleEnabled.equals("1")
					|| account.isSignedIn())) {
				// A null config or a closed forum hides this row even for signed-in users.
				// Example: a signed-in user on an open forum with a loaded config sees People
				// whatever guestPeopleEnabled holds.
				ForumRowItem rowItem = new ForumRowItem(this);
				rowItem.label = getString(R.string.people);
				rowItem.action = "PEOPLE";
				rowItem.iconRes = R.drawable.ic_group_grey600_48dp;
				items.add(rowItem);
			}
			
			// Statistics is added unconditionally, so this card's list is never empty.
			ForumRowItem rowItem = new ForumRowItem(this);
			rowItem.label = getString(R.string.statistics);
			rowItem.action = "STATISTICS";
			rowItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
			items.add(rowItem);
	
			return items;
		}
		
		/**
		 * Unlike the account header, an empty iconUrl hides the icon instead of showing a default;
		 * initCardHeader sets no iconUrl, so the icon view is hidden for this card.
		 */
		public final class ForumHeaderCard extends CardHeader {
			public String iconUrl;

			public ForumHeaderCard(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {
					SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
					if (iconView != null) {
						if (TextUtils.isEmpty(iconUrl)) {
							iconView.setVisibility(View.GONE);
						} else {
							try {
								PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl))
												.build());
								controllerBuilder.setAutoPlayAnimations(false);
								iconView.setController(controllerBuilder
										.setOldController(iconView.getController()).build());
							} catch (Exception ex) {
								AppLog.log(ex);
							}
						}
					}

					TextView titleView = (TextView) view.findViewById(R.id.card_header_title);
					if (titleView != null) {
						titleView.setText(mTitle);

						if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public final class ForumRowItem extends CardWithList.DefaultListObject {

			public String label;
			public String value;
			public String action;
			public int iconRes;

			public ForumRowItem(Card parent) {
				super(parent);
				// Only STATISTICS and PEOPLE are handled; both open a screen for the same module.
				setOnItemClickListener(new CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(CardWithList.ListObject item) {
						ForumRowItem rowItem = (ForumRowItem) item;
						if (rowItem.action.equals("STATISTICS")) {
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (rowItem.action.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}
		}

		@Override
		public final View setupChildView(CardWithList.ListObject rowItem, View convertView) {
			TextView txt_label = (TextView) convertView.findViewById(R.id.row_label);
			TextView txt_value = (TextView) convertView.findViewById(R.id.row_value);
			ImageView imgView = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);

			ForumRowItem cRowItem = (ForumRowItem) rowItem;

			txt_label.setText(cRowItem.label);
			txt_value.setText(cRowItem.value);
			imgView.setImageResource(cRowItem.iconRes);
			
			imgView.setColorFilter(Color.argb(200, 60, 178, 239));

			return convertView;
		}

		@Override
		public final int getChildLayoutId() {
			if (appContext.config.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_account_cardwithlist_item_dark;
			} else {
				return R.layout.forum_account_cardwithlist_item_light;
			}
		}
	}

	/**
	 * Loads configuration and signs in off the UI thread, then rebuilds both cards; onPostExecute
	 * does not read the result, so cards are built from whatever the session holds even after a
	 * failed load.
	 */
	private final class CardLoadTask extends AsyncTaskBase {

		@Override
		protected final Object doInBackground() {
			return loadAccount();
		}

		/**
		 * Returns true when the needed steps ran and false after logging any exception; steps
		 * whose data is already present are skipped, so a repeat load with config and user set
		 * does no network work here.
		 */
		private Boolean loadAccount() {
			try {
				if (account.config == null) {
					appContext.accountRepository.loadConfig(moduleId);
				}

				// With no user loaded, the credentials saved for this session are handed to the
				// repository unless it already holds some, and then a sign-in for this module is
				// attempted.
				if (account.user == null) {
					if (!appContext.accountRepository.hasCredentials()) {
						String username = appContext.credentialStore.getUserName(account);
						String password = appContext.credentialStore.getPassword(account);
						appContext.accountRepository.setCredentials(username, password);
					}
					appContext.accountRepository.signIn(moduleId);
				}

				return true;
			} catch (Exception ex) {
				AppLog.log(ex);
				return false;
			}
		}

		@Override
		protected final void onPreExecute() {
			try {
				// If getView() is null the resulting exception is logged and the task still
				// proceeds.
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				AppLog.log(ex);
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			// If the fragment was detached while loading, nothing is touched, since getString and
			// the views need an attached fragment.
			if (!isAdded())
				return;

			AccountCard accountCardModel = new AccountCard(appContext);
			accountCardModel.init();
			
			// The first load attaches the model with setCard; later loads such as refresh find a
			// card already set and use replaceCard.
			if (accountCard.getCard() == null) {
				accountCard.setCard(accountCardModel);
			} else {
				accountCard.replaceCard(accountCardModel);
			}
			accountCard.setVisibility(View.VISIBLE);

			ForumCard forumCardModel = new ForumCard(appContext);
			forumCardModel.init();
			
			if (forumCard.getCard() == null) {
				forumCard.setCard(forumCardModel);
			} else {
				forumCard.replaceCard(forumCardModel);
			}
			forumCard.setVisibility(View.VISIBLE);


			// Fade out the progress bar
			try {
				if (getView() != null) {
					ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					// The listener sets the bar to GONE once the fade finishes, so it stays hidden
					// after the animation ends.
					anim.setAnimationListener(new ProgressFadeListener(progressBar));
					progressBar.startAnimation(anim);
				}
			} catch (Exception ex) {
				AppLog.log(ex);
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Runs the repository sign-out for this module in the background and clears the repository's
	 * user name and password fields.
	 */
	private final class AccountLoadTask extends AsyncTaskBase {

		private boolean loaded;

		@Override
		protected final Object doInBackground() {
			loaded = appContext.accountRepository.signOut(moduleId);
			appContext.accountRepository.userName = null;
			appContext.accountRepository.password = null;
			return null;
		}

		@Override
		protected final void onPreExecute() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			try {
				if (!isAdded())
					return;
			} catch (Exception ex) {
				AppLog.log(ex);
				return;
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Inflates the browse menu and sets up search; any exception, such as a missing menu item or
	 * an unparsable action bar colour, is logged and leaves the menu as far as it got.
	 */
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
	
		try {
			MenuItem refreshitem = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);
			// && binds tighter than ||, so search is hidden when the user is a guest and guest
			// search is off, or when the host is not MainActivity. Example: a signed-in user
			// inside MainActivity keeps search. The early return also skips the icon tinting
			// below.
			if (!account.isGuestSearchEnabled() && !account.isSignedIn() || !(getActivity() instanceof MainActivity)) {
				searchItem.setVisible(false);
				return;
			}
			
			searchItem.setVisible(true);
			searchView = (SearchView) searchItem.getActionView();
			
			try 
			{
				searchView.setIconifiedByDefault(true);
				searchView.setQueryHint(getString(R.string.search_hint));
			    // Searchable info is taken from the host activity's component, while the listeners
			    // set below send submits to this fragment.
			    SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			    if (searchManager != null) {
			        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
			        searchView.setSearchableInfo(info);
			    }
			    searchView.setOnQueryTextListener(this);
			    searchView.setOnCloseListener(this);
			}
			catch (Exception e)
			{
				AppLog.log(e);
			}
	
			// Icons are picked to contrast with the action bar colour: white icons when the
			// contrast colour is white, black ones otherwise.
			if (ColorUtils.getContrastColor(Color.parseColor(appContext.config.theme.ActionBarBgColor)) == Color.WHITE) {
				refreshitem.setIcon(R.drawable.ic_refresh_white_24dp);
				searchItem.setIcon(R.drawable.ic_search_white_24dp);
			} else {
				refreshitem.setIcon(R.drawable.ic_refresh_black_24dp);
				searchItem.setIcon(R.drawable.ic_search_black_24dp);
			}
		} catch (Exception ex) {
			AppLog.log(ex);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Refresh starts a new load only when no task exists or the last one has finished, so
		// repeated taps don't stack loads; the event is still passed to the superclass either way.
		if (item.getItemId() == R.id.menu_refresh) {
			// Start a new load task
			if (this.loadTask == null || this.loadTask.status == AsyncTaskBase.Status.FINISHED) {
				loadTask = new CardLoadTask();
				this.loadTask.execute();
			}
        }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Holds the progress bar to hide once the fade-out ends; start and repeat need no action.
	 */
	final class ProgressFadeListener implements Animation.AnimationListener {

		private ProgressBar pb;

		public ProgressFadeListener(ProgressBar pb) {
			this.pb = pb;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			pb.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 111 triggers a reload so the cards reflect a changed session; any other
		// code causes no reload.
		if (requestCode == 111) 
		 {
			// Start a new load task
			loadTask = new CardLoadTask();
			this.loadTask.execute();
		 }
	}

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
		// Opens the search screen with the module id and query, then collapses the search box;
		// returning true marks the submit as handled by this listener.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		searchItem.collapseActionView();
		return true;
    }

    @Override
    public final boolean onClose() {
        // Returning false lets the SearchView clear and iconify itself as usual.
        return false;
    }
}
