/*
 * Shows a driver's and taxi's details from the server and lets the passenger request that taxi, or
 * accept or reject it when the screen is opened for an interested taxi. onCreate reads the taxi id
 * from the arguments, onCreateView binds the views and picks which action buttons to show from the
 * activity's intent extras, and onStart calls cargarInfo, whose result is kept in info and drawn
 * by showInfo. Each action button opens a confirmation dialog aimed at this fragment with its own
 * request code, and onPositiveButtonClicked sends that code to the matching POST call. The image
 * and comment click handlers read info, which is set when cargarInfo completes, while navigation
 * to comments, favourites and bad ratings uses the driver of the taxi on the session's current
 * trip.
 */
package ar.com.zalmeza.tangotaxips;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.zalmeza.tangotaxips.model.Session;
import ar.com.zalmeza.tangotaxips.model.Taxi;
import ar.com.zalmeza.tangotaxips.model.TaxiInfo;
import ar.com.zalmeza.tangotaxips.model.Trip;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements ISimpleDialogListener so that confirmation dialogs built with setTargetFragment(this,
 * code) report their button clicks back to this fragment.
 */
public class TaxiInfoFragment extends BaseFragment implements ISimpleDialogListener {

    private static final String ARG_TAXI_ID = "taxiId";

    /**
     * Stores the id in the arguments bundle so it survives fragment recreation, and onCreate reads
     * it back into mTaxiId. taxiId must not be null, because putLong unboxes it.
     */
    public static TaxiInfoFragment newInstance(Long taxiId) {
        TaxiInfoFragment fragment = new TaxiInfoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TAXI_ID, taxiId);
        fragment.setArguments(args);
        return fragment;
    }

    //Imagen conductor
    private ImageView mImagen;

    //Nombre completo del conductor
    private TextView mNombre;
    private TextView mDominio;
    private TextView mNumero;
    private TextView mModelo;

    // Reputación conductor
    private ImageView mIconReputacion;
    /**
     * Ordered from worst to best reputation; calcularReputacion turns a rounded reputation between
     * -3 and 3 into an index from 0 to 5 in this array.
     */
    private int iconos[] = {R.drawable.emoticon_angry, R.drawable.emoticon_sad, R.drawable.emoticon_neg, R.drawable.emoticon_neutral, R.drawable.emoticon_happy, R.drawable.emoticon_vhappy};
    private TextView mReputacion;
    private TextView mTrips;
    private TextView mCalifs;
    private TextView mCalifsText;
    private View mCalifsIcon;

    //Imagenes
    private ImageView mImagenNro;
    private ImageView mImagenPat;
    private ImageView mImagenImg;
    //Favorito
    private Button mConductorFavoritoText;
    private Button mYaEsFavorito;
    // Favoritos y rechazados
    private TextView mCantFavoritos;
    private TextView mCantRechazados;
    // Comentarios
    private TextView mListComentarios;
    //Botones
    private Button mPedirLayout;

    private Button mAceptarLayout;

    private Button mRechazarLayout;

    private TextView mTaxiNuevo;

    private TextView mAltaConductor;

	/**
	 * Request codes passed along with dialogs. onPositiveButtonClicked uses them to tell which
	 * confirmation was accepted, and any other code closes the activity.
	 */
	private static final int ERROR_CODE = 300;
    private static final int ELEGIR_TAXI_ERR_CODE = 301;
    public static final int PEDIR_TAXI_REQUEST_CODE = 302;
    public static final int ACEPTAR_VIAJE_REQUEST_CODE = 303;
    public static final int RECHAZAR_VIAJE_REQUEST_CODE = 304;

	/**
	 * mTaxiId comes from the arguments and picks the taxi loaded by cargarInfo. info holds the
	 * latest server response and stays null until the first load completes.
	 */
	private Long mTaxiId;
	private TaxiInfo info;
    /**
     * Set from the hosting activity's intent in onCreateView. When esUnInteresado is true,
     * idTaxiInteresado becomes the last path segment of the accept and reject requests.
     */
    private boolean esUnInteresado;
    private Long idTaxiInteresado;
    private long idViajeEnEspera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mTaxiId = getArguments().getLong(ARG_TAXI_ID);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_taxi_info, container, false);
        mImagen = (ImageView) v.findViewById(R.id.info_img);
        mNombre = (TextView) v.findViewById(R.id.info_nombre);
        mDominio = (TextView) v.findViewById(R.id.info_dominio);
        mNumero = (TextView) v.findViewById(R.id.info_numero);
        mModelo = (TextView) v.findViewById(R.id.info_modelo);
        mIconReputacion = (ImageView) v.findViewById(R.id.info_icon_reputacion);
        mReputacion = (TextView) v.findViewById(R.id.info_reputacion);
        mTrips = (TextView) v.findViewById(R.id.info_viajes);
        mCalifs = (TextView) v.findViewById(R.id.info_califs);
        mCalifsText = (TextView) v.findViewById(R.id.info_califs_text);
        mCalifsIcon = v.findViewById(R.id.icon_califs);
        mImagenNro = (ImageView) v.findViewById(R.id.info_img_nro);
        mImagenPat = (ImageView) v.findViewById(R.id.info_img_pat);
        mYaEsFavorito = (Button) v.findViewById(R.id.ya_es_favorito);
        mConductorFavoritoText = (Button) v.findViewById(R.id.conductor_favorito);
        mCantFavoritos = (TextView) v.findViewById(R.id.info_cantidad_favoritos);
        mCantRechazados = (TextView) v.findViewById(R.id.info_cantidad_rechazados);
        mListComentarios = (TextView) v.findViewById(R.id.info_list_comentarios);
        mPedirLayout = (Button) v.findViewById(R.id.info_pedir_layout);
        mAceptarLayout = (Button) v.findViewById(R.id.info_aceptar_viaje_layout);
        mRechazarLayout = (Button) v.findViewById(R.id.info_rechazar_viaje_layout);
        mTaxiNuevo = (TextView) v.findViewById(R.id.info_taxi_nuevo_tag);
        mAltaConductor = (TextView) v.findViewById(R.id.info_taxi_fecha_alta);

        // Each of the three action buttons only opens a non-cancellable OK/Cancel dialog. The real
        // request is sent from onPositiveButtonClicked after the user confirms, and Cancel leads
        // to the empty onNegativeButtonClicked.
        mPedirLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                        .setMessage(R.string.pedir_este_taxi_confirmacion)
                        .setCancelable(false)
                        .setCancelableOnTouchOutside(false)
                        .setPositiveButtonText(android.R.string.ok)
                        .setNegativeButtonText(android.R.string.cancel)
                        .setTargetFragment(TaxiInfoFragment.this, PEDIR_TAXI_REQUEST_CODE)
                        .show();
            }
        });

        mAceptarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                        .setMessage(R.string.info_aceptar_taxi_confirmacion)
                        .setCancelable(false)
                        .setCancelableOnTouchOutside(false)
                        .setPositiveButtonText(android.R.string.ok)
                        .setNegativeButtonText(android.R.string.cancel)
                        .setTargetFragment(TaxiInfoFragment.this, ACEPTAR_VIAJE_REQUEST_CODE)
                        .show();
            }
        });

        mRechazarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                        .setMessage(R.string.info_rechazar_taxi_confirmacion)
                        .setCancelable(false)
                        .setCancelableOnTouchOutside(false)
                        .setPositiveButtonText(android.R.string.ok)
                        .setNegativeButtonText(android.R.string.cancel)
                        .setTargetFragment(TaxiInfoFragment.this, RECHAZAR_VIAJE_REQUEST_CODE)
                        .show();
            }
        });

        // An image tap opens the full-size view through abrirImagen, reading the URL from info as
        // it stands at the moment of the tap.
        mImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirImagen(info.getImagen());
            }
        });

        mImagenNro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirImagen(info.getImagen1());
            }
        });

        mImagenPat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirImagen(info.getImagen2());
            }
        });

        // Comments open only when the server marked the driver as having recommendations;
        // otherwise the tap is ignored.
        mListComentarios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(info.isRecomendaciones()) {
                    goToComentariosList();
                }
            }
        });

        mConductorFavoritoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { goToAgregarFavorito(); }
        });

        mYaEsFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { quitarFavorito(); }
        });

        // One listener is shared, so tapping either the count or its label opens the bad-ratings
        // list.
        View.OnClickListener califListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToCalifNegativas();
            }
        };

        mCalifs.setOnClickListener(califListener);
        mCalifsText.setOnClickListener(califListener);

        // The mode comes from the activity's intent, not from the fragment arguments. For example,
        // extras esUnInteresado=true and idTaxiInteresado=7 hide Pedir, show Aceptar and Rechazar,
        // and keep 7 for the accept and reject paths. A missing flag counts as false, and missing
        // ids default to 0.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            esUnInteresado = intent.getBooleanExtra("esUnInteresado", false);
            if (esUnInteresado) {
                mPedirLayout.setVisibility(View.GONE);
                mAceptarLayout.setVisibility(View.VISIBLE);
                mRechazarLayout.setVisibility(View.VISIBLE);
                idTaxiInteresado = intent.getLongExtra("idTaxiInteresado", 0L);
                idViajeEnEspera = intent.getLongExtra("idViajeEnEspera", 0L);
            } else {
                mPedirLayout.setVisibility(View.VISIBLE);
                mAceptarLayout.setVisibility(View.GONE);
                mRechazarLayout.setVisibility(View.GONE);
            }
        }

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
        // Loading here rather than in onCreateView refreshes info every time the screen becomes
        // visible again, for instance after returning from FavoritoActivity, so the favourite
        // buttons follow the server state.
        cargarInfo();
	}

	/**
	 * GETs /taxi/info/{mTaxiId} and deserializes the body into TaxiInfo, then either stores and
	 * displays it or shows an error dialog.
	 */
	private void cargarInfo() {
        // blockUI comes before every request in this fragment, and unblockUI is the first step of
        // each callback, so the UI stays locked for exactly one round trip whether it succeeds or
        // fails.
        blockUI();
		Ion.with(this).load(getServerUri("/taxi/info/" + mTaxiId).toString())
				.as(TaxiInfo.class).setCallback(new FutureCallback<TaxiInfo>() {
			@Override
			public void onCompleted(Exception e, TaxiInfo result) {
                unblockUI();
				if (e == null) {
					info = result;
					showInfo();
				}
				else {
					// The dialog is registered with ERROR_CODE and this fragment.
					// onPositiveButtonClicked sends that code to its last branch, which closes the
					// activity.
					showError(getString(R.string.taxi_info_error), ERROR_CODE, TaxiInfoFragment.this);
				}
			}
		});
		
	}
    // Prefijo para las imágenes con ruta relativa
    private static final String imgServer = "https://api.ride-service.example:28080/app/";

    /**
     * Fills every view from info and runs only after a successful load. Counts are formatted with
     * the default locale so the digits match the device language.
     */
    private void showInfo() {
        mNombre.setText(info.getNombre() + " " + info.getApellido());
        mDominio.setText(info.getDominio());
        mNumero.setText(info.getNumeroLicencia());
        mModelo.setText(info.getModelo());
        mTrips.setText(String.format(Locale.getDefault(),"%d",info.getCantidadViajes()));

        // Bad ratings: zero hides the number and its icon and shows a message of its own, one uses
        // the singular string, and any other count, such as 4, shows "4" with the plural string.
        if (info.getMalasCalificaciones() == 0) {
            mCalifs.setVisibility(View.GONE);
            mCalifsIcon.setVisibility(View.GONE);
            mCalifsText.setText(getString(R.string.malas_calificaciones_cero));
            mCalifsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
        } else {
            mCalifs.setText(String.format(Locale.getDefault(), "%d", info.getMalasCalificaciones()));
            mCalifsText.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
            mCalifs.setVisibility(View.VISIBLE);
            mCalifsIcon.setVisibility(View.VISIBLE);
            if (info.getMalasCalificaciones() == 1) {
                mCalifsText.setText(getString(R.string.malas_calificaciones_uno));
            } else {
                mCalifsText.setText(getString(R.string.malas_calificaciones));
            }
        }

		// A string that java.net.URL can parse, one with a protocol, is used as it is. Anything
		// else, such as a relative path, throws MalformedURLException and gets the imgServer
		// prefix. The same rule is repeated for the two other images and in abrirImagen.
		String imagenUrl;
		try {
			new URL(info.getImagen());
			imagenUrl = info.getImagen();
		} catch (MalformedURLException e) {
			imagenUrl = imgServer + info.getImagen();
		}
		// The driver photo goes through a bitmap callback, while the two other images are loaded
		// by Ion straight into their ImageView.
		Ion.with(getActivity()).load(imagenUrl).asBitmap().setCallback(new FutureCallback<Bitmap>() {
			
			@Override
			public void onCompleted(Exception e, Bitmap result) {
				mImagen.setImageBitmap(result);
			}
		});

        String imagenNroUrl;
        try {
            new URL(info.getImagen1());
            imagenNroUrl = info.getImagen1();
        } catch (MalformedURLException e) {
            imagenNroUrl = imgServer + info.getImagen1();
        }
        Ion.with(mImagenNro).load(imagenNroUrl);

        String imagenPatUrl;
        try {
            new URL(info.getImagen2());
            imagenPatUrl = info.getImagen2();
        } catch (MalformedURLException e) {
            imagenPatUrl = imgServer + info.getImagen2();
        }
        Ion.with(mImagenPat).load(imagenPatUrl);

        calcularReputacion();

        // A driver is tagged as new up to 30 days after the registration date, the last day
        // included. Registering 10 days ago puts the limit 20 days ahead, so the tag and the
        // "Desde dd/MM/yyyy" line show; registering 45 days ago hides both. With no date, these
        // views keep their current state.
        if(info.getAltaConductor() != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(info.getAltaConductor());
            c.add(Calendar.DAY_OF_YEAR, 30);
            if (c.getTime().compareTo(new Date()) >= 0) {
                mTaxiNuevo.setVisibility(View.VISIBLE);
                mAltaConductor.setText("Desde " + DateFormat.format("dd/MM/yyyy", info.getAltaConductor()));
                mAltaConductor.setVisibility(View.VISIBLE);
            } else {
                mTaxiNuevo.setVisibility(View.GONE);
                mAltaConductor.setText(null);
                mAltaConductor.setVisibility(View.GONE);
            }
        }

        // Exactly one of the two favourite buttons is visible: add when the driver is not yet one
        // of this passenger's favourites, and remove otherwise.
        if(info.isFavoritoDelPasajero()) {
            mConductorFavoritoText.setVisibility(View.GONE);
            mYaEsFavorito.setVisibility(View.VISIBLE);
        } else {
            mConductorFavoritoText.setVisibility(View.VISIBLE);
            mYaEsFavorito.setVisibility(View.GONE);
        }
        mCantFavoritos.setText(String.format(Locale.getDefault(), "%d", info.getCantidadFavoritos()));
        mCantRechazados.setText(String.format(Locale.getDefault(), "%d", info.getCantidadRechazados()));
    }

	/**
	 * Shows a placeholder icon and text when there are no ratings. Otherwise it picks a face and a
	 * percentage from the reputation value.
	 */
	private void calcularReputacion() {
		if (info.getCantidadCalificaciones() == 0) {
			mIconReputacion.setImageResource(R.drawable.no_calif);
			mReputacion.setText(R.string.no_calif_suficientes);
		} else {
	        // The magnitude is rounded and the sign put back, then non-negative values move down
	        // by one before 3 is added. For example, 2.4 rounds to 2, becomes 1, then 4, the happy
	        // face, and -1.6 rounds to -2, stays -2, then becomes 1, the sad face.
	        int index = (int) Math.round(Math.abs(info.getReputacion()));
	        if (info.getReputacion() < 0) {
	            index = -index;
	        }
	        if (index >= 0) {
	            index--;
	        }
			index += 3;
			mIconReputacion.setImageResource(iconos[index]);
			// Maps -3..3 linearly onto 0..100: 2.4 gives round(100 * 5.4 / 6) = 90%, and -1.6
			// gives round(100 * 1.4 / 6) = 23%.
			int reput = (int)Math.round(100 * ((info.getReputacion() + 3)/6));
			mReputacion.setText(reput + "%");
		}
    }

	@Override
	protected String getScreenName() {
		return "Info Taxi";
	}
	
	/**
	 * Handles a confirmed dialog by its request code: request the taxi, or accept or reject the
	 * interested taxi. Any other code, including the one from the load error dialog, finishes the
	 * hosting activity.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		if (requestCode == PEDIR_TAXI_REQUEST_CODE) {
			pedirTaxi();
		} else
        if (requestCode == ACEPTAR_VIAJE_REQUEST_CODE) {
            acceptTripInteresado();
        } else
        if (requestCode == RECHAZAR_VIAJE_REQUEST_CODE) {
            rejectTripInteresado();
        } else {
			getActivity().finish();
		}
	}

	/**
	 * A Cancel or neutral click leaves the user on this screen with no request sent.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {	
	}

    /**
     * POSTs /trip/elegirTaxi/{tripId}/{taxiId}, taking both ids from the session's current trip,
     * and on success moves on to the waiting-confirmation screen.
     */
    private void pedirTaxi() {
        final Trip trip = Session.instance().getCurrentTrip();
        Taxi taxi = trip.getTaxi();
        blockUI();
        Ion.with(this)
                .load("POST", getServerUri("/trip/elegirTaxi/" + trip.getId() + "/" + taxi.getId()).toString())
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                unblockUI();
                // Only a 200 counts as success. On an exception there is no result, so the
                // connection error is shown instead of the server's message.
                if (e == null && result.getHeaders().code() == 200) {
                    // In the favourite-removal and taxi-request events, the value 2 marks success
                    // and 1 marks failure.
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Trip").setAction("Pedir Taxi OK").setValue(2).build());
                    goToWaitingConfirmation();
                } else {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Trip").setAction("Pedir Taxi Error").setValue(1).build());
                    showError(e != null ? getString(R.string.connection_error) : result.getResult());
                }
            }
        });
    }

    /**
     * Started for a result with request code 800, so that onActivityResult can pass its outcome
     * on.
     */
    private void goToWaitingConfirmation() {
        Intent intent = new Intent(getActivity(), WaitingConfirmationActivity.class);
        startActivityForResult(intent, 800);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult( requestCode, resultCode, intent );
        getActivity().setResult(resultCode);
        getActivity().finish();
    }

    /**
     * Shows one image in a dialog without a title bar, resolving relative paths against imgServer
     * in the same way as showInfo.
     */
    private void abrirImagen(String imgUrl) {
        String imagenUrl;
        try {
            new URL(imgUrl);
            imagenUrl = imgUrl;
        } catch (MalformedURLException e) {
            imagenUrl = imgServer + imgUrl;
        }
        Dialog dialog = new Dialog(getActivity());
        // requestFeature must run before setContentView, because Android rejects window features
        // requested after the content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = getActivity().getLayoutInflater().inflate(R.layout.imagen_layout, null);
        dialog.setContentView(v);

        // mImagenImg is reassigned on every call, so it refers to the view in the dialog opened
        // most recently.
        mImagenImg = (ImageView) v.findViewById(R.id.imagen_img);

        Ion.with(mImagenImg).load(imagenUrl);
        dialog.show();
    }

    private void goToComentariosFavoritosList() {
        Trip trip = Session.instance().getCurrentTrip();
        Taxi taxi = trip.getTaxi();

        Intent intent = new Intent(getActivity(), ComentarioFavoritoList.class);
        intent.putExtra(ComentarioFavoritoList.EXTRA_ID_CONDUCTOR, taxi.getConductor().getId());
        startActivity(intent);
    }

    /**
     * The comment list is keyed by the driver of the taxi on the session's current trip, not by
     * mTaxiId. goToAgregarFavorito and goToCalifNegativas follow the same pattern.
     */
    private void goToComentariosList() {
        Trip trip = Session.instance().getCurrentTrip();
        Taxi taxi = trip.getTaxi();

        Intent intent = new Intent(getActivity(), ComentarioListActivity.class);
        intent.putExtra(ComentarioListActivity.EXTRA_ID_CONDUCTOR, taxi.getConductor().getId());
        startActivity(intent);
    }

    private void goToAgregarFavorito() {
        Trip trip = Session.instance().getCurrentTrip();
        Taxi taxi = trip.getTaxi();

        Intent intent = new Intent(getActivity(), FavoritoActivity.class);
        intent.putExtra(FavoritoActivity.EXTRA_CONDUCTOR_ID, taxi.getConductor().getId());
        startActivity(intent);
    }

    private void goToCalifNegativas() {
        Trip trip = Session.instance().getCurrentTrip();
        Taxi taxi = trip.getTaxi();

        Intent intent = new Intent(getActivity(), CalifNegativasActivity.class);
        intent.putExtra(CalifNegativasActivity.EXTRA_ID_CONDUCTOR, taxi.getConductor().getId());
        startActivity(intent);
    }

    /**
     * POSTs /favoritos/eliminar/{idFavorito}, using the favourite id from the most recently loaded
     * info.
     */
    private void quitarFavorito() {
        blockUI();
        Ion.with(this)
                .load("POST", getServerUri("/favoritos/eliminar/" + info.getIdFavorito()).toString()).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                unblockUI();
                // Removing a favourite is treated as successful only on a 204. On success the info
                // is reloaded so the favourite buttons switch state; on an exception there is no
                // result, so the connection error is shown.
                if (e == null && result.getHeaders().code() == 204) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Favorito").setAction("Quitar Favorito").setValue(2).build());
                    cargarInfo();
                } else {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Favorito").setAction("Quitar Favorito Error").setValue(1).build());
                    showError(e != null ? getString(R.string.connection_error) : result.getResult());
                }
            }
        });
    }

    /**
     * POSTs /trip/aceptarTripInteresado/{tripId}/{taxiId}/{idTaxiInteresado}. On a 200,
     * OnTripActivity starts with CLEAR_TASK and NEW_TASK, which replaces the whole task so that
     * Back cannot return here. Other status codes show the server's body, and an exception shows
     * the connection error.
     */
    private void acceptTripInteresado() {
        blockUI();
        Ion.with(this).load("POST", getServerUri("/trip/aceptarTripInteresado/" +
                Session.instance().getCurrentTrip().getId() + "/" +
                Session.instance().getCurrentTrip().getTaxi().getId() + "/" + idTaxiInteresado).toString())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        unblockUI();
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Trip").setAction("Aceptar").setValue(1).build());
                        if (e != null) {
                            showError(getString(R.string.connection_error));
                        } else {
                            if (result.getHeaders().code() == 200) {
                                Intent intent = new Intent (getActivity(), OnTripActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                showError(result.getResult());
                            }

                        }
                    }
                });
    }

    /**
     * Builds the same request path as acceptTripInteresado but against
     * /trip/rechazarTripInteresado. On a 200 the hosting activity just finishes; errors are shown
     * in the same way.
     */
    private void rejectTripInteresado() {
        blockUI();
        Ion.with(this).load("POST", getServerUri("/trip/rechazarTripInteresado/" +
                Session.instance().getCurrentTrip().getId() + "/" +
                Session.instance().getCurrentTrip().getTaxi().getId() + "/" + idTaxiInteresado).toString())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        unblockUI();
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Trip").setAction("Aceptar").setValue(1).build());
                        if (e != null) {
                            showError(getString(R.string.connection_error));
                        } else {
                            if (result.getHeaders().code() == 200) {
                                getActivity().finish();
                            } else {
                                showError(result.getResult());
                            }

                        }
                    }
                });
    }

}
