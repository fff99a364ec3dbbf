/*
 * Lists featured posts page by page and gives each list row a plain-text excerpt of the post body.
 * PostsFetchTask calls getPosts for an offset and limit, then broadcasts the page with a
 * NoMoreData flag under the success action, or the error code under the failure action.
 * readItemCount merges each received page into the accumulated resultSet, and buildItems turns a
 * result set into list rows. For any post still without content, buildItems starts a
 * PostContentTask, which fetches the full post, stores its content on the same post object, picks
 * a block to show and refreshes the adapter. api and isTablet are set in onAttach, and both task
 * types read them.
 */
package com.solrovia.playfi.rhapsody.ui.featured;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.apache.commons.lang3.ArrayUtils;
import com.commonsware.cwac.anddown.AndDown;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchOptionsBase;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPosts;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPostsResultSet;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * FeaturedPostsFragment controller class for featured post screen
 */
public class FeaturedPostsFragment extends RhapsodySearchOptionsBase {
    /**
     * Row payload that onItemSelected reads to build the navigation broadcast.
     */
    private static class PostItem {
        private final String id;
        private final String name;

        public PostItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * An inner class, so it uses the fragment's api and broadcast manager and its action strings.
     * The fetched page is held in resultSet between the background call and onPostsFetched.
     */
    private class PostsFetchTask extends DefaultPriorityAsyncTask {
        private RhapsodyPostsResultSet resultSet;
        private final int offset;
        private final int limit;

        PostsFetchTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPosts();
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostsFetched((RhapsodyErrorCode) result);
        }

        /**
         * A RhapsodyException becomes its error enum, so onPostsFetched always receives a code.
         */
        protected RhapsodyErrorCode fetchPosts(Void... params) {
            RhapsodyErrorCode resultCode = RhapsodyErrorCode.SUCCESS;
            try {
                resultSet = api.getPosts(offset, limit);
            } catch (RhapsodyException e) {
                resultCode = e.getErrorEnum();
            }

            return resultCode;
        }

