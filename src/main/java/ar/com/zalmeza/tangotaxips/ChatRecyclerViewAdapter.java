/*
 * Backs the chat list: holds messages in arrival order, picks a sent or received layout per row by
 * comparing the sender with the session's messaging id, and marks sent messages that have a read
 * time. ChatFragment appends fetched messages with addData, gets the unread ones from
 * getMensajesNoLeidos and re-binds a single row with modify once its read time arrives.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Mensaje;
import ar.com.zalmeza.tangotaxips.model.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatRecyclerViewAdapter extends RecyclerView.Adapter<ChatRecyclerViewAdapter.ViewHolder> {

	/**
	 * One static formatter shared by all rows, showing hour and minutes only.
	 */
	private final static SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

	/**
	 * Null until the first setData or addData; the item count is 0 until then.
	 */
	private List<Mensaje> data;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext())
				.inflate(viewType == 0 ? R.layout.chat_item_sent : R.layout.chat_item_rcvd, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.setItem(data.get(position));
	}

	@Override
    public int getItemCount() {
		return this.data != null ? this.data.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		if(this.data!=null) {
			final Mensaje item = this.data.get(position);
			// View type 0 is a message from this session's messaging id and uses the sent layout;
			// any other sender gives 1 and the received layout.
			if (Session.instance().getMessagingId() != item.getIdEmisor())
				return 1;
		}
		return 0;
	}

	public void setData(List<Mensaje> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public void addData(List<Mensaje> data) {
		if(this.data == null)
			this.data = new ArrayList<>();

		// Appends, so earlier messages keep their positions, then redraws the whole list.
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	public Mensaje getItem(int position) {
		return this.data != null ? this.data.get(position) : null;
	}

	/**
	 * Builds a new list of the messages with no read time; the adapter's own list is not changed
	 * by edits to it, though the message objects are the same.
	 */
	public List<Mensaje> getMensajesNoLeidos() {
		final List<Mensaje> out = new ArrayList<>();
		if(this.data!=null) {
			for (Mensaje m : this.data) {
				if(m.getLeido() == null)
					out.add(m);
			}
		}
		return out;
	}

	public void modify(Mensaje mensaje) {
		// Only the matching row is redrawn; a message not found changes nothing.
		int pos = this.data.indexOf(mensaje);
		if(pos>=0)
			notifyItemChanged(pos);
	}

		class ViewHolder extends RecyclerView.ViewHolder {

		TextView text;
		TextView time;
		View leido;

		ViewHolder(View view) {
			super(view);

			this.text = (TextView)view.findViewById(R.id.mensaje_text);
			this.time = (TextView)view.findViewById(R.id.mensaje_time);
			this.leido = view.findViewById(R.id.mensaje_leido);
		}

		public void setItem(Mensaje item) {
			this.text.setText(item.getTexto());
			this.time.setText(FORMAT.format(item.getFecha()));

			if(this.leido!=null) {
				// The read mark shows only on sent rows that have a read time; layouts without
				// that view skip it.
				this.leido.setVisibility(item.getLeido() != null && getItemViewType() == 0 ? View.VISIBLE : View.GONE);
			}

		}
	}
    }
