/*
 * Shows saved login accounts, each with an avatar, a user name and a delete button. Avatars load
 * through xUtils' image binding into a rounded, centre-cropped view. Deletion is not done here but
 * reported to the DeleteCallback given at construction, which owns the list and must update it and
 * notify the adapter.
 */
package com.melridor.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melridor.fit.ncsist.R;
import com.melridor.account.UserAccount;
import com.melridor.ui.util.ErrorMessages;

import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class LoginHistoryAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<UserAccount> loginHistories;
    /**
     * Called from every row's delete button; it must be non-null before any button is tapped, or
     * the click throws NullPointerException.
     */
    private final DeleteCallback callback;

    public LoginHistoryAdapter(final List<UserAccount> loginHistories, final Context context, final DeleteCallback callback) {
        this.loginHistories = loginHistories;
        this.mContext = context;
        this.callback = callback;

    }

    @Override
    public int getCount() {
        return loginHistories.size();
    }

    @Override
    public Object getItem(final int position) {
        return loginHistories.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {

        final LoginHistoryViewHolder viewHolder;

        if (convertView == null) {

            viewHolder = new LoginHistoryViewHolder();
            convertView = View.inflate(mContext, R.layout.listview_login_history, null);
            viewHolder.headImage = (ImageView) convertView.findViewById(R.id.head);
            viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.img_delete);
            viewHolder.usernameView = (TextView) convertView.findViewById(R.id.username);
            convertView.setTag(viewHolder);

        } else {

            viewHolder = (LoginHistoryViewHolder) convertView.getTag();

        }

        ImageOptions options;
        // Options are rebuilt on every bind: the corner radius is ErrorMessages.dpToPx for 20.0F,
        // with crop and CENTER_CROP scaling.
        options = new ImageOptions.Builder().setRadius(ErrorMessages.dpToPx(mContext, 20.0F)).setCrop(true)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP).build();

        x.image().bind(viewHolder.headImage, loginHistories.get(position).getAvatarUrl(), options);

        viewHolder.usernameView.setText(loginHistories.get(position).getUserName());

        // The listener is replaced on each bind and captures this bind's position, which the
        // callback must resolve against the list as it was when the row was last drawn.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onDelete(position);
            }
        });

        return convertView;
    }

    private static class LoginHistoryViewHolder {
        private ImageView headImage;
        private ImageView deleteButton;
        private TextView usernameView;
    }

    /**
     * Implemented by whoever owns the list; it receives the row index of the tapped delete button.
     */
    public interface DeleteCallback {
        void onDelete(int position);
    }

}
