/*
 * Shows a list of KeyGrant entries in a RecyclerView, one inflated row per grant, with its id,
 * code, start time, a type label and, for some types, an end time. The adapter keeps the caller's
 * list by reference, along with a click listener that each new view holder also writes back into
 * the adapter's field. A tap on a row goes from the holder's onClick to that listener with the
 * row's adapter position. Binding maps the grant's type number to a string resource.
 */
package app.oac.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.lock.api.KeyGrant;

import services.singularity.smartlock.R;
import services.singularity.smartlock.utils.AppUtils;

public class OacListAdapter extends RecyclerView.Adapter<OacListAdapter.OacViewHolder> {
    private List<KeyGrant> items = new ArrayList();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class OacViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView idText;
        TextView codeText;
        TextView startText;
        TextView endText;
        TextView typeText;

        public OacViewHolder(View itemView, OnItemClickListener listener){
            super(itemView);
            this.idText = itemView.findViewById(R.id.OAC_id);
            this.codeText = itemView.findViewById(R.id.OAC);
            this.startText = itemView.findViewById(R.id.start_time);
            this.endText = itemView.findViewById(R.id.end_time);
            this.typeText = itemView.findViewById(R.id.oac_type);
            // Overwrites the adapter's listener; onCreateViewHolder passes the adapter's own
            // listener, so the value stays the same.
            OacListAdapter.this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Log.d("OACsListAdapter", "onClick: " + getAdapterPosition());
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row has no
            // position, for example during removal, and that value is passed on as is.
            OacListAdapter.this.listener.onItemClick(getAdapterPosition());
        }
    }

    public OacListAdapter(List<KeyGrant> items, OnItemClickListener listener) {
        // Stores the caller's list itself, not a copy, so after the caller changes it the adapter
        // must be notified before the rows update.
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(OacViewHolder holder, int position) {
        // Only NullPointerException is caught, so a null grant or a view missing from the layout
        // logs an error and leaves the row partly bound.
        try {
            KeyGrant keyGrant = this.items.get(position);
            holder.idText.setText("OACID " + keyGrant.getOACId());
            holder.codeText.setText("Code : " + keyGrant.getOAC());
            // Both times are formatted before the switch, even though type 2 never shows its end
            // time.
            String startTime = AppUtils.formatTimestamp(keyGrant.getStartTime());
            String endTime = AppUtils.formatTimestamp(keyGrant.getEndTime());
            holder.startText.setText("Start : " + startTime);
            // Type 2 has no end time, so endText is cleared. Any other unlisted type clears the
            // type and end text, so a recycled row shows nothing of its previous grant.
            switch (keyGrant.getOACType()) {
                case 1:
                    holder.typeText.setText(R.string.oac_type_1);
                    holder.endText.setText("End : " + endTime);
                    break;
                case 2:
                    holder.typeText.setText(R.string.oac_type_2);
                    holder.endText.setText("");
                    break;
                case 3:
                    holder.typeText.setText(R.string.oac_type_3);
                    holder.endText.setText("End : " + endTime);
                    break;
                default:
                    holder.typeText.setText("");
                    holder.endText.setText("");
                    // Returning here ends binding just as break would, since nothing follows the
                    // switch.
                    return;
            }
        } catch (NullPointerException e) {
            Log.e("OACsListAdapter", "onBindViewHolder: Null Pointer: " + e.getMessage());
        }
    }

    @Override
    public OacViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the view type argument
        // is ignored because every row uses one layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        return new OacViewHolder(view, listener);
    }
}
