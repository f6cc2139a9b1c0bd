// Stand-in for the support library's RecyclerView (not served here): a real vertical list, built
// on the framework's ListView, whose Adapter creates and binds ViewHolders for the rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here; the support class uses it to skip relayouts on adapter changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public long getItemId(int position) {
            // The support Adapter returns NO_ID by default, not the position.
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = (convertView != null) ? (VH) convertView.getTag() : null;
            if (holder == null) {
                // View type is always 0 here, unlike the support class.
                holder = onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
