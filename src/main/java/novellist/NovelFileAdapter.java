/*
 * RecyclerView adapter that lists novel files by name, word info and last-modified text, each
 * shown exactly as the file object returns it. Each holder installs one row click listener when it
 * is created, passing itself and action code 4, so binding a position never sets a listener.
 */
package novellist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvalia.generator.R;
import com.welvalia.generator.model.NovelFile;

import app.ui.ActionClickListener2;

import java.util.ArrayList;
import java.util.List;

/**
 * 小说文件适配器
 */
public final class NovelFileAdapter extends RecyclerView.Adapter {

    /**
     * Read directly on every bind and count; replacing or changing it needs a notify call before
     * the rows update.
     */
    public List<NovelFile> files = new ArrayList<>();
    public NovelFileListener listener;

    public interface NovelFileListener {
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_novel_file, parent, false);
        return new NovelFileHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NovelFileHolder holder = (NovelFileHolder) viewHolder;
        NovelFile file = files.get(position);
        holder.fileNameView.setText(file.getName());
        holder.fileInfoView.setText(file.getWordInfo());
        holder.fileDateView.setText(file.getLastModified());
    }

    @Override
    public final int getItemCount() {
        return files.size();
    }

    public final class NovelFileHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        /**
         * Exposes the owning adapter to code that holds only the holder.
         */
        public final NovelFileAdapter adapter = NovelFileAdapter.this;

        public TextView fileNameView;
        public TextView fileInfoView;
        public TextView fileDateView;

        public NovelFileHolder(View itemView) {
            super(itemView);
            fileNameView = itemView.findViewById(R.id.tvFileName);
            fileInfoView = itemView.findViewById(R.id.tvFileInfo);
            fileDateView = itemView.findViewById(R.id.tvFileDate);

            // Set once per holder instead of on each bind, so the listener is given the holder
            // rather than a fixed position or file.
            itemView.setOnClickListener(new ActionClickListener2(4, this));
        }
    }
}
