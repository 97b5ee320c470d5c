/*
 * Adapts the achievement catalogue to a RecyclerView and marks which achievements the user has
 * earned. The constructor loads every Achievement from Achievements and flags each one as enabled
 * when its code is in the given list. onBindViewHolder then draws enabled items in orange and the
 * others greyed out. Each ViewHolder reports taps through the optional OnItemClickListener set
 * with setOnItemClickListener.
 */
package com.belsania.multichef.views.user;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsania.multichef.R;
import com.belsania.multichef.models.Achievement;
import com.belsania.multichef.models.Achievements;

import java.util.List;

class AchievementAdapter extends RecyclerView.Adapter<AchievementAdapter.ViewHolder> {
    private List<Achievement> achievements;
    private OnItemClickListener itemClickListener;

    AchievementAdapter(Context context, List<String> enabledAchievements) {
        achievements = Achievements.getInstance(context).getAchievements();

        // Membership is checked with List.contains, which compares code strings with equals; an
        // empty list leaves every achievement disabled.
        for (Achievement achievement: achievements) {
            achievement.setEnabled(enabledAchievements.contains(achievement.getCode()));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_achievement, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Achievement achievement = achievements.get(position);

        holder.nameTextView.setText(achievement.getName());
        holder.descriptionTextView.setText(achievement.getDescription());
        holder.imageView.setImageResource(achievement.getImage());

        // The enabled flag drives both the widgets' own disabled look and the tint below: #ff5722
        // for earned, #c3c3c3 for not yet earned.
        holder.nameTextView.setEnabled(achievement.getEnabled());
        holder.descriptionTextView.setEnabled(achievement.getEnabled());
        holder.imageView.setEnabled(achievement.getEnabled());
        holder.imageView.setColorFilter(Color.parseColor(achievement.getEnabled() ? "#ff5722" : "#c3c3c3"));
    }

    @Override public int getItemCount() {
        return achievements.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * May be left unset or set to null, in which case onClick ignores taps.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameTextView;
        final TextView descriptionTextView;
        final ImageView imageView;

        ViewHolder(View view) {
            super(view);

            nameTextView = (TextView) view.findViewById(R.id.list_item_achievement_name);
            descriptionTextView = (TextView) view.findViewById(R.id.list_item_achievement_description);
            imageView = (ImageView) view.findViewById(R.id.list_item_achievement_image);

            // The holder itself is the listener, so one listener per row view serves every item
            // later bound to that row.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getLayoutPosition gives the row's index in the latest layout, and the listener
                // uses it as an index into the achievement list.
                itemClickListener.onItemClick(view, getLayoutPosition());
            }
        }
    }
}
