/*
 * Shows themes as cards with a name, a category, a status flag and two Glide-loaded images, a
 * banner and a preview. Each bind resets the holder's loadCount and shows the placeholder. The
 * holder is itself the request listener, so each successful image load raises that counter, and
 * the card's content is revealed when it reaches two. Missing remote URLs are counted up front, so
 * the reveal still happens with fewer requests. Clicks report the theme at the holder's current
 * adapter position to the registered ThemeListener.
 */
package com.drabeza.movilelauncher.adapters;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.drabeza.movilelauncher.interfaces.ThemeListener;
import com.drabeza.movilelauncher.models.db.Theme;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.themeboxapp.launcher.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeListAdapter extends RecyclerView.Adapter<ThemeListAdapter.ThemeViewHolder> {

    /**
     * Owned by the adapter: setThemes copies entries into it, so later changes to the caller's
     * list are not seen until setThemes runs again.
     */
    private final List<Theme> themes = new ArrayList<>();
    /**
     * May stay null, and onClick then ignores taps.
     */
    private ThemeListener listener;

    @Override
    public ThemeViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.theme_list_item, parent, false);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        return new ThemeViewHolder(view);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void onBindViewHolder(ThemeViewHolder holderView, int position) {

        final Theme theme = themes.get(position);

        holderView.nameText.setText(theme.getName());
        holderView.categoryText.setText(theme.getCategory());

        // An applied or new theme shows its flag; any other status hides the label.
        if (theme.getStatus() == Theme.STATUS_APPLIED) {
            holderView.statusText.setVisibility(View.VISIBLE);
            holderView.statusText.setText(R.string.label_applied);
            holderView.statusText.setBackgroundResource(R.drawable.flag_applied);
        } else if (theme.getStatus() == Theme.STATUS_NEW) {
            holderView.statusText.setVisibility(View.VISIBLE);
            holderView.statusText.setText(R.string.label_new);
            holderView.statusText.setBackgroundResource(R.drawable.flag_new);
        } else {
            holderView.statusText.setVisibility(View.GONE);
        }

        // The reset is needed because holders are recycled. A count left from a previous theme
        // would reveal the card after one load or not at all.
        holderView.loadCount = 0;
        // Banner and content stay hidden until both images are ready, with the placeholder
        // covering the card meanwhile.
        holderView.placeHolder.setVisibility(View.VISIBLE);
        holderView.bannerImage.setVisibility(View.GONE);
        holderView.contentLayout.setVisibility(View.GONE);

        // Local themes load two bundled raw resources with disk caching off. Both requests report
        // to the holder, so the reveal comes when both finish.
        if (theme.isLocal()) {

            final Context context = holderView.previewImage.getContext();

            Glide.with(context).load(R.raw.theme_banner)
                    .dontAnimate()
                    .listener(holderView)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(holderView.bannerImage);

            Glide.with(context).load(R.raw.theme_mini)
                    .dontAnimate()
                    .listener(holderView)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(holderView.previewImage);

        } else {

            final Context context = holderView.previewImage.getContext();
            // The design version is filled into each URL's placeholder by AppUtils.fillPlaceholder
            // before loading.
            final String designVersion = AppUtils.getDesignVersion();

            // A null URL starts no request, so it counts as loaded.
            if (theme.getShowcaseBackground() != null) {
                String imageUrl = AppUtils.fillPlaceholder(theme.getShowcaseBackground(), designVersion);

                Glide.with(context).load(imageUrl)
                        .listener(holderView)
                        .centerCrop()
                        .dontAnimate()
                        .into(holderView.bannerImage);

            } else {
                holderView.loadCount++;
            }

            if (theme.getShowcase() != null) {
                String imageUrl = AppUtils.fillPlaceholder(theme.getShowcase(), designVersion);

                Glide.with(context).load(imageUrl)
                        .listener(holderView)
                        .centerCrop()
                        .dontAnimate()
                        .into(holderView.previewImage);
            } else {
                holderView.loadCount++;
            }
        }
    }

    public ThemeListAdapter() { }

    public void setListener(final ThemeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    public void clear() {
        themes.clear();
        notifyDataSetChanged();
    }

    public void setThemes(List<Theme> themes) {

        this.themes.clear();
        this.themes.addAll(themes);

        notifyDataSetChanged();
    }

    /**
     * Acts as both the click listener and the raw RequestListener for its two image requests. The
     * raw type is why onBindViewHolder suppresses unchecked warnings.
     */
    class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RequestListener {

        private final ImageView bannerImage;
        private final ImageView previewImage;

        private final View contentLayout;
        private final View placeHolder;

        private final TextView categoryText;
        private final TextView statusText;
        private final TextView nameText;

        private int loadCount = 0;

        public ThemeViewHolder(final View view) {
            super(view);

            this.bannerImage = (ImageView) view.findViewById(R.id.banner_image);
            this.previewImage = (ImageView) view.findViewById(R.id.preview_image);
            this.statusText = (TextView) view.findViewById(R.id.status_text);
            this.categoryText = (TextView) view.findViewById(R.id.theme_category);
            this.nameText = (TextView) view.findViewById(R.id.theme_name);

            this.contentLayout = view.findViewById(R.id.content_layout);
            this.placeHolder = view.findViewById(R.id.place_holder);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition returns NO_POSITION while the item's position is not known, for
            // example during removal. Such taps are dropped rather than used to index the list.
            final int position = getAdapterPosition();

            if (listener != null && themes != null && position != RecyclerView.NO_POSITION) {
                listener.onThemeSelected(themes.get(position));
            }
        }

        @Override
        public boolean onException(final Exception exception,
                         final Object model,
                         final Target target,
                         final boolean isFirstResource) {
            // Returning false lets Glide handle the failure as usual. loadCount is not raised, so
            // a card with a failed image keeps showing its placeholder.
            return false;
        }

        @Override
        public boolean onResourceReady(final Object o,
                         final Object model,
                         final Target target,
                         final boolean isFromMemoryCache,
                         final boolean isFirstResource) {
            // Runs once per successful request. If one URL was null, the count starts at 1, and
            // the single successful load makes it 2 and reveals the card.
            loadCount++;

            // Reveal the item once both the banner and the preview have loaded
            if (loadCount == 2) {
                placeHolder.setVisibility(View.GONE);
                bannerImage.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);

                // Images served from the memory cache appear at once; otherwise content and banner
                // fade in together from transparent over 500 ms. Only the flag of the load that
                // completes the count is checked.
                if (!isFromMemoryCache) {

                    final Animator contentAnimation = ObjectAnimator.ofFloat(contentLayout, View.ALPHA, 0f, 1f)
                            .setDuration(500);
                    final Animator bannerAnimation = ObjectAnimator.ofFloat(bannerImage, View.ALPHA, 0f, 1f)
                            .setDuration(500);

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(contentAnimation, bannerAnimation);
                    set.start();
                }
            }
            // Returning false lets Glide still set the image into its target.
            return false;
        }
    }
}
