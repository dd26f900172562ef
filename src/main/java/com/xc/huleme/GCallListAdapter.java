/*
 * Binds a list of phone entries to rows that show the number, an optional nickname and update
 * time, an info text and a status mark, and keeps a cursor on the next entry to call. The cursor
 * intPosition is set by findNowCallItemPosition, which the constructor, refreshData and
 * getNowCallItemPosition all run. Because the scan starts at the cursor itself, it returns the
 * same entry until that entry's status changes. The row root and both buttons send their clicks to
 * this adapter, which reads the row index from the view tag and passes it to the registered
 * listener.
 */
package com.xc.huleme;

import android.app.ActivityManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xc.bean.GPhoneBean;

import java.util.List;

public class GCallListAdapter extends RecyclerView.Adapter<GCallListAdapter.MyViewHolder> implements View.OnClickListener{
    private List<? extends GPhoneBean> Plist;
    private Context context;
    /**
     * Cursor on the current entry to call. It is -1 when a scan finds nothing at or after it, and
     * -2 when the list is empty.
     */
    private int intPosition;
    private OnItemClickListener mOnItemClickListener;
    public enum ViewName {
        ITEM,
        PRACTISE,
    }

    public GCallListAdapter(List<? extends GPhoneBean> list, Context ctx)
    {
        this.Plist = list;
        this.context = ctx;
        this.intPosition = 0;
        findNowCallItemPosition();
    }

    public void refreshData(List<? extends GPhoneBean> list) {
        // The cursor is reset before scanning so the search starts at the top of the new list, not
        // at an index left over from the old one.
        intPosition = 0;
        this.Plist = list;
        this.notifyDataSetChanged();
        findNowCallItemPosition();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 把布局文件转换成视图对象
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_gcalllist_item, parent, false);
        // 使用自定义的 MyViewHolder 装载 item 视图
        MyViewHolder vh = new MyViewHolder(itemView);
        return vh;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        GPhoneBean pi = Plist.get(position);
        String strPhoneInfo = pi.getPhone();
        // Nickname and update time are appended only when they are non-empty. For example, phone
        // "123" with nick "Li" and no time gives "123| Li".
        if(pi.getNick_name().length()>0) strPhoneInfo = strPhoneInfo+"| "+pi.getNick_name();
        if(pi.getUpdate_time().length()>0) strPhoneInfo = strPhoneInfo+"| "+pi.getUpdate_time();
        holder.tvUsername.setText(strPhoneInfo);
        holder.tvMessage.setText(pi.getInfo());
        // Statuses above 1 get a circle mark, while 0 and 1 leave the mark blank.
        if(Integer.parseInt(pi.getPhone_status()) > 1)
            holder.tvStatus.setText("○");
        else
            holder.tvStatus.setText("");
        // onClick reads this tag back, so every clickable view in the row must carry the position.
        holder.itemView.setTag(position);
        holder.btnMark.setTag(position);
        holder.btnDetail.setTag(position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        private TextView tvUsername;
        private TextView tvMessage;
        private TextView tvStatus;
        private Button btnMark;
        private Button btnDetail;
        public MyViewHolder(View view) {
            super(view);
            tvUsername = view.findViewById(R.id.tv_phone);
            tvMessage = view.findViewById(R.id.tv_message);
            tvStatus = view.findViewById(R.id.tv_status);
            btnMark = view.findViewById(R.id.btn_mark);
            btnDetail = view.findViewById(R.id.btn_detail);
            // All three views share the adapter as their listener, and onClick tells them apart
            // only by view id.
            view.setOnClickListener(GCallListAdapter.this);
            btnMark.setOnClickListener(GCallListAdapter.this);
            btnDetail.setOnClickListener(GCallListAdapter.this);
        }
    }

    @Override
    public int getItemCount() { return Plist.size(); }

    public int getNowCallItemPosition() {
        // The scan includes the cursor index itself, so repeated calls keep returning the same
        // entry until its phone_status no longer contains 1 or 0.
        findNowCallItemPosition();
        return intPosition;
    }

    /**
     * Scans forward from the cursor for the first entry whose phone_status contains "1" or "0",
     * and moves the cursor there. Returns -2 for an empty list and -1 when no later entry matches;
     * a cursor left at -1 or -2 scans again from the top.
     */
    public int findNowCallItemPosition() {
        int j = Math.max(intPosition, 0);
        int count = Plist.size();
        if (count <= 0) {
            intPosition = -2;
            return intPosition;
        }
        // When the cursor sits on an index of the form 32k+31 (31, 63, ...), background processes
        // of the named package are killed before the scan. A negative cursor never matches,
        // because Java's remainder keeps the sign.
        if((intPosition % 32) == 31)
        {
            ActivityManager am=(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses("com.emicnet.emicall");
        }
        for (int i = j; i < count; i++) {
            // This is a substring test, so a status such as "10" or "01" also counts as callable.
            if(Plist.get(i).phone_status.indexOf("1") > -1
                    || Plist.get(i).phone_status.indexOf("0") > -1) {
                intPosition = i;
                return i;
            }
        }
        // 最后一条
        intPosition = -1;
        return intPosition;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ViewName viewName, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // The tag was set to the adapter position in onBindViewHolder. A view without an Integer
        // tag would fail this cast.
        int position = (Integer)view.getTag();
        if (mOnItemClickListener != null) {
            // Every view whose id is not recycler_view is reported as ITEM, and the listener tells
            // the buttons apart by view.getId().
            if (view.getId() != R.id.recycler_view)
                mOnItemClickListener.onItemClick(view, ViewName.ITEM, position);
            else
                mOnItemClickListener.onItemClick(view, ViewName.PRACTISE, position);
        }
    }
}
