/*
 * Binds SupportInfo records to rows of an easyrecyclerview list. OnCreateViewHolder makes a
 * NewsHolder for each row, which inflates item_coin; its setData then shows the record's title and
 * its id, with each underscore turned into a colon and a space.
 */
package app.daltavo.okplayer.free;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;

import java.util.List;

public class AdapterItem extends RecyclerArrayAdapter<SupportInfo> {
    public AdapterItem(Context context, List<SupportInfo> list) {
        super(context, list);
    }

    public BaseViewHolder OnCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new NewsHolder(viewGroup);
    }

    public class NewsHolder extends BaseViewHolder<SupportInfo> {
        /**
         * Field initializers run after the super constructor call, so the layout is already
         * inflated when $ looks this view up.
         */
        private TextView tvTimeDate = $(R.id.timeDate);
        private TextView tvTitle;

        public NewsHolder(ViewGroup viewGroup) {
            super(viewGroup, R.layout.item_coin);
            this.tvTitle = $(R.id.title);
        }

        public void setData(SupportInfo supportInfo) {
            super.setData(supportInfo);
            this.tvTitle.setText(supportInfo.getTitle());
            // Example: an id of "ab_12" is shown as "ab: 12"; a null id would throw here.
            String mId = supportInfo.getId().replace("_", ": ");
            this.tvTimeDate.setText(mId);
        }
    }
}
