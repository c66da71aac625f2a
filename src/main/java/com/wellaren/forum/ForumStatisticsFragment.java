/*
 * Shows a forum module's statistics as a list card, reloading them on demand. onActivityCreated
 * reads the module id, looks up its account, hides both the card and the empty view, and starts a
 * StatisticsLoadTask. That task fetches the statistics in the background. Its onLoaded turns each
 * non-null count into a labelled row, wraps the rows in a StatisticsListCard, and shows either the
 * card or the empty view before fading out the progress bar. The refresh menu item and an activity
 * result restart the task, and each layout picks its dark or light variant from the theme's
 * PrimaryBgColor.
 */
package com.wellaren.forum;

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
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.model.StatisticsItem;
import com.wellaren.data.forum.ForumAccountData;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.manager.ForumRepository.ServiceResult;
import com.wellaren.util.AsyncLoadTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ladybug.News.Sky.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	protected ApplicationContext appContext;

	/**
	 * Read from the ARG_MODULE_ID argument in onActivityCreated, so it is only valid after that
	 * callback has run.
	 */
	protected long moduleId;
	private ForumAccountData account;
	/**
	 * The most recent load, which onOptionsItemSelected checks so that a refresh never overlaps a
	 * load that is still running.
	 */
	private StatisticsLoadTask statisticsTask;
	private CardViewNative statisticsCard;
	private TextView emptyView;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();	   
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater,
    		final ViewGroup container, final Bundle savedInstanceState) {
		View view;
		// The check is an exact, case-sensitive match on "DARK". Any other value, including
		// "dark", falls through to the light layout.
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")){
			view = inflater.inflate(R.layout.forum_statistics_dark, null);
		}
		else
		{
			view = inflater.inflate(R.layout.forum_statistics_light, null);
		}
		return view;
    }
	
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments() must carry this long, because the lookups below and every later load
		// depend on moduleId.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		account = appContext.forumRepository.getAccount(moduleId);
		// The views are found through the activity rather than this fragment's own view, so they
		// must be in the activity's hierarchy by this callback. The card stays hidden until a load
		// succeeds with at least one value.
		statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);

		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		statisticsTask = new StatisticsLoadTask();
	    statisticsTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.forum_statistics_option_menu, menu);
		// Any exception here, for example from parsing a malformed ActionBarBgColor, only costs
		// the themed icon and is logged. The menu itself is already inflated.
		try{
			final MenuItem item = menu.findItem(R.id.menu_refresh);
			// Pick the icon that contrasts with the action bar background
			if(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == Color.WHITE){
				item.setIcon(R.drawable.ic_refresh_white_24dp);	    			
			}
			else{
				item.setIcon(R.drawable.ic_refresh_black_24dp);	    				    				
			}	
		}
		catch (Exception ex) {
    		ErrorLogger.log(ex);
		}
	}
	
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A refresh is ignored while the current task has not reached FINISHED. Repeated taps
			// therefore start at most one new load.
			if (statisticsTask == null || statisticsTask.status == AsyncLoadTask.TaskStatus.FINISHED) {
				statisticsTask = new StatisticsLoadTask();
			    statisticsTask.execute();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reload the statistics when returning from request 111
		if(requestCode == 111){
			statisticsTask = new StatisticsLoadTask();
		    statisticsTask.execute();
		}
	}
	
	private final class StatisticsLoadTask extends AsyncLoadTask {
		@Override
		protected final Object loadInBackground() {
			return fetchStatistics();
		}

		
		@Override
		protected final void onStart() {
			// getView() may already be null if the fragment's view is gone, so the resulting
			// exception is logged instead of crashing.
			try {
				((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
		
		@Override
		protected final void onLoaded(final Object result) {
			@SuppressWarnings("unchecked")
			final ServiceResult<ForumStatistics> serviceResult = (ServiceResult<ForumStatistics>) result;
			
			// Stops before any view or resource access, because getString and the views need the
			// fragment to still be attached when the background load returns.
			if (!isAdded()){
				return;
			}
					
			if (serviceResult != null && serviceResult.success && serviceResult.data != null){
				// The default DecimalFormat groups digits by locale. For example, 1234567 becomes
				// "1,234,567" in an English locale.
				DecimalFormat format = new DecimalFormat();
				List<StatisticsItem> items =new ArrayList<StatisticsItem>();
				// Each statistic becomes a row only when the server supplied it, so the card can
				// hold anywhere from zero to six rows, in this fixed order.
				if (serviceResult.data.totalThreads != null){
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_threads);
					item.value = format.format(serviceResult.data.totalThreads);
					items.add(item);
				}	

				if (serviceResult.data.totalPosts != null){
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_posts);
					item.value = format.format(serviceResult.data.totalPosts);
					items.add(item);
				}	

				if (serviceResult.data.totalMembers != null){
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_members);
					item.value = format.format(serviceResult.data.totalMembers);
					items.add(item);
				}	

				if (serviceResult.data.activeMembers != null){
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.active_members);
					item.value = format.format(serviceResult.data.activeMembers);
					items.add(item);
				}	

				if (serviceResult.data.totalOnline != null){
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.total_online);
					item.value = format.format(serviceResult.data.totalOnline);
					items.add(item);
				}	

				if (serviceResult.data.guestOnline != null){
					StatisticsItem item = new StatisticsItem();
					item.label = getString(R.string.guest_online);
					item.value = format.format(serviceResult.data.guestOnline);
					items.add(item);
				}	
				if (items.size() > 0) {
					StatisticsListCard card = new StatisticsListCard(appContext);
					card.items = items;
					card.A();
					
					// A fresh card is attached with setCard the first time. Later loads hand the
					// new card to the existing view through a(...).
					if (statisticsCard.getCard() == null){
						statisticsCard.setCard(card);
					}
					else{
						statisticsCard.a(card);
					}
					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);				
				}
			}
			else{
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);	
				if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0){
					Toast.makeText(getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
				}
			}
		
			try {
				if (getView() != null){
					ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			        // A fade animation does not keep the view hidden once it ends, so the listener
			        // sets the bar to GONE at the end. Otherwise the bar would reappear.
			        anim.setAnimationListener( new ProgressHideListener( progressBar ) );
			        progressBar.startAnimation(anim);
				}
			}
			catch (Exception ex){
				ErrorLogger.log(ex);
			}	
		}
		
		@Override
		protected final void onFinish() {
			
		}
		
		/**
		 * Any exception is logged and turned into null, which onLoaded shows as the empty
		 * view with no message.
		 */
		private ServiceResult<ForumStatistics> fetchStatistics() {
			try {
				// Load the forum configuration first if it is not available yet
				if (account.forumInfo == null) {
					// Forum info is loaded first when the account lacks it, before the statistics
					// are requested for the same module.
					appContext.forumRepository.loadForumInfo(moduleId);
				}
				return appContext.forumRepository.getStatistics(moduleId);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return null;
			}
		}

	}

	/**
	 * Hides the given progress bar once its fade-out animation finishes. The repeat and start
	 * callbacks do nothing.
	 */
	final class ProgressHideListener implements Animation.AnimationListener
	{
		private ProgressBar progressBar;	
		public ProgressHideListener( ProgressBar bar ) {
			progressBar = bar;
		}

		@Override
		public final void onAnimationEnd(final Animation a) {
			progressBar.setVisibility( View.GONE );
		}
		@Override
		public final void onAnimationRepeat(final Animation a) {}
		@Override
		public final void onAnimationStart(final Animation a) {}
	}
	
	
	/**
	 * A card that shows the loaded statistics as one row per StatisticsItem under a titled header.
	 * items must be assigned before the card builds its rows in c().
	 */
	public final class StatisticsListCard extends it.gmariotti.cardslib.library.prototypes.a_2 {

		List<StatisticsItem> items;
		private List<it.gmariotti.cardslib.library.prototypes.a_2.c> rows;
		public StatisticsListCard(Context context) {
			super(context);
		}
		
		@Override
		protected final it.gmariotti.cardslib.library.a.i a() {
			// The header title is the localized "statistics" string, taken from the enclosing
			// fragment.
			StatisticsHeaderCard header = new StatisticsHeaderCard(m());
			header.a(ForumStatisticsFragment.this.getString(R.string.statistics));
			return header;
		}
		
		public final class StatisticsHeaderCard extends it.gmariotti.cardslib.library.a.i {

			public String imageUrl;
				
			public StatisticsHeaderCard(Context context){
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void a(final View view) {
				if (view!=null){
					SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
			        if (iconView!=null){
			        	// imageUrl is not assigned in this class, so the icon is hidden unless a
			        	// caller sets a non-empty URL. A failing image request is logged and
			        	// leaves the icon as it was.
			        	if(TextUtils.isEmpty(imageUrl))
		    			{
			        		iconView.setVisibility(View.GONE);
		    			}
		    			else{
		    				try {
		    					com.facebook.drawee.c.b_2 builder = 
		    							com.facebook.drawee.a.a.a_2.a().a(
		    									ImageRequestBuilder.a(Uri.parse(imageUrl)).a());
		    					builder.d = false;

		    					iconView.setController(builder.a(iconView.getController()).c());
		    				}
		    				catch (Exception ex) {
		    					ErrorLogger.log(ex);
		    				}
		    			}
			        		
			        				        	
			        }		
			                       
			        TextView title = (TextView) view.findViewById(R.id.card_header_title);	                
			        if (title!=null){
			        	title.setText(A);	        	
			        	// The title colour follows the same exact "DARK" check as the layouts, so
			        	// header text matches the inflated theme.
			        	if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")){
				        	title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
			        	}
			        	else{
				        	title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
			        	}
			        }
				}	        
			}
		}
		
		@Override
		protected final void b() {
			this.a(false);
		}

		@Override
		protected final List<it.gmariotti.cardslib.library.prototypes.a_2.c> c() {
			// Rebuilt on every call, giving one row per item, each with the same list icon. An
			// empty items list yields no rows.
			rows = new ArrayList<it.gmariotti.cardslib.library.prototypes.a_2.c>();
			for (StatisticsItem item : items) {
				StatisticsRowItem row = new StatisticsRowItem(this);
				row.label = item.label;
				row.value = item.value;
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;
				rows.add(row);
			}
			return rows;
		}

		@Override
		public final View a(final it.gmariotti.cardslib.library.prototypes.a_2.c row, final View layoutView) {	
			StatisticsRowItem statisticsRow = (StatisticsRowItem)row;
			TextView label = (TextView) layoutView.findViewById(R.id.row_label);
			TextView statistic = (TextView) layoutView.findViewById(R.id.row_value);
			ImageView icon = (ImageView) layoutView.findViewById(R.id.icon);

			label.setText(statisticsRow.label);
			// Shorten long values to fit the row
			if (statisticsRow.value.length() > 20) {
				statistic.setText(statisticsRow.value.substring(0, 19) + "...");				
			}
			else{
				statistic.setText(statisticsRow.value);
			}
			
			icon.setImageResource(statisticsRow.iconRes);
			// A tint at alpha 200 of 255 is laid over every row icon, whatever the theme.
			icon.setColorFilter(Color.argb(200, 60, 178, 239));

			return layoutView;

		}

		@Override
		public final int d() {
			// Chooses the per-row layout with the same "DARK" test. Both layouts must provide
			// row_label, row_value and icon, because a(row, layoutView) looks them up without null
			// checks.
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")){
				return R.layout.forum_statistics_cardwithlist_item_dark;
			}
			else{
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		public final class StatisticsRowItem extends it.gmariotti.cardslib.library.prototypes.a_2.a_3 {

			public String label;
			public String value;
			public int iconRes;

			public StatisticsRowItem(it.gmariotti.cardslib.library.a.b_2 parentCard) {
				super(parentCard);
				// Tapping a row shows its full, untruncated value in a long toast.
				this.a(new it.gmariotti.cardslib.library.prototypes.a_2.d() {
					@Override
					public final void a(final it.gmariotti.cardslib.library.prototypes.a_2.c item) {
						StatisticsRowItem cardItem = (StatisticsRowItem) item;
						Toast.makeText(appContext, cardItem.value, Toast.LENGTH_LONG).show();
					}
				});

				
			}	
		}
	}
}
