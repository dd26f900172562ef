/*
 * Binds a list of PhoneBean rows into phonelist_item views, showing phone, nickname, info and the
 * raw status value. Each holder registers the adapter as the click listener of its row and of its
 * call button, and every bind stores the row position in both views' tags. onClick reads the tag
 * back and forwards the view, a ViewName and the position to the listener set with
 * setOnItemClickListener.
 */
package com.xc.huleme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xc.bean.PhoneBean;

import java.util.List;

/**
 * The rows of one of the project's phone lists. The adapter is the single click listener for
 * every row and its button; the clicked position comes from the view's tag.
 */
public class PhoneListAdapter extends RecyclerView.Adapter<PhoneListAdapter.MyViewHolder> implements View.OnClickListener {
    private List<PhoneBean> list;
    private OnItemClickListener mOnItemClickListener;
    private Context context;

    public PhoneListAdapter(List<PhoneBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Swaps in the caller's list object itself, not a copy of its contents, and redraws every row.
     */
    public void refreshData(List<PhoneBean> rlist) {
        list = rlist;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.phonelist_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder viewHolder, int position) {
        PhoneBean bean = list.get(position);
        viewHolder.tvPhone.setText(bean.getPhone());
        viewHolder.tvName.setText(bean.getNick_name());
        viewHolder.tvInfo.setText(bean.getInfo());
        // The status code is shown as stored, for example "2", not turned into a word.
        viewHolder.tvStatus.setText(bean.getPhone_status());
        // The tag is set again on every bind because a recycled holder may have shown another
        // position before.
        viewHolder.itemView.setTag(position);
        viewHolder.btnCall.setTag(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ViewName viewName, int position);
    }

    public enum ViewName {
        ITEM,
        PRACTISE
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View view) {
        // The position read here is the one set in onBindViewHolder.
        int intIndex = (Integer) view.getTag();
        // Without a listener the click is dropped.
        if (mOnItemClickListener != null) {
            // The reported ViewName depends only on the clicked view's id.
            if (view.getId() == R.id.recycler_view_project_phone_list) {
                mOnItemClickListener.onItemClick(view, ViewName.PRACTISE, intIndex);
            } else {
                mOnItemClickListener.onItemClick(view, ViewName.ITEM, intIndex);
            }
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvPhone, tvName, tvInfo, tvStatus;
        private Button btnCall;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPhone = itemView.findViewById(R.id.tv_phonelist_phone);
            tvName = itemView.findViewById(R.id.tv_phonelist_name);
            tvInfo = itemView.findViewById(R.id.tv_phonelist_info);
            tvStatus = itemView.findViewById(R.id.tv_phonelist_status);
            btnCall = itemView.findViewById(R.id.btn_phonelist_call);

            // Registered once per holder rather than per bind, since the listener does not change
            // with the row.
            itemView.setOnClickListener(PhoneListAdapter.this);
            btnCall.setOnClickListener(PhoneListAdapter.this);
        }
    }

}
