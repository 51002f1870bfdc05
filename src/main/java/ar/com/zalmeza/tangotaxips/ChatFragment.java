/*
 * Shows the chat for the passenger's current trip: it sends typed or predefined messages to the
 * server, fetches new messages into a bottom-anchored list, and asks the server for read times of
 * messages not yet marked read. A successful send posts a ChatUpdatedEvent, which refreshChat
 * receives through EventBus while the fragment is started, so every send leads to a refetch.
 * Visibility is kept in status; resuming, hiding or showing sets it and posts a
 * ChatStatusChangedEvent, and opening also refreshes. Predefined messages load once per view
 * creation, and their list appears only when the server returns some.
 */
package ar.com.zalmeza.tangotaxips;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ar.com.zalmeza.tangotaxips.events.ChatStatusChangedEvent;
import ar.com.zalmeza.tangotaxips.events.ChatUpdatedEvent;
import ar.com.zalmeza.tangotaxips.model.Mensaje;
import ar.com.zalmeza.tangotaxips.model.MensajePredefinido;
import ar.com.zalmeza.tangotaxips.model.Session;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatFragment extends BaseFragment implements MensajePredefinidoAdapter.MensajePredefinidoListener {

    private RecyclerView chatList;

    private EditText text;

    private ChatRecyclerViewAdapter adapter;

    private RecyclerView predefinidosList;

    private MensajePredefinidoAdapter predefinidosAdapter;

    /**
     * Whether the chat is shown; set on resume and on hide/show changes, and read by toggle to
     * choose between hiding and showing.
     */
    private Status status;

    public enum Status {
        OPEN, CLOSED
    }

    @Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_chat, container, false);

        this.chatList = (RecyclerView)view.findViewById(R.id.chat_list);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps the newest messages at the bottom and in view.
        layoutManager.setStackFromEnd(true);
        this.chatList.setLayoutManager(layoutManager);
        this.adapter = new ChatRecyclerViewAdapter();
        this.chatList.setAdapter(this.adapter);

        this.predefinidosList = (RecyclerView)view.findViewById(R.id.predefinidos_list);
        // Stays hidden until loadMensajesPredefinidos gets a non-empty list, so a failed or empty
        // load leaves no blank panel.
        this.predefinidosList.setVisibility(View.GONE);

        this.text = (EditText) view.findViewById(R.id.chat_text);

        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviar();
            }
        });

        loadMensajesPredefinidos();

        return view;
    }

    /**
     * Blank input, or text that is only spaces, sends nothing.
     */
    private void enviar()  {
        if(TextUtils.isEmpty(this.text.getText().toString().trim()))
            return;

        enviar(this.text.getText().toString().trim(), true);
    }

    /**
     * Posts one chat message for the current trip; escribe says whether the text came from the
     * input box, and only then is the box cleared on success.
     */
    private void enviar(String texto, final boolean escribe)  {

        final Map<String, Object> data = new HashMap<>();

        // With no current trip the request goes out without idTrip.
        if(Session.instance().getCurrentTrip()!=null)
            data.put("idTrip", Session.instance().getCurrentTrip().getId());

        data.put("idEmisor", Session.instance().getMessagingId());
        data.put("texto", texto);
        data.put("tipo", "P");

        // The map goes as a JSON body; only an HTTP 200 with no exception counts as success, and
        // anything else shows the send error toast.
        Ion.with(this)
                .load(getServerUri("/mensaje/trip").toString())
                .setJsonPojoBody(data)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(e == null && result.getHeaders().code() == 200) {
                            // The box is cleared only after the server accepts the message, so a
                            // failed or refused send keeps the text for another try.
                            if(escribe)
                                ChatFragment.this.text.setText("");

                            // Posting the event makes refreshChat, subscribed on the main thread,
                            // fetch the new message from the server instead of adding it to the
                            // list locally.
                            EventBus.getDefault().post(new ChatUpdatedEvent());
                        } else {
                            if (e != null)
                                e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.chat_send_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    /**
     * Fetches messages for the current trip and appends them, then asks for read times of the
     * unread messages already shown; the event argument is not used, so lifecycle methods call it
     * with null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshChat(ChatUpdatedEvent event) {

        if (Session.instance().getCurrentTrip() == null) {
            return;
        }

        final Uri.Builder uriBuilder = Uri.parse(getServerUri("/mensaje").toString())
                .buildUpon()
                .appendPath(Session.instance().getCurrentTrip().getId().toString());

        // When messages are shown, the last one's time in milliseconds goes as parameter d and its
        // index is kept for scrolling; with an empty list neither happens.
        int ultimoLeido = -1;
        if(this.adapter.getItemCount()>0) {
            final Mensaje item = this.adapter.getItem(this.adapter.getItemCount() - 1);
            ultimoLeido = this.adapter.getItemCount() - 1;
            uriBuilder.appendQueryParameter("d", Long.toString(item.getFecha().getTime()));
        }

        // A final copy is needed so the anonymous callback can read it.
        final int ult = ultimoLeido;

        Ion.with(this)
                .load(uriBuilder.build().toString())
                .asString(Charset.forName("utf-8"))
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null || result.getHeaders().code() != 200) {
                            if (e != null)
                                e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.chat_refresh_error, Toast.LENGTH_SHORT).show();
                        }else {
                            final Gson gson = new Gson();
                            final TypeToken<List<Mensaje>> tt = new TypeToken<List<Mensaje>>() {};
                            List<Mensaje> data = gson.fromJson(result.getResult(), tt.getType());

                            if (!data.isEmpty()) {
                                adapter.addData(data);

                                // Scrolls to the first appended message: with 5 messages shown,
                                // ult is 4 and the list moves to position 5; on a first load ult
                                // is -1 and the bottom-stacked layout already shows the end.
                                if(ult > - 1) {
                                    chatList.scrollToPosition(ult + 1);
                                }

                            }

                            // After any successful fetch, even one with no new messages, the
                            // notification tagged with the trip id as text and numbered with its
                            // int value is cancelled.
                            final NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.cancel(Session.instance().getCurrentTrip().getId().toString(), Session.instance().getCurrentTrip().getId().intValue());
                        }
                    }
                });

        // This loop runs right after the fetch starts, not after it ends, so it covers only
        // messages shown before this refresh; newly fetched ones are checked on a later refresh.
        for (final Mensaje m : this.adapter.getMensajesNoLeidos()) {

            // Messages without an id are skipped.
            if(m.getId()!=null) {
                Ion.with(this)
                        .load(Uri.parse(getServerUri("/mensaje").toString())
                                .buildUpon()
                                .appendPath(m.getId().toString())
                                .appendPath("leido")
                                .build()
                                .toString())
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if (e == null) {

                                    try {
                                        // The reply is read as a time in milliseconds; zero or
                                        // less leaves the message unread, and a reply that is not
                                        // a number is caught and printed.
                                        final long leido = Long.parseLong(result);
                                        if (leido > 0)
                                            m.setLeido(new Date(leido));
                                        // Re-binds the row so its read mark can show.
                                        adapter.modify(m);

                                    } catch (Exception ie) {
                                        ie.printStackTrace();
                                    }

                                }
                            }
                        });
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A chat hidden before the pause stays closed, so the next toggle shows it.
        this.setStatus(isHidden() ? Status.CLOSED : Status.OPEN);
        refreshChat(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering between onStart and onStop limits ChatUpdatedEvent delivery to while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // hidden true means CLOSED; opening refreshes the messages, closing hides the keyboard
        // tied to the input box's window.
        this.setStatus(hidden ? Status.CLOSED : Status.OPEN);

        if(this.status == Status.OPEN)
            refreshChat(null);
        else if(this.status == Status.CLOSED) {
            final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.text.getWindowToken(), 0);
        }
    }

    private void toggle() {
        // Does nothing unless the fragment is attached and resumed.
        if (isDetached() || !isResumed()) {
            return;
        }

        // The hide or show transaction leads the framework to call onHiddenChanged, which posts
        // the status event; status is also set here directly.
        if(this.status == Status.OPEN) {
            getActivity().getSupportFragmentManager().beginTransaction().hide(this).commit();
            this.status = Status.CLOSED;
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().show(this).commit();
            this.status = Status.OPEN;
        }

    }

    public void toggleEvent() {
        toggle();
    }

    /**
     * Status changes from resume and hide/show go through here so subscribers get a
     * ChatStatusChangedEvent.
     */
    private void setStatus(final Status status) {
        this.status = status;
        EventBus.getDefault().post(new ChatStatusChangedEvent(this.status));
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * Asks for the passenger's predefined messages; on a network error it only prints the stack
     * trace and the list stays hidden.
     */
    private void loadMensajesPredefinidos() {
        Uri.Builder uriBuilder = Uri.parse(getServerUri("/mensajepredefinido").toString())
                .buildUpon()
                .appendPath("pasajero");

        Ion.with(this)
                .load(uriBuilder.build().toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            final Gson gson = new Gson();
                            final TypeToken<List<MensajePredefinido>> tt = new TypeToken<List<MensajePredefinido>>() {
                            };
                            final List<MensajePredefinido> data = gson.fromJson(result, tt.getType());

                            if (!data.isEmpty()) {
                                // The fragment is the adapter's listener, so a tap comes back
                                // through onSelected.
                                predefinidosAdapter = new MensajePredefinidoAdapter(ChatFragment.this);
                                predefinidosAdapter.setData(data);
                                predefinidosList.setAdapter(predefinidosAdapter);
                                predefinidosList.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                });
    }

    @Override
    public void onSelected(MensajePredefinido mensaje) {
        // Sends without touching the input box, since escribe is false.
        enviar(mensaje.getTexto(), false);

        // Separately records a use of the predefined message by POST to its uso path; the reply
        // and any error are ignored, and it is sent whether or not the message send succeeds.
        Ion.with(this)
                .load("POST", Uri.parse(getServerUri("/mensajepredefinido").toString())
                        .buildUpon()
                        .appendPath(mensaje.getId().toString())
                        .appendPath("uso")
                        .build()
                        .toString())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // nada
                    }
                });
    }

    @Override
    protected String getScreenName() {
        return "Chat";
    }
}
