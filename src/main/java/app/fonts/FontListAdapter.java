/*
 * Feeds a RecyclerView with font rows, where each row shows a FontItem's name, a preview image
 * loaded through FontManager, and info and download buttons. The two click listeners are shared by
 * every row. Each button carries its row position as a tag, so a listener reads that tag to know
 * which item was tapped. onCreateViewHolder inflates the row layout, and the holder looks up its
 * four views once. onBindViewHolder casts the holder and fills it through bindViewHolder.
 */
package app.fonts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblazo.wizardphotoeditor.FontManager;
import com.oblazo.wizardphotoeditor.R;

import java.util.List;

public class FontListAdapter extends RecyclerView.Adapter {
    private List items;
    private View.OnClickListener infoClickListener;
    private View.OnClickListener downloadClickListener;

    public FontListAdapter(List items, View.OnClickListener infoClickListener, View.OnClickListener downloadClickListener){
        this.items = items;
        this.infoClickListener = infoClickListener;
        this.downloadClickListener = downloadClickListener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((FontViewHolder)viewHolder, position);
    }

    public void bindViewHolder(FontViewHolder holder, int position){
        // Tags are set again on every bind because a recycled holder moves to a new position. A
        // tag left over from an earlier bind would point the listener at the wrong item.
        holder.infoButton.setTag(Integer.valueOf(position));
        holder.downloadButton.setTag(Integer.valueOf(position));

        holder.infoButton.setOnClickListener(infoClickListener);
        holder.downloadButton.setOnClickListener(downloadClickListener);

        // The list is untyped, so every element must be a FontItem or this cast throws.
        FontItem fontItem = (FontItem)items.get(position);
        holder.nameText.setText(fontItem.name);

        FontManager.loadListingImage(fontItem, holder.preview);
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_of_fonts__item, parent, false);
        return new FontViewHolder(v);
    }

    class FontViewHolder extends RecyclerView.ViewHolder {
        public ImageView preview;
        public TextView nameText;
        public ImageView infoButton;
        public ImageView downloadButton;

        public FontViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.ivImage);
            nameText = itemView.findViewById(R.id.tvText);
            infoButton = itemView.findViewById(R.id.ivInfo);
            downloadButton = itemView.findViewById(R.id.ivDownload);
        }
    }
}
