/*
 * Shows a list of project beans in a RecyclerView, one row with name and add time per bean. Each
 * row, and its start and manage buttons, share this adapter as click listener. onBindViewHolder
 * stores the row index as each view's tag. onClick reads that tag back and passes it with a
 * ViewName to the registered OnItemClickListener. With no listener set, clicks are ignored.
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

import com.xc.bean.GProjectListBean;

import java.util.List;

public class GProjectListAdapter extends RecyclerView.Adapter<GProjectListAdapter.MyViewHolder>
        implements View.OnClickListener {
    private Context context;
    private int intPosition; //选中项的下标
    private List<GProjectListBean> list;
    private OnItemClickListener mOnItemClickListener;

    public GProjectListAdapter(List<GProjectListBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    /**
     * Replacing the list calls notifyDataSetChanged so every row is rebound from the new beans.
     */
    public void refreshData(List<GProjectListBean> list) {
        intPosition = 0;
        this.list =list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.projectlist_gmain_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        GProjectListBean bean = list.get(position);

        holder.tvName.setText(bean.getName());
        holder.tvAddTime.setText(bean.getAddtime());

        // Tags are set on every bind, not in the holder, because recycled holders move to other
        // positions and must report their current one.
        holder.itemView.setTag(position);   //ROW位置
        holder.btnStartProject.setTag(position); //进入项目,position就是bean的下标
        holder.btnProjectListManager.setTag(position); //管理项目
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // The tag is unboxed straight to int, so this expects only views tagged in
        // onBindViewHolder.
        int position = (int) v.getTag();
        if(mOnItemClickListener != null) {
            // Any view whose id differs from the list's id is reported as ITEM. Only a view
            // carrying that id yields PRACTISE. The listener tells the row from its buttons by the
            // passed view.
            if (v.getId() != R.id.recycler_view_gmain_projectlist) {
                mOnItemClickListener.onItemClick(v, ViewName.ITEM, position);
            } else {
                mOnItemClickListener.onItemClick(v, ViewName.PRACTISE, position);
            }
        }
    }

    public enum ViewName {
        ITEM, PRACTISE
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ViewName viewName, int position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName,tvAddTime;
        private Button btnStartProject,btnProjectListManager;
        public MyViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_gmain_name);
            tvAddTime = itemView.findViewById(R.id.tv_gmain_addtime);
            btnStartProject = itemView.findViewById(R.id.btn_gmain_startproject);
            btnProjectListManager = itemView.findViewById(R.id.btn_projectlist_gmain_manager);

            // Listeners are attached once per holder. The changing position travels in the tags
            // instead.
            itemView.setOnClickListener(GProjectListAdapter.this);
            btnStartProject.setOnClickListener(GProjectListAdapter.this);
            btnProjectListManager.setOnClickListener(GProjectListAdapter.this);
        }
    }
}
