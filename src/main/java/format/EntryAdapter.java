/*
 * Binds a list of FormatEntry objects to RecyclerView rows inflated from format_entry. Each row
 * shows the title and the trimmed body. The speaker button is hidden when no listener is given;
 * otherwise a tap passes the row's current entry and that button to the listener.
 */
package format;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import wellefen.pack.lang.en_US.R;

/**
 * Rows of title and body, each with a speaker button when a listener is given.
 */
public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryHolder> {

	static class EntryHolder extends RecyclerView.ViewHolder {

		final TextView title;
		final TextView body;
		final ImageButton speak;

		EntryHolder(View view) {
			super(view);
			title = view.findViewById(R.id.entry_title);
			body = view.findViewById(R.id.entry_body);
			speak = view.findViewById(R.id.entry_speak);
		}
	}

	private final List<FormatEntry> entries;
	private final SpeakListener listener;

	public EntryAdapter(List<FormatEntry> entries, SpeakListener listener) {
		this.entries = entries;
		this.listener = listener;
	}

	@NonNull
	@Override
	public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.format_entry, parent, false);
		final EntryHolder holder = new EntryHolder(view);
		if(listener == null)
			holder.speak.setVisibility(View.GONE);
		else
			holder.speak.setOnClickListener(v -> {
				// The position is looked up at tap time because the click handler is set once per
				// holder, and a holder gets rebound to other rows. NO_POSITION means the holder
				// has no bound item right now, so the tap is ignored.
				int position = holder.getBindingAdapterPosition();
				if(position != RecyclerView.NO_POSITION)
					listener.onSpeak(entries.get(position), holder.speak);
			});
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull EntryHolder holder, int position) {
		FormatEntry entry = entries.get(position);
		holder.title.setText(entry.title);
		// Only the body is trimmed, which drops the trailing line break a body ends with; the
		// title is shown as it is.
		holder.body.setText(entry.body.trim());
	}

	@Override
	public int getItemCount() {
		return entries.size();
	}
}
