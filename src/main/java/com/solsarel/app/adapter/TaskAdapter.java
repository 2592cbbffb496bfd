/*
 * Shows Task names in a RecyclerView, one TextView row per task. The adapter holds the caller's
 * list itself, not a copy, so later changes to that list show only after the caller notifies the
 * adapter.
 */
package com.solsarel.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsarel.app.R;
import com.solsarel.app.objects.Task;

import java.util.ArrayList;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

    private ArrayList<Task> dataSet;

    public TaskAdapter(ArrayList<Task> dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item_task layout's root must itself be a TextView, or this cast throws
        // ClassCastException.
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.txtName.setText(dataSet.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;

        ViewHolder(TextView itemView) {
            super(itemView);
            // The row view is the text view, so no findViewById lookup is needed.
            txtName = itemView;
        }
    }
}
