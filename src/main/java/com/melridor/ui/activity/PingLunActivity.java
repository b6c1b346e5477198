/*
 * Shows the comments on one activity record and posts new ones. onCreate loads the ActivityModel
 * for the intent's ActivityID into workout. The inner CommentAdapter reads workout's comment list
 * on every call, so the list refreshes by replacing workout and calling notifyDataSetChanged.
 * onCommit uploads the typed text and, on success, swaps in the updated model that the callback
 * returns. formatRelativeTime turns each comment's timestamp into a localized "time ago" label.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.account.ActivityModel;
import com.melridor.cloud.callback.CommentListeners;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.bluetooth.pairing.DataSyncManager;
import com.melridor.fit.ncsist.R;
import com.melridor.ui.util.ErrorMessages;
import com.melridor.ui.util.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class PingLunActivity extends BaseTitleActivity {
    /**
     * Read when a comment is committed and cleared only after the upload succeeds.
     */
    EditText commentInput;
    private ListView mListView;
    private CommentAdapter commentAdapter;
    /**
     * Backs the adapter's rows; after a successful post it is replaced with the model from the
     * callback, not changed in place.
     */
    private ActivityModel workout;
    /**
     * Defaults to 0 when the intent has no ActivityID extra; the same id is used both to load the
     * record and to upload comments.
     */
    int activityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_comment);

        commentInput = (EditText) this.findViewById(R.id.et_activitycomment);

        activityId = this.getIntent().getIntExtra("ActivityID", 0);
        DataRepository repository = new DataRepository();
        // Loaded before the adapter is attached, because the adapter dereferences workout as soon
        // as the list asks for its count.
        workout = repository.loadActivity(this, activityId);
        commentAdapter = new CommentAdapter(this);
        mListView = (ListView) findViewById(R.id.lv_activitycomment);
        mListView.setAdapter(commentAdapter);
    }

    public void onCommit(View view)
    {
        // Shown before the upload starts; both callback paths hide it again.
        LoadingDialog.show(PingLunActivity.this, true);
        DataSyncManager syncManager = new DataSyncManager();
        syncManager.uploadContent(PingLunActivity.this, activityId, commentInput.getText().toString(), new CommentListeners.PostCommentListener() {
            @Override
            public void onActivityUpdated(final ActivityModel updated) {

                // The success updates are posted to the main thread, where view changes and
                // notifyDataSetChanged must run; the model is swapped before the notify so the
                // adapter's next pass reads the new comment list.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        commentInput.setText("");
                        workout = updated;
                        commentAdapter.notifyDataSetChanged();
                        LoadingDialog.hide();
                    }
                });
            }
            @Override
            public void onError(int errorCode, String reason) {
                // On failure the typed text is left in the input, so the user can send it again.
                LoadingDialog.hide();
                ErrorMessages.showError(errorCode, reason);
            }
        });


    }
    /**
     * Parses publishTime as yyyy-MM-dd HH:mm:ss, takes the elapsed seconds to now, and picks the
     * first bucket the value is under: ten minutes, one hour, one day, 30 days, 365 days,
     * otherwise years. Counts are rounded to nearest, so 90 minutes (5400 s) reads as 2 hours and
     * 29.6 days as 30 days. A timestamp in the future gives a negative duration and lands in the
     * "recent" bucket.
     */
    public static String formatRelativeTime(String publishTime, Context context) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // TimeZone.getTimeZone returns GMT for any ID it cannot resolve, so the string is
            // parsed as GMT either way, not in device local time.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT00:00"));

            Date publishDateTime = sdf.parse(publishTime);
            Date now = new Date();
            // Integer division truncates to whole seconds before the buckets are compared.
            long duration = (now.getTime() - publishDateTime.getTime()) / 1000;

            // Anything under 600 s uses a fixed string with no number, so minute counts start at
            // 10.
            if (duration < 60 * 10) {
                return context.getString(R.string.String_Activity_MyActivity_Overview_Comment_Recent);
            } else if (duration < 60 * 60) {
                long minutes = Math.round(duration / 60.0);
                return String.format(context.getString(R.string.String_Activity_MyActivity_Overview_Comment_Recent_Minutes), minutes);
            } else if (duration < 60 * 60 * 24) {
                long hours = Math.round(duration / (60.0 * 60.0));
                return String.format(context.getString(R.string.String_Activity_MyActivity_Overview_Comment_Recent_Hours), hours);
            } else if (duration < 60 * 60 * 24 * 30) {
                long days = Math.round(duration / (60.0 * 60.0 * 24.0));
                return String.format(context.getString(R.string.String_Activity_MyActivity_Overview_Comment_Recent_Days), days);
            } else if (duration < 60 * 60 * 24 * 365) {
                // Months are counted as 30 days, so 364 days gives round(12.13) = 12.
                long months = Math.round(duration / (60.0 * 60.0 * 24.0 * 30.0));
                return String.format(context.getString(R.string.String_Activity_MyActivity_Overview_Comment_Recent_Months), months);
            } else {
                long years = Math.round(duration / (60.0 * 60.0 * 24.0 * 365.0));
                return String.format(context.getString(R.string.String_Activity_MyActivity_Overview_Comment_Recent_Years), years);
            }
        } catch (Exception e)
        {
            // Any parse or formatting failure returns the input string unchanged as the label.
            return publishTime;
        }
    }

    /**
     * Has no list of its own: each method reads workout.getComments() from the enclosing activity,
     * so positions are indices into that list.
     */
    private class CommentAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context mContext;

        public CommentAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return workout.getComments().size();
        }

        @Override
        public Object getItem(int position) {
            return workout.getComments().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids shift whenever comments are added ahead
            // of a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder holder;
            // Holder pattern: a new row is inflated and its four child views are looked up once
            // and cached in the tag; recycled rows reuse the cached holder.
            if (convertView == null) {
                // A throwaway ListView is passed as the parent only so that the row XML's layout
                // params are resolved; attachToRoot false leaves attaching to the real list.
                convertView = inflater.inflate(R.layout.listview_activity_comment, new ListView(mContext), false);
                holder = new CommentViewHolder();
                holder.dateView = (TextView)convertView.findViewById(R.id.tv_activitycomment_listitem_date);
                holder.iconView = (ImageView)convertView.findViewById(R.id.img_activitycomment_listitem_icon);
                holder.nameView = (TextView)convertView.findViewById(R.id.tv_activitycomment_listitem_name);
                holder.contentView = (TextView)convertView.findViewById(R.id.tv_activitycomment_listitem_content);
                convertView.setTag(holder);

            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }

            //ShowDate
            holder.dateView.setText(formatRelativeTime(workout.getComments().get(position).getTime(), PingLunActivity.this));
            //ShowIcon
            ImageOptions imageOptions = new ImageOptions.Builder()
                    .setRadius(ErrorMessages.dpToPx(PingLunActivity.this, 90.0F) / 2)
                    .setCrop(true)
                    .setLoadingDrawableId(R.mipmap.ic_launcher)
                    .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                    .build();
            // The options above give a corner radius of half of 90 dp in pixels, crop the image,
            // and show the launcher icon while loading; they are rebuilt for every row, and xUtils
            // loads the avatar URL into the view asynchronously.
            x.image().bind(holder.iconView, workout.getComments().get(position).getUser().getAvatarUrl(), imageOptions);
            //ShowName
            holder.nameView.setText(workout.getComments().get(position).getUser().getProfile().getName());
            //ShowContent
            holder.contentView.setText(workout.getComments().get(position).getContent());

            return convertView;
        }

        private class CommentViewHolder {
            TextView dateView;
            ImageView iconView;
            TextView nameView;
            TextView contentView;
        }
    }
}