        protected void onPostsFetched(RhapsodyErrorCode result) {
            if (result == RhapsodyErrorCode.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", resultSet);
                RhapsodyPosts[] postses = resultSet.getPostses();
                // A null array counts as length 0. NoMoreData is false only when exactly 20 posts
                // arrive: a page of 20 keeps paging open, while 12 posts or none mark the end.
                int length = postses != null ? postses.length : 0;
                intent.putExtra("NoMoreData",
                        (20 == length ? false : true));

                getBroadcastManager().sendBroadcast(intent);
            } else if (result == RhapsodyErrorCode.RHAPSODY_NOT_FOUND) {
                // RHAPSODY_NOT_FOUND is reported as an empty final page on the success action
                // instead of as an error, so no error toast is shown for it.
                final Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", new RhapsodyPostsResultSet());
                intent.putExtra("NoMoreData", true);

                getBroadcastManager().sendBroadcast(intent);
            } else {
                // Other codes go out on the failure action, which handleResultIntent turns into an
                // error toast.
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Fetches the full body of one post and writes it back into the shared post object and its
     * list row.
     */
    private class PostContentTask extends PriorityAsyncTask {
        final private RhapsodyPosts post;
        final private ListItemData listItem;
        private RhapsodyPosts fetchedPost;

        PostContentTask(RhapsodyPosts post, ListItemData listItem) {
            this.post = post;
            this.listItem = listItem;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPost();
        }

        @Override
        protected int getPriority() {
            return 2;
        }

        @Override
        protected void onPostExecute(Object result) {
            applyPostContent((RhapsodyErrorCode) result);
        }

        /**
         * fetchedPost stays null if the call throws, and applyPostContent checks for that.
         */
        protected RhapsodyErrorCode fetchPost(Void... params) {
            RhapsodyErrorCode resultCode = RhapsodyErrorCode.SUCCESS;
            try {
                AppLog.log("===============>>>>>>>>>", " ID = "+post.getId());
                fetchedPost = api.getPostById(post.getId());
            } catch (RhapsodyException e) {
                resultCode = e.getErrorEnum();
            }

            return resultCode;
        }

        protected void applyPostContent(RhapsodyErrorCode result) {
            if (result == RhapsodyErrorCode.SUCCESS) {
                if (fetchedPost != null) {
                    // Storing the content on the post object shared with resultSet means later
                    // buildItems passes take the branch that already has content and start no new
                    // fetch.
                    post.setContent(fetchedPost.getContent());
                    if (listItem != null) {
                        String label = null;
                        // Block choice: a tablet uses index 2 when there are at least 3 blocks, a
                        // phone uses index 1 when there are at least 2, otherwise index 0. For
                        // example, a phone with 2 blocks uses block 1, and a tablet with 2 blocks
                        // falls back to block 0. A null chosen block also falls back to block 0.
                        if (post.getContent() != null && post.getContent().length > 0) {
                            if (isTablet) {
                                if (post.getContent().length > 2) {
                                    label = post.getContent()[2].getContent();
                                }
                            } else {
                                if (post.getContent().length > 1) {
                                    label = post.getContent()[1].getContent();
                                }
                            }
                            if (label == null) {
                                label = post.getContent()[0].getContent();
                            }
                        }

                        if (label != null) {
                            // The adapter is refreshed only when a label was set, so a post whose
                            // blocks are all null leaves the blank placeholder label in its row.
                            listItem.setLabel(markdownToText(label));
                            refreshAdapter(true);
                        }
                    }
                } else {
                    // Clearing the content on a failed or empty fetch means the next buildItems
                    // call starts another fetch for this post.
                    post.setContent(null);
                }
            } else {
                post.setContent(null);
            }
        }
    }

    /**
     * Set in onAttach. The tasks dereference api, so they must not run before the fragment is
     * attached.
     */
    protected RhapsodyService api;
    /**
     * Accumulates every page received so far, and is saved and restored through the Bundle methods
     * below.
     */
    private RhapsodyPostsResultSet resultSet;
    /**
     * Ensures at most one header per build. onPrepareAdapter clears it again.
     */
    private boolean headerShown;
    private boolean isTablet;

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        api = RhapsodyService.getInstance();
        isTablet = getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new PostsFetchTask(offset, limit);
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyFeaturedFragment";
    }

    @Override
    protected void handleResultIntent(Intent result) {
        RhapsodyErrorCode error = (RhapsodyErrorCode) result.getSerializableExtra("error_code");
        RhapsodyManager.showErrorToast(getThemedContext(), error);
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The accumulated set takes the new page's offset and the concatenation of both post
        // arrays. For example, 20 posts already held plus 20 new gives 40 posts, but the method
        // returns 20, the size of the new page only. ArrayUtils.addAll returns a copy of the other
        // array when one side is null.
        RhapsodyPostsResultSet newResults = (RhapsodyPostsResultSet) intent.getSerializableExtra("ResultSet");
        if (resultSet != null) {
            RhapsodyPostsResultSet set = new RhapsodyPostsResultSet();
            set.setOffset(newResults.getOffset());
            RhapsodyPosts[] posts =
                    (RhapsodyPosts[]) ArrayUtils.addAll(resultSet.getPostses(), newResults.getPostses());
            set.setPostses(posts);
            resultSet = set;
        } else {
            resultSet = newResults;
        }

        RhapsodyPosts[] posts = newResults.getPostses();
        return posts != null ? posts.length : 0;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The layout's root view must be a TextView, or the cast below throws ClassCastException.
        View v = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) v).setText(R.string.No_Content_Message);
        return v;
    }

    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        // Any other argument type, including null, throws IllegalStateException.
        if (!(resultSet instanceof RhapsodyPostsResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyPostsResultSet");
        }
        ArrayList<ListItemData> items = new ArrayList<>();
        RhapsodyPosts[] rhapsodyPosts = ((RhapsodyPostsResultSet) resultSet).getPostses();
        int size = rhapsodyPosts != null ? rhapsodyPosts.length : 0;
        // shouldShowHeader returns false in this class, so a header is added only when a subclass
        // overrides it.
        if (!headerShown && size > 0 && shouldShowHeader()) {
            final ListItemData header = new ListItemData(ListItemType.LIST_ITEM_HEADER);
            header.setTitle(getResources().getString(R.string.Rhapsody_Featured_Posts).toUpperCase(Locale.getDefault()));
            header.setEnabled(false);
            items.add(header);
            headerShown = true;
        }

        for (int i = 0; i < size; i++) {
            String postName = rhapsodyPosts[i].getName();
            String postId = rhapsodyPosts[i].getId();
            // The resized URL is written back to the post, so it is used both as the row caption
            // and on later builds. Resizing again changes nothing, because "150x100" does not
            // contain "500x500".
            String imageUrl = resizeImageUrl(rhapsodyPosts[i].getImage());
            rhapsodyPosts[i].setImage(imageUrl);

            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
            item.setTitle(postName);
            item.setCaption(rhapsodyPosts[i].getImage());
            item.setPayload(new PostItem(postId, postName));

            // Details
            if (rhapsodyPosts[i].getContent() == null) {
                // Fetch full post details
                new PostContentTask(rhapsodyPosts[i], item).execute();
                // A single space serves as the label until PostContentTask sets the real excerpt.
                // A new task starts on every build while a post still has no content.
                item.setLabel(" ");
            } else if (rhapsodyPosts[i].getContent() != null && rhapsodyPosts[i].getContent().length > 0) {
                // Post already has content attached
                String label = null;
                // Same block choice as applyPostContent: index 2 on tablets, index 1 on phones,
                // then index 0.
                if (isTablet) {
                    if (rhapsodyPosts[i].getContent().length > 2) {
                        label = rhapsodyPosts[i].getContent()[2].getContent();
                    }
                } else {
                    if (rhapsodyPosts[i].getContent().length > 1) {
                        label = rhapsodyPosts[i].getContent()[1].getContent();
                    }
                }
                if (label == null) {
                    label = rhapsodyPosts[i].getContent()[0].getContent();
                }

                if (label != null) {
                    item.setLabel(markdownToText(label));
                }
            }

            items.add(item);
        }

        return items;
    }

