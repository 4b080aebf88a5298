package com.drabeza.movilelauncher.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.interfaces.LaunchListener;
import com.drabeza.movilelauncher.interfaces.MetricsProvider;
import com.drabeza.movilelauncher.loader.IconLoader;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.AppGroup;
import com.drabeza.movilelauncher.models.LaunchInfo;
import com.drabeza.movilelauncher.models.db.RecentApp;
import com.drabeza.movilelauncher.views.ViewCell;
import com.themeboxapp.launcher.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
		MetricsProvider {

	private static final Comparator<AppGroup> groupComparator = new Comparator<AppGroup>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(AppGroup lhs, AppGroup rhs) {
			return compareGroups(lhs, rhs);
		};

		public int compareGroups(AppGroup lhs, AppGroup rhs) {
			return collator.compare(lhs.getName(), rhs.getName());
		}
	};
	private static final Character otherSectionKey = '#';

	private final float groupMinHeight;
	private final float topMargin;
	private final float bottomPadding;
	private LaunchListener launchListener;
	private int selectedPosition = -1;
	private final List<App> allApps = new ArrayList<App>();
	private final List<AppGroup> groups = new ArrayList<AppGroup>();
	private final List<AppGroup> filteredGroups = new ArrayList<AppGroup>();
	private final Map<String, Float> sectionOffsets = new HashMap<String, Float>();
	private Map<String, Integer> sectionPositions = new HashMap<String, Integer>();
	private List<AppGroup> displayedGroups = groups;
	private final Map<Character, AppGroup> groupsByLetter = new HashMap<Character, AppGroup>();

	public AppListAdapter(Context context) {
		groupMinHeight = context.getResources().getDimension(
				R.dimen.app_group_min_height);
		topMargin = context.getResources().getDimension(
				R.dimen.fragment_app_list_recyclerview_margin_top);
		bottomPadding = context.getResources().getDimension(
				R.dimen.app_group_padding_bottom);
	}

	// Position 0 is the recent apps header while no filter is applied
	@Override
	public int getItemViewType(int position) {
		int viewType;
		if (position == 0 && filteredGroups.size() <= 0
				&& displayedGroups.size() > 0) {
			viewType = 0;
		} else {
			viewType = 1;
		}
		return viewType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		if (viewType == 0) {
			View headerView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.header_recent_apps, parent, false);
			viewHolder = new RecentAppsViewHolder(headerView);
		} else if (viewType == 1) {
			View cardView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.app_group, parent, false);
			viewHolder = new GroupViewHolder(cardView);
		}
		return viewHolder;
	}

	public void filterGroups(String query) {

		final String cleanQuery = query.toLowerCase();

		filteredGroups.clear();

		for (int i = 0; i < groups.size(); ++i) {
			final AppGroup group = groups.get(i);
			group.filter(cleanQuery);
			if (group.isEmpty()) {
				filteredGroups.remove(group);
			} else {
				filteredGroups.add(group);
			}
		}

		displayedGroups = filteredGroups;

		notifyDataSetChanged();
	}

	public void clearFilter() {
		displayedGroups = groups;

		filteredGroups.clear();
		for (int i = 0; i < groups.size(); ++i) {
			groups.get(i).clearFilter();
		}

		notifyDataSetChanged();

	}

	public void setApps(List<App> apps) {

		groups.clear();
		groupsByLetter.clear();
		allApps.clear();

		if (apps != null) {

			allApps.addAll(apps);

			for (App app : allApps) {
				Character letter;
				if (TextUtils.isEmpty(app.getLabel())) {
					letter = otherSectionKey;
				} else {
					letter = app.getLabel().toUpperCase().charAt(0);
				}
				if (Character.isDigit(letter)) {
					letter = otherSectionKey;
				}
				AppGroup group = groupsByLetter.get(letter);
				if (group == null) {
					group = new AppGroup(letter.toString());
					groupsByLetter.put(letter, group);
				}
				group.addApp(app);
			}

			groups.addAll(groupsByLetter.values());
			Collections.sort(groups, groupComparator);

			// Index the groups in order to have the section of each App !
			sectionPositions = buildSectionPositions();

		}
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void setLaunchListener(LaunchListener launchListener) {
		this.launchListener = launchListener;
	}

	@Override
	public int getItemCount() {
		int count;

		if (filteredGroups.size() <= 0 && displayedGroups.size() > 0) {
			count = displayedGroups.size() + 1;
		} else {
			count = displayedGroups.size();
		}

		return count;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof RecentAppsViewHolder) {
			((RecentAppsViewHolder) holder).bindRecentApps();
		} else if (holder instanceof GroupViewHolder) {
			final GroupViewHolder viewHolder = (GroupViewHolder) holder;
			final int groupPosition = position > 0 && filteredGroups.size() <= 0
					&& displayedGroups.size() > 0 ? position - 1 : position;
			final AppGroup group = getGroup(groupPosition);
			viewHolder.titleView.setText(group.getName());

			final AppGridAdapter adapter = (AppGridAdapter) viewHolder.appGrid
					.getAdapter();

			adapter.setApps(group.getApps());

			final double rowCount = Math.ceil(adapter.getItemCount() / 3.0);
			viewHolder.appGrid.setMinimumHeight((int) (rowCount * groupMinHeight));
			adapter.notifyDataSetChanged();
			viewHolder.titleView
					.setBackgroundResource(R.color.app_group_text_view_background);
			if (this.selectedPosition == position) {
				viewHolder.titleView.setBackgroundResource(R.color.thumb_color);
			}
		}

	}

	@Override
	public float getContentHeight() {

		sectionOffsets.clear();
		final Map<Character, Integer> appCountsByLetter = new HashMap<Character, Integer>();
		float scale = 0;

		for (App app : allApps) {
			Character letter;
			if (TextUtils.isEmpty(app.getLabel())) {
				letter = otherSectionKey;
			} else {
				letter = app.getLabel().toUpperCase().charAt(0);
			}
			if (Character.isDigit(letter)) {
				letter = otherSectionKey;
			}
			scale++;
			if (!appCountsByLetter.containsKey(letter)) {
				scale = 1;
			}
			appCountsByLetter.put(letter, (int) scale);
		}

		final Set<Character> keySet = appCountsByLetter.keySet();
		final ArrayList<Character> keyList = new ArrayList<Character>(keySet);
		Collections.sort(keyList);

		scale = 0.0f;

		for (int i = 0; i < appCountsByLetter.size(); i++) {

			double rowCount = Math.ceil(appCountsByLetter.get(keyList.get(i)) / 3.0);
			if (i < appCountsByLetter.size()) {
				String firstLetter = groups.get(i).getName().substring(0, 1)
						.toUpperCase();
				if (!sectionOffsets.containsKey(firstLetter))
					sectionOffsets.put(firstLetter, scale);
			} else {
				sectionOffsets.put("null", -1.0f);
			}

			scale += (int) (rowCount * groupMinHeight) + bottomPadding;
		}

		return topMargin + scale;
	}

	private AppGroup getGroup(int position) {
		AppGroup group;
		if (position < 0 || position >= displayedGroups.size()) {
			group = null;
		} else {
			group = displayedGroups.get(position);
		}
		return group;
	}

	private Map<String, Integer> buildSectionPositions() {
		final Map<String, Integer> sectionPositions = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < groups.size() + 1; i++) {
			if (i < groups.size()) {
				final String firstLetter = groups.get(i).getName().substring(0, 1)
						.toUpperCase();
				if (!sectionPositions.containsKey(firstLetter))
					sectionPositions.put(firstLetter, i + 1);
			} else {
				sectionPositions.put("null", -1);
			}
		}
		return sectionPositions;
	}

	@Override
	public Map<String, Integer> getSectionPositions() {
		return sectionPositions;
	}

	@Override
	public Map<String, Float> getSectionOffsets() {
		return sectionOffsets;
	}

	@Override
	public void setPageIndex(int pageIndex) {
		selectedPosition = pageIndex;
		notifyDataSetChanged();
	}

	protected class GroupViewHolder extends RecyclerView.ViewHolder implements
			LaunchListener {
		private final TextView titleView;
		private final RecyclerView appGrid;

		public GroupViewHolder(View view) {
			super(view);
			this.titleView = (TextView) view.findViewById(R.id.txt_letter);
			this.appGrid = (RecyclerView) view.findViewById(R.id.app_grid);
			appGrid.setLayoutManager(new GridLayoutManager(view.getContext(), 3));
			appGrid.setHasFixedSize(false);

			final AppGridAdapter appGridAdapter = new AppGridAdapter();
			appGridAdapter.setLaunchListener(this);
			appGrid.setAdapter(appGridAdapter);
		}

		@Override
		public void launch(LaunchInfo launchInfo, Context context) {
			if (launchListener != null) {
				launchListener.launch(launchInfo, context);
			}
		}

	}

	private class RecentAppsViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener, View.OnLongClickListener {


		private final ViewCell recentCell0;
		private final ViewCell recentCell1;
		private final ViewCell recentCell2;
		private final ViewCell recentCell3;
		private final ImageView recentIcon0;
		private final ImageView recentIcon1;
		private final ImageView recentIcon2;
		private final ImageView recentIcon3;
		private final ImageView recentBackground0;
		private final ImageView recentBackground1;
		private final ImageView recentBackground2;
		private final ImageView recentBackground3;
		private final TextView emptyText;
		private final LinearLayout recentAppsLayout;

		public RecentAppsViewHolder(View view) {
			super(view);
			recentCell0 = (ViewCell) view.findViewById(R.id.viewCell_0);
			recentCell1 = (ViewCell) view.findViewById(R.id.viewCell_1);
			recentCell2 = (ViewCell) view.findViewById(R.id.viewCell_2);
			recentCell3 = (ViewCell) view.findViewById(R.id.viewCell_3);

			recentIcon0 = (ImageView) recentCell0
					.findViewById(R.id.img_app_icon);
			recentIcon1 = (ImageView) recentCell1
					.findViewById(R.id.img_app_icon);
			recentIcon2 = (ImageView) recentCell2
					.findViewById(R.id.img_app_icon);
			recentIcon3 = (ImageView) recentCell3
					.findViewById(R.id.img_app_icon);

			recentBackground0 = (ImageView) recentCell0
					.findViewById(R.id.img_app_background);
			recentBackground1 = (ImageView) recentCell1
					.findViewById(R.id.img_app_background);
			recentBackground2 = (ImageView) recentCell2
					.findViewById(R.id.img_app_background);
			recentBackground3 = (ImageView) recentCell3
					.findViewById(R.id.img_app_background);

			emptyText = (TextView) view
					.findViewById(R.id.textview_no_recent_apps);
			recentAppsLayout = (LinearLayout) view
					.findViewById(R.id.recent_apps_layout);
			this.recentCell0.setTag(R.integer.recent_app_postion_tag, 0);
			this.recentCell1.setTag(R.integer.recent_app_postion_tag, 1);
			this.recentCell2.setTag(R.integer.recent_app_postion_tag, 2);
			this.recentCell3.setTag(R.integer.recent_app_postion_tag, 3);

		}

		public void bindRecentApps() {
			recentCell0.setOnClickListener(null);
			recentCell1.setOnClickListener(null);
			recentCell2.setOnClickListener(null);
			recentCell3.setOnClickListener(null);

			recentCell0.setOnLongClickListener(null);
			recentCell1.setOnLongClickListener(null);
			recentCell2.setOnLongClickListener(null);
			recentCell3.setOnLongClickListener(null);

			final List<RecentApp> recentApps = AppApplication.getServices()
					.getRecentApps();

			if (!recentApps.isEmpty()) {

				for (int z = 0; z < recentApps.size(); z++) {

					RecentApp recentApp = recentApps.get(z);
					App recentAppDetail = AppApplication.getServices()
							.findApp(recentApp.getPackageName(),
									recentApp.getActivityName());

					ViewCell cell = null;
					ImageView icon = null;
					ImageView background = null;

					switch (z) {
					case 0:
						cell = recentCell0;
						icon = recentIcon0;
						background = recentBackground0;
						break;

					case 1:
						cell = recentCell1;
						icon = recentIcon1;
						background = recentBackground1;
						break;

					case 2:
						cell = recentCell2;
						icon = recentIcon2;
						background = recentBackground2;
						break;

					case 3:
						cell = recentCell3;
						icon = recentIcon3;
						background = recentBackground3;
						break;

					}

					if (cell != null && recentAppDetail != null) {
						cell.setOnClickListener(this);
						cell.setOnLongClickListener(this);
					}

					if (icon != null && recentAppDetail != null) {
						IconLoader.getInstance().loadAppIcon(recentAppDetail,
								icon);
					}

					if (background != null && recentAppDetail != null) {
						IconLoader.getInstance().loadThemedIcon(
								recentAppDetail, background);
					}
				}

			}

			emptyText.setVisibility(recentApps.isEmpty() ? View.VISIBLE
					: View.GONE);
			recentAppsLayout
					.setVisibility(!recentApps.isEmpty() ? View.VISIBLE
							: View.GONE);

		}

		private App findRecentApp(int position) {
			final List<RecentApp> recentApps = AppApplication.getServices()
					.getRecentApps();

			App app = null;
			for (int i = 0; i < recentApps.size(); i++) {
				final RecentApp recentApp = recentApps.get(i);
				final App recentAppDetail = AppApplication.getServices()
						.findApp(recentApp.getPackageName(),
								recentApp.getActivityName());

				if (position == i) {
					app = recentAppDetail;
				}
			}
			return app;
		}

		@Override
		public void onClick(View view) {

			int position = (Integer) view.getTag(R.integer.recent_app_postion_tag);
			App app = findRecentApp(position);

			if (app != null) {
				launchListener
						.launch(new LaunchInfo(app), view.getContext());
			}
		}

		@Override
		public boolean onLongClick(View view) {

			final DragController dragController = DragController.getInstance();
			view.setOnDragListener(dragController.getViewFilter());

			final int position = (Integer) view
					.getTag(R.integer.recent_app_postion_tag);
			final App app = findRecentApp(position);
			if (app != null) {
				view.setTag(new LaunchInfo(app));
				dragController.canStartDrag(view);
			}
			return true;
		}
	}
}
