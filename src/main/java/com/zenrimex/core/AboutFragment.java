/*
 * Builds the about page: it shows the app name and version, then lists six fixed links in a
 * RecyclerView. Each link leads to feedback email, the store page, a share sheet, or one of three
 * web pages. The adapter's item count, its bind switch and its click switch all use the same
 * positions 0 to 5. So adding, removing or reordering a link means editing all three together. The
 * click listener maps a tapped view back to its position through the fragment's recyclerView
 * field. That field is only set in onCreateView, so clicks depend on the view having been created.
 */
package com.zenrimex.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrimex.util.AppUtils;

public class AboutFragment extends Fragment {

    /**
     * Set in onCreateView and read by each row's click listener to turn the tapped view into an
     * adapter position.
     */
    private RecyclerView recyclerView;

    /**
     * Inner, not static, because click handling needs the enclosing fragment for startActivity,
     * getActivity, getString and recyclerView.
     */
    class LinkAdapter extends RecyclerView.Adapter<LinkAdapter.LinkViewHolder> {
        class LinkViewHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView text;

            LinkViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                text = (TextView) itemView.findViewById(R.id.text);
            }
        }

        /**
         * Inflates one row and attaches a single click listener whose action is picked when the
         * tap happens, not here. So a recycled holder keeps working for whatever position it is
         * later bound to.
         */
        public LinkViewHolder createLinkViewHolder(ViewGroup parent, final int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            final int layoutIdForListItem = R.layout.link_list_item;
            // RecyclerView attaches rows itself; passing true here would add the view to the
            // parent twice.
            final boolean shouldAttachToParentImmediately = false;
            View view = inflater.inflate(layoutIdForListItem, parent, shouldAttachToParentImmediately);
            final LinkViewHolder viewHolder = new LinkViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at tap time from the view, so it matches the row
                    // currently shown. A view no longer in the adapter gives NO_POSITION (-1),
                    // which matches no case and does nothing.
                    int position = recyclerView.getChildAdapterPosition(v);
                    Intent intent;
                    switch (position) {
                        // Feedback row: opens an email composer with a preset subject. The
                        // subject's spaces are already written as %20, since the whole string is
                        // parsed as a mailto URI.
                        case 0:
                            try {
                                String uriText = "mailto:support@mail.example" +
                                        "?subject=" + "[Android]" + "%20" +
                                        "[Feedback%20from%20PC%20Remote]";
                                Uri uri = Uri.parse(uriText);
                                intent = new Intent(Intent.ACTION_SENDTO, uri);
                                AboutFragment.this.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }

                            break;
                        case 1:
                            FragmentActivity activity2 = AboutFragment.this.getActivity();
                            // getActivity can be null once the fragment is detached, so the store
                            // page is only opened while a host exists.
                            if (activity2 != null) {
                                AppUtils.openMarketPage(activity2, activity2.getPackageName());
                            }

                            break;
                        // Share row: sends plain text with subject and body from string resources.
                        // A chooser titled with the host activity's title is shown so the user
                        // picks the target app each time.
                        case 2:
                            FragmentActivity activity3 = AboutFragment.this.getActivity();
                            if (activity3 != null) {
                                try {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, AboutFragment.this.getText(R.string.share_title));
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, AboutFragment.this.getText(R.string.share_content));
                                    Intent chooser = Intent.createChooser(sendIntent, activity3.getTitle());
                                    AboutFragment.this.startActivity(chooser);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;

                        // Rows 3 to 5 open URLs from string resources with ACTION_VIEW. Unlike
                        // rows 0 and 2, they do not catch ActivityNotFoundException.
                        case 3:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutFragment.this.getString(R.string.official_website_url)));
                            AboutFragment.this.startActivity(intent);
                            break;

                        case 4:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutFragment.this.getString(R.string.helper_center_url)));
                            AboutFragment.this.startActivity(intent);
                            break;

                        case 5:
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AboutFragment.this.getString(R.string.setting_followme_url)));
                            AboutFragment.this.startActivity(intent);
                            break;
                    }
                }
            });
            return viewHolder;
        }

        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLinkViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(LinkViewHolder holder, int position) {
            bindLinkItem(holder, position);
        }

        @Override
        public int getItemCount() {
            // Fixed at 6 to match cases 0 to 5 in bindLinkItem and in the click switch; a larger
            // count would give rows with no icon, no text and no action.
            return 6;
        }

        /**
         * Switches on holder.getAdapterPosition() rather than the position argument; during a
         * normal bind the two agree.
         */
        public void bindLinkItem(LinkViewHolder holder, int position) {
            switch (holder.getAdapterPosition()) {
                case 0:
                    holder.icon.setImageResource(R.drawable.ic_feedback_white_36px);
                    holder.text.setText(R.string.feedback);
                    break;
                case 1:
                    holder.icon.setImageResource(R.drawable.ic_rate_review_white_36px);
                    holder.text.setText(R.string.setting_rateapp);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.ic_share_white_36px);
                    holder.text.setText(R.string.share);
                    break;
                case 3:
                    holder.icon.setImageResource(R.drawable.ic_home_white_36px);
                    holder.text.setText(R.string.official_website);
                    break;
                case 4:
                    holder.icon.setImageResource(R.drawable.ic_help_outline_white_36px);
                    holder.text.setText(R.string.help);
                    break;
                case 5:
                    // Only the icon of the follow-me row depends on locale; its label and URL come
                    // from resources either way.
                    if (AppUtils.isChineseLocale()) {
                        holder.icon.setImageResource(R.drawable.weibo);
                    } else {
                        holder.icon.setImageResource(R.drawable.twitter);
                    }
                    holder.text.setText(R.string.setting_followme);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final int layoutId = R.layout.fragment_about;
        final boolean shouldAttachToParentImmediately = false;

        View rootView = inflater.inflate(layoutId, container, shouldAttachToParentImmediately);

        // Sets the host activity's title to the helper string. This runs after onCreate has set
        // the action bar title to about_title.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getText(R.string.helper));
        }

        TextView tvAppName = (TextView) rootView.findViewById(R.id.app_name);
        // The name comes from shared preferences through Config, so a name saved with setAppName
        // shows here instead of the default.
        tvAppName.setText(Config.INSTANCE.getAppName(getContext()));

        Context context = getActivity().getApplicationContext();
        String packageName = context.getPackageName();
        PackageManager packageManager = getActivity().getPackageManager();
        String appVersion;
        try {
            // Flag 0 asks for only the basic package info, which is enough to read versionName for
            // this app's own package.
            PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the lookup fails, the version is left empty. The label then reads as the
            // about_version string followed by a trailing space.
            appVersion = "";
        }
        // Example: with versionName "2.1", the text is the about_version string, a space, then
        // "2.1".
        String versionText = getString(R.string.about_version) + " " + appVersion;
        TextView tvVersion = (TextView) rootView.findViewById(R.id.version);
        tvVersion.setText(versionText);

        LinkAdapter adapter = new LinkAdapter();

        // Assigned before setAdapter, so the field is ready by the time any row can be tapped.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_item);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity hostActivity = getActivity();
        // The action bar title is only set when the host is an AppCompatActivity that has a
        // support action bar; other hosts are skipped quietly.
        if (hostActivity != null && hostActivity instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) hostActivity;
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(R.string.about_title);
            }

        }
    }
}