    @Override
    protected void onPrepareAdapter() {
        // Clearing the flag lets the next buildItems call add the header again for a fresh
        // adapter.
        if (this.headerShown) {
            headerShown = false;
        }
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Rows without a PostItem payload are ignored, including the header, which never gets a
        // payload.
        if (item != null && item.getPayload() != null) {
            Object payload = item.getPayload();
            if (payload instanceof PostItem) {
                final PostItem post = (PostItem) payload;

                // Broadcasts the post id and name with search enabled, under the posts contents
                // action.
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.posts_id", post.id);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.posts_name", post.name);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
                intent.setAction("com.solrovia.playfi.rhapsody.posts_contents_fragment");

                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.featured_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.featured_success";
    }

    @Override
    protected void saveResultSet(Bundle outState, String bundleKey) {
        // Stores the accumulated set under the caller's key, which may be null if nothing has
        // loaded yet.
        outState.putSerializable(bundleKey, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle inState, String bundleKey) {
        // Returns null when the key is absent, so the next page starts a new accumulation.
        resultSet = (RhapsodyPostsResultSet) inState.getSerializable(bundleKey);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody_Posts;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Rhapsody_Featured);
    }

    @Override
    protected Object refreshTabs() {
        // Returns the accumulated set of all pages loaded so far.
        return resultSet;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    protected boolean shouldShowHeader() {
        return false;
    }

    /**
     * The markdown is rendered to HTML with AndDown, Html.fromHtml parses that HTML into a
     * Spanned, and String.valueOf drops the markup, leaving plain text for the label.
     */
    private String markdownToText(String markdown) {
        AndDown andDown = new AndDown();
        String html = andDown.markdownToHtml(markdown);
        Spanned spanned = Html.fromHtml(html);
        return String.valueOf(spanned);
    }

    private String resizeImageUrl(String imageUrl) {
        if (imageUrl != null) {
            // Every occurrence of "500x500" is replaced. For example, a path ending in 500x500.jpg
            // becomes 150x100.jpg. A null URL is returned unchanged.
            imageUrl = imageUrl.replaceAll("500x500", "150x100");
        }
        return imageUrl;
    }
}
