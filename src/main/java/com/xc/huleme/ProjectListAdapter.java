/*
 * Shows one row per ProjectListBean with its name and add time, and turns clicks on the row and on
 * its two buttons into OnItemClickListener calls. onBindViewHolder stores the row position as the
 * tag of each clickable view, and the one onClick in the adapter reads that tag back, so a view
 * must be bound before it is clicked. refreshData swaps in the given list reference and redraws
 * every row.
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

import com.xc.bean.ProjectListBean;

import java.util.List;

public class ProjectListAdapter extends RecyclerView.Adapter<ProjectListAdapter.MyViewHolder> implements View.OnClickListener {
    private List<ProjectListBean> list;
    private OnItemClickListener mOnItemClickListener;
    private Context context;
    private int intPosition;

    public ProjectListAdapter(List<ProjectListBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void refreshData(List<ProjectListBean> rlist) {
        intPosition = 0;
        list = rlist;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.projectlist_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder viewHolder, int position) {
        ProjectListBean bean = list.get(position);
        viewHolder.tvName.setText(bean.getName());
        viewHolder.tvAddTime.setText(bean.getAddtime());
        // Tags are rewritten on every bind, so a recycled view reports the position of the row it
        // now shows.
        viewHolder.itemView.setTag(position);
        viewHolder.btnStartProject.setTag(position);
        viewHolder.btnProjectListManager.setTag(position);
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
        // The tag holds the row position from the last bind; when no listener is set, the click is
        // ignored.
        int intIndex = (Integer) view.getTag();
        if (mOnItemClickListener != null) {
            // Only a view whose id is recycler_view_projectlist is reported as PRACTISE; the row
            // and both buttons report ITEM, and the listener can tell the buttons apart by
            // view.getId().
            if (view.getId() == R.id.recycler_view_projectlist) {
                mOnItemClickListener.onItemClick(view, ViewName.PRACTISE, intIndex);
            } else {
                mOnItemClickListener.onItemClick(view, ViewName.ITEM, intIndex);
            }
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName, tvAddTime;
        private Button btnStartProject, btnProjectListManager;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvAddTime = itemView.findViewById(R.id.tv_addtime);
            btnStartProject = itemView.findViewById(R.id.btn_startproject);
            btnProjectListManager = itemView.findViewById(R.id.btn_projectlist_manager);

            // One adapter-wide listener serves every holder, so no listener object is created per
            // row.
            itemView.setOnClickListener(ProjectListAdapter.this);
            btnStartProject.setOnClickListener(ProjectListAdapter.this);
            btnProjectListManager.setOnClickListener(ProjectListAdapter.this);
        }
    }

}
