/*
 * Shows a driver's photo and name and saves a display name and recommendation for that driver as a
 * favourite, in one of two modes set by the factory used. Add mode loads the driver and wraps it
 * in a new Favorito, which is POSTed on accept. Edit mode loads the stored Favorito, disables the
 * recommendation, PUTs changes on accept and offers removal. Every action works on the loaded
 * Favorito and does nothing until it has arrived. Outcomes go to the host through FavoritoListener
 * when the host implements it.
 */
package ar.com.zalmeza.tangotaxips;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Conductor;
import ar.com.zalmeza.tangotaxips.model.Favorito;

import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Shows a driver and lets the user add, edit or remove it as a favorite.
 * The host activity may implement {@link FavoritoFragment.FavoritoListener}
 * to be notified when the user finishes or cancels.
 * Use {@link FavoritoFragment#newInstance} or {@link FavoritoFragment#newEditInstance}
 * to create an instance of this fragment.
 */
public class FavoritoFragment extends BaseFragment {

    private static final int ERROR_CODE = 300;
    /**
     * These are the argument keys. Each factory sets only one of them, so the other reads back as
     * 0.
     */
    private static final String ARG_CONDUCTOR_ID = "conductorId";
    private static final String ARG_FAVORITO_ID = "favoritoId";

    /**
     * These hold 0 when their argument is absent and stay null only if the fragment was created
     * without arguments; a non-zero favoritoId selects edit mode.
     */
    private Long conductorId;
    private Long favoritoId;

    /**
     * Set only when the host implements FavoritoListener and cleared on detach; while it is null,
     * callbacks are dropped.
     */
    private FavoritoListener mListener;

    private ImageView mImgConductor;
    private TextView mNombreConductor;
    private EditText mNombreMostrar;
    private EditText mRecomendacion;
    private View mAceptar;
    private View mCancelar;
    private TextView mQuitar;
    private ImageView mQuitarIcon;
    private View mQuitarLayout;

    private Conductor conductor;
    /**
     * favorito stays null until a load succeeds, and aceptar and quitarFavorito return early while
     * it is null.
     */
    private Favorito favorito;

    /**
     * Add mode: the fragment will load the driver with this id.
     */
    public static FavoritoFragment newInstance(Long conductorId) {
        FavoritoFragment fragment = new FavoritoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CONDUCTOR_ID, conductorId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit mode: the fragment will load the stored favourite with this id.
     */
    public static FavoritoFragment newEditInstance(Long favoritoId) {
        FavoritoFragment fragment = new FavoritoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_FAVORITO_ID, favoritoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both keys are read with a default of 0, so the key the factory did not set yields 0
            // rather than null.
            conductorId = getArguments().getLong(ARG_CONDUCTOR_ID, 0);
            favoritoId = getArguments().getLong(ARG_FAVORITO_ID, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorito, container, false);

        mImgConductor = (ImageView) view.findViewById(R.id.fav_img_conductor);
        mNombreConductor = (TextView) view.findViewById(R.id.fav_nombre_conductor);
        mNombreMostrar = (EditText) view.findViewById(R.id.fav_nombre_mostrar);
        mRecomendacion = (EditText) view.findViewById(R.id.fav_recomendacion);
        mAceptar = view.findViewById(R.id.fav_aceptar);
        mCancelar = view.findViewById(R.id.fav_cancelar);
        mQuitar = (TextView) view.findViewById(R.id.fav_quitar_favorito);
        mQuitarIcon = (ImageView) view.findViewById(R.id.fav_quitar_favorito_icon);
        mQuitarLayout = view.findViewById(R.id.fav_quitar_layout);

        // Edit mode is checked first. Only there are the remove controls shown and the
        // recommendation locked. With neither id set, nothing is loaded and the fields stay empty.
        if (favoritoId != null && favoritoId != 0) {
            mQuitarLayout.setVisibility(View.VISIBLE);
            mRecomendacion.setEnabled(false);
            cargarFavorito();
        } else if (conductorId != null && conductorId != 0) {
            mQuitarLayout.setVisibility(View.GONE);
            cargarConductor();
        }

        mAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aceptar();
            }
        });

        mCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelFavorito();
            }
        });

        // Both the text and the icon trigger removal.
        mQuitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitarFavorito();
            }
        });

        mQuitarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitarFavorito();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FavoritoListener) {
            mListener = (FavoritoListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only an exception marks the load as failed. On success a fresh Favorito is built around the
     * driver, so the add flow has an object to fill and POST.
     */
    private void cargarConductor() {
        Ion.with(this)
                .load(getServerUri("/conductores/infoParaPasajero/" + conductorId).toString())
                .as(Conductor.class)
                .setCallback(new FutureCallback<Conductor>() {
                    @Override
                    public void onCompleted(Exception e, Conductor result) {
                        // Releases the UI before the result is examined, so it is released on
                        // error as well.
                        unblockUI();
                        if (e == null) {
                            conductor = result;
                            favorito = new Favorito();
                            favorito.setConductor(conductor);
                            showInfo();
                        } else {
                            showError(getString(R.string.taxi_info_error));
                        }
                    }
                });
    }

    /**
     * Replaces favorito with the stored one, which carries the id that the PUT and removal paths
     * use later.
     */
    private void cargarFavorito() {
        Ion.with(this)
                .load(getServerUri("/favoritos/" + favoritoId).toString())
                .as(Favorito.class)
                .setCallback(new FutureCallback<Favorito>() {
                    @Override
                    public void onCompleted(Exception e, Favorito result) {
                        unblockUI();
                        if (e == null) {
                            favorito = result;
                            showInfo();
                        } else {
                            showError(getString(R.string.taxi_info_error));
                        }
                    }
                });
    }

    private void showInfo() {
        String urlImg;
        // Relative image paths are resolved against the server base URL
        try {
            // Building a URL only checks its form. A value with a protocol, such as an absolute
            // https address, is used unchanged, while "img/a.jpg" throws and becomes the base URL
            // followed by img/a.jpg.
            new URL(favorito.getConductor().getImagen());
            urlImg = favorito.getConductor().getImagen();
        } catch (MalformedURLException e) {
            urlImg = "https://api.backend.example:28080/tangotaxi/" + favorito.getConductor().getImagen();
        }
        Ion.with(mImgConductor).load(urlImg);
        mNombreConductor.setText(favorito.getConductor().getNombre() + " " + favorito.getConductor().getApellido());
        if (favoritoId != null) {
            mNombreMostrar.setText(favorito.getNombre());
            mRecomendacion.setText(favorito.getComentario());
        }
    }

    public interface FavoritoListener {
        void onFavoritoFinished();
        void onFavoritoCanceled();
    }

    private void aceptar() {
        // Until the driver or favourite has loaded there is nothing to save.
        if (favorito == null) {
            return;
        }
        // The mode comes from the argument, not from whether favorito has an id: a non-zero
        // favoritoId means update, and anything else means create.
        if (favoritoId != null && favoritoId != 0) {
            actualizarFavorito();
        } else {
            agregarFavorito();
        }
    }

    private void agregarFavorito() {
        // The form values are copied onto favorito just before sending, so the request reflects
        // the fields at the moment of the tap.
        favorito.setNombre(mNombreMostrar.getText().toString());
        favorito.setComentario(mRecomendacion.getText().toString());
        blockUI();
        Ion.with(this)
                .load("POST", getServerUri("/favoritos/").toString())
                .setJsonPojoBody(favorito)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        unblockUI();
                        // Only status 200 counts as success. Any other status is reported with the
                        // response body as the message, and a transport failure with the
                        // exception's message. Analytics value 2 marks success and 1 marks an
                        // error.
                        if (e == null && result.getHeaders().code() == 200) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favorito")
                                    .setAction("Agregado a Favorito")
                                    .setValue(2)
                                    .build());
                            finishFavorito();
                        } else {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favorito")
                                    .setAction("Agregar a Favorito Error")
                                    .setValue(1)
                                    .build());
                            showError(e != null ? e.getLocalizedMessage() : result.getResult());
                        }
                    }
                });
    }

    private void actualizarFavorito() {
        favorito.setNombre(mNombreMostrar.getText().toString());
        favorito.setComentario(mRecomendacion.getText().toString());
        // The date is cleared on the object before serialising, so the PUT does not send back the
        // date it was loaded with.
        favorito.setFecha(null);
        blockUI();
        Ion.with(this)
                .load("PUT", getServerUri("/favoritos/" + favorito.getId()).toString())
                .setJsonPojoBody(favorito)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        unblockUI();
                        // Follows the same rules as the add path: only 200 succeeds, and the error
                        // message falls back to the response body.
                        if (e == null && result.getHeaders().code() == 200) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favorito")
                                    .setAction("Favorito Actualizado")
                                    .setValue(2)
                                    .build());
                            finishFavorito();
                        } else {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favorito")
                                    .setAction("Actualizar Favorito Error")
                                    .setValue(1)
                                    .build());
                            showError(e != null ? e.getLocalizedMessage() : result.getResult());
                        }
                    }
                });
    }

    /**
     * Removal is reachable only through the remove controls, which are visible in edit mode. The
     * guard covers a tap before the favourite has loaded.
     */
    private void quitarFavorito() {
        if (favorito == null) {
            return;
        }
        blockUI();
        Ion.with(this)
                .load("POST", getServerUri("/favoritos/eliminar/" + favorito.getId()).toString())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        unblockUI();
                        // Unlike add and update, success here is status 204, so a 200 takes the
                        // error branch.
                        if (e == null && result.getHeaders().code() == 204) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favorito")
                                    .setAction("Quitar Favorito")
                                    .setValue(2)
                                    .build());
                            finishFavorito();
                        } else {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Favorito")
                                    .setAction("Quitar Favorito Error")
                                    .setValue(1)
                                    .build());
                            showError(e != null ? e.getLocalizedMessage() : result.getResult());
                        }
                    }
                });
    }

    /**
     * With no listener the save still completes, but the screen stays open.
     */
    private void finishFavorito() {
        if (mListener != null) {
            mListener.onFavoritoFinished();
        }
    }

    /**
     * Cancel sends nothing to the server; it only notifies the host.
     */
    private void cancelFavorito() {
        if (mListener != null) {
            mListener.onFavoritoCanceled();
        }
    }

    @Override
    protected String getScreenName() {
        return "Favorito";
    }

}
