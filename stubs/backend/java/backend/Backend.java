package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import backend.Store.*;

/**
 * Stand-in for the taxi app's backend: one HTTPS server on 127.0.0.1:28080 that answers the
 * app's calls under /app/rest, /tangotaxi/rest, /ridehail/rest and /dispatch/rest alike, from an
 * in-memory {@link Store} seeded from the data file (stubs/backend/data.json, relative to the
 * working directory, or the system property backend.data), and a small PNG for the driver image
 * paths under /app/, /tangotaxi/, /ridehail/ and /rides/. The stubs/hosts file, given to the JVM
 * as -Djdk.net.hosts.file, points the app's host names here. Its certificate, for those names,
 * is the self-signed one in stubs/backend/tls.p12 (or the system property backend.tls; password
 * "backend"), which the tests' JVM also takes as its trust store.
 *
 * Use: {@code Backend.start()} (once per JVM; returns the running instance), {@code reset()} to
 * reload the data file and forget everything since, {@code stop()}; or run {@code main}.
 *
 * The passenger of a call that carries no id is the one whose session cookie it sends (set when a
 * passenger is fetched or created); the app's host names differ and cookies stay per host, so a
 * call without the cookie falls back to the passenger fetched or created last.
 *
 * The driver's side, POST under /stub/ (plain, or after any context path); trip calls answer the
 * trip as GET /trip/{id} does, unknown ids answer 404:
 *   /stub/trip/{id}/confirmar           the chosen taxi takes the trip: TAXI_CONFIRMADO
 *   /stub/trip/{id}/rechazar            the chosen taxi declines: back to ELIGIENDO_TAXI, no taxi
 *   /stub/trip/{id}/llegar              the taxi is at the origin: TAXI_EN_ORIGEN
 *   /stub/trip/{id}/subir               the passenger got in: TAXI_CON_PASAJERO
 *   /stub/trip/{id}/terminar            the trip is over: TERMINADO, the taxi at the destination
 *   /stub/trip/{id}/cancelar[/{motivo}] the driver cancels; the body, if any, is the description
 *   /stub/trip/{id}/interes/{taxiId}    the taxi shows interest in the trip's running wait (409 without
 *                                       one; answers its TaxiCercanoDto row with idTaxiInteresado)
 *   /stub/trip/{id}/mensaje             the driver sends the body as a chat message (answers it)
 *   /stub/taxi/{id}/mover/{lat}/{lng}   moves the taxi (answers it)
 * confirmar, rechazar, llegar, subir, terminar and mensaje need the trip to have a taxi (409 otherwise).
 *
 * The older dispatch calls (/dispatch/rest): GET /trip/user/{userId} (the open trips as
 * {id, status, taxiId, driver, latitude, longitude}), GET /trip/user/status/{userId} (200 or 204),
 * GET /trip/taxi/{lng}/{lat}/{metres}/{limit}, and POST /trip with srcLat, srcLng, srcStreet,
 * srcNumber, srcReference, dstLat, dstLng, dstStreet, dstNumber, userId (201, the new trip).
 */
public final class Backend {

    public static final int PORT = 28080;
    private static final List<String> CONTEXTOS = Arrays.asList("/app", "/tangotaxi", "/ridehail", "/dispatch");
    private static final List<String> IMAGENES = Arrays.asList("/app/", "/tangotaxi/", "/ridehail/", "/rides/");
    private static final byte[] PNG = png();
    private static Backend instance;

    private final HttpsServer server;
    private Store store;

    private Backend() throws IOException {
        store = load();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized Backend start() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    /** Reloads the data file: everything stored since is forgotten. */
    public synchronized void reset() {
        try {
            store = load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("backend on https://127.0.0.1:" + PORT);
    }

    private static Store load() throws IOException {
        return new Store(Paths.get(System.getProperty("backend.data", "stubs/backend/data.json")));
    }

    private static SSLContext tls() throws IOException {
        char[] password = "backend".toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("backend.tls", "stubs/backend/tls.p12")))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] png() {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, Color.GRAY.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- HTTP

    /** One reply: status, content type, body and extra headers. */
    private static final class Out {
        final int code; final String type; final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Out(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }

        static Out json(Object o) { return json(200, o); }
        static Out json(int code, Object o) { return new Out(code, "application/json; charset=utf-8", Store.GSON.toJson(o).getBytes(StandardCharsets.UTF_8)); }
        static Out text(int code, String s) { return new Out(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Out none(int code) { return new Out(code, null, new byte[0]); }
        Out header(String k, String v) { headers.put(k, v); return this; }
    }

    /** One request: its path segments after the context path, query, body, and a segment matcher. */
    private static final class Req {
        final HttpExchange ex; final String method, ctx, body; final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final List<String> a = new ArrayList<>();
        JsonObject json;

        Req(HttpExchange ex, String ctx, String rest) throws IOException {
            this.ex = ex;
            this.ctx = ctx;
            method = ex.getRequestMethod();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> s = new ArrayList<>(Arrays.asList(rest.replaceFirst("^/", "").split("/", -1)));
            if (s.size() > 1 && s.get(s.size() - 1).isEmpty()) s.remove(s.size() - 1);
            seg = s.toArray(new String[0]);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    String[] p = kv.split("=", 2);
                    query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                }
            }
        }

        /** True when method and path match the pattern, "*" standing for one segment, kept in a. */
        boolean on(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!m.equals(method) || p.length != seg.length) return false;
            a.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) a.add(seg[i]);
                else if (!p[i].equals(seg[i])) return false;
            }
            return true;
        }

        String s(int i) { return a.get(i); }
        long l(int i) { return Long.parseLong(a.get(i)); }
        double d(int i) { return Double.parseDouble(a.get(i)); }
        int q(String k, int def) { return query.containsKey(k) ? Integer.parseInt(query.get(k)) : def; }

        JsonObject json() {
            if (json == null) json = body.trim().isEmpty() ? new JsonObject() : Store.GSON.fromJson(body, JsonObject.class);
            return json;
        }

        String str(String k) { return json().has(k) && !json().get(k).isJsonNull() ? json().get(k).getAsString() : null; }
        Long lng(String k) { return str(k) == null ? null : json().get(k).getAsLong(); }

        String cookie() {
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv[0].equals("pasajero") && kv.length > 1) return kv[1];
                }
            }
            return null;
        }

        /** The base the Location headers name, as the app reached this server. */
        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + PORT;
            else if (!host.contains(":")) host += ":" + PORT;
            return "https://" + host + ctx + "/rest";
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Out out;
        try {
            String path = ex.getRequestURI().getPath();
            int stub = path.indexOf("/stub/");
            String ctx = null;
            for (String c : CONTEXTOS) if (path.startsWith(c + "/rest/")) ctx = c;
            if (stub >= 0) {
                Req r = new Req(ex, "", path.substring(stub + 5));
                synchronized (this) { out = stub(r, store); }
            } else if (ctx != null) {
                Req r = new Req(ex, ctx, path.substring(ctx.length() + 5));
                synchronized (this) { out = api(r, store); }
            } else if (ex.getRequestMethod().equals("GET") && IMAGENES.stream().anyMatch(path::startsWith)) {
                out = new Out(200, "image/png", PNG);
            } else {
                out = Out.text(404, "No existe " + path);
            }
        } catch (Store.Fail f) {
            out = Out.text(f.code, f.getMessage());
        } catch (NumberFormatException e) {
            out = Out.text(404, "No existe " + ex.getRequestURI().getPath());
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = Out.text(500, String.valueOf(e));
        }
        if (out.type != null) ex.getResponseHeaders().set("Content-Type", out.type);
        out.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(out.code, out.body.length == 0 ? -1 : out.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out.body);
        }
    }

    // ---- the app's calls

    /** The passenger of its session cookie, else the one fetched or created last. */
    private static Pasajero actual(Req r, Store s) {
        Pasajero p = s.sesiones.get(String.valueOf(r.cookie()));
        if (p == null) p = s.ultimo;
        return Store.found(p, "un pasajero con sesión");
    }

    private static Out conSesion(Out out, Store s, Pasajero p) {
        return out.header("Set-Cookie", "pasajero=" + s.sesion(p) + "; Path=/");
    }

    private static Out api(Req r, Store s) {
        // passengers
        if (r.on("GET", "pasajeros/verificarBloqueosPasajero")) {
            Pasajero p = actual(r, s);
            return s.bloqueado(p) ? Out.text(409, p.razonDeshabilitacion) : Out.text(200, "OK");
        }
        if (r.on("GET", "pasajeros/status")) {
            int nuevos = 0;
            for (Trip t : s.tripsDe(actual(r, s).id)) if (s.nuevo(t)) nuevos++;
            JsonObject o = new JsonObject();
            o.addProperty("nuevosTrips", nuevos);
            return Out.json(o);
        }
        if (r.on("GET", "pasajeros/ultimasUbicaciones/*")) return Out.json(s.ultimasUbicaciones(s.pasajero(r.s(0)).id));
        if (r.on("GET", "pasajeros/*")) {
            Pasajero p = s.pasajero(r.s(0));
            return conSesion(Out.json(s.ver(p)), s, p);
        }
        if (r.on("POST", "pasajeros/*")) {
            Pasajero p = s.crearPasajero(r.s(0));
            return conSesion(Out.none(201), s, p).header("Location", r.base() + "/pasajeros/" + p.id);
        }
        if (r.on("POST", "usuarios/gcmtoken")) {
            actual(r, s).usuario.gcmToken = r.str("token");
            return Out.text(200, "OK");
        }
        if (r.on("POST", "versionaplicacion/haceFaltaInstalar/*/*")) {
            JsonObject v = s.data.getAsJsonObject("version"), o = new JsonObject();
            o.addProperty("versionMasNueva", Store.compararVersion(r.s(0), v.get("actual").getAsString()) < 0);
            o.addProperty("obligatorioInstalar", Store.compararVersion(r.s(0), v.get("minima").getAsString()) < 0);
            o.addProperty("version", v.get("actual").getAsString());
            return Out.json(o);
        }

        // taxis
        if (r.on("GET", "taxi/cantidadTaxisActivos/*/*")) {
            JsonObject o = new JsonObject();
            o.addProperty("cantidadTaxisActivos", s.cercanos(s.libres(), r.d(0), r.d(1), s.rango(), "CERCANO", 0, Integer.MAX_VALUE).taxisCercanos.size());
            return Out.json(o);
        }
        if (r.on("GET", "taxi/taxiscercanosConInfoYFueraRango/*/*/*/*")) {
            return Out.json(s.cercanos(s.libres(), r.d(0), r.d(1), s.rango(), "CERCANO", (int) r.l(2), (int) r.l(3)));
        }
        if (r.on("GET", "taxi/taxisFavoritosCercanosConInfoDto/*/*/*/*/*")) {
            Pasajero p = s.pasajero(r.s(0));
            List<Taxi> favoritos = new ArrayList<>();
            for (Taxi x : s.libres()) if (s.favoritoDe(p.id, x.conductor.id) != null) favoritos.add(x);
            return Out.json(s.cercanos(favoritos, r.d(1), r.d(2), 0, "FAVORITO", (int) r.l(3), (int) r.l(4)));
        }
        if (r.on("GET", "taxi/taxisInteresados/*/*/*/*/*")) {
            TaxisCercanosYFueraRangoDto out = new TaxisCercanosYFueraRangoDto();
            out.tipoTaxi = "INTERESADO";
            Trip t = s.abierto(s.pasajero(r.s(0)).id);
            ViajeEnEspera v = t == null ? null : s.espera(t);
            List<TaxiCercanoDto> todos = new ArrayList<>();
            for (Interes i : v == null ? new ArrayList<Interes>() : s.interesados(v)) todos.add(interesado(s, i, r.d(1), r.d(2)));
            todos.sort((x, y) -> Double.compare(x.distancia, y.distancia));
            out.taxisCercanos = Store.pagina(todos, (int) r.l(3), (int) r.l(4));
            return Out.json(out);
        }
        if (r.on("GET", "taxi/info/*")) {
            Pasajero p = s.sesiones.get(String.valueOf(r.cookie()));
            return Out.json(s.info(s.taxi(r.l(0)), p != null ? p : s.ultimo));
        }

        // the older dispatch calls
        if (r.ctx.equals("/dispatch")) {
            if (r.on("GET", "trip/user/status/*")) return Out.none(s.abierto(r.l(0)) != null ? 200 : 204);
            if (r.on("GET", "trip/user/*")) {
                JsonArray out = new JsonArray();
                for (Trip t : s.tripsDe(r.l(0))) if (Store.ABIERTOS.contains(t.estado)) out.add(viejo(t));
                return Out.json(out);
            }
            if (r.on("GET", "trip/taxi/*/*/*/*")) {
                JsonArray out = new JsonArray();
                for (TaxiCercanoDto d : s.cercanos(s.libres(), r.d(1), r.d(0), r.d(2), "CERCANO", 0, (int) r.l(3)).taxisCercanos) {
                    JsonObject o = viejo(d.taxi);
                    o.addProperty("distance", d.distancia);
                    out.add(o);
                }
                return Out.json(out);
            }
            if (r.on("POST", "trip")) {
                JsonObject o = new JsonObject();
                String[][] nombres = {{"srcLat", "startLatitude"}, {"srcLng", "startLongitude"}, {"srcStreet", "startStreet"},
                        {"srcNumber", "startNumber"}, {"srcReference", "startDescription"}, {"dstLat", "endLatitude"},
                        {"dstLng", "endLongitude"}, {"dstStreet", "endStreet"}, {"dstNumber", "endNumber"}};
                for (String[] n : nombres) if (r.json().has(n[0])) o.add(n[1], r.json().get(n[0]));
                Trip t = s.crearTrip(r.lng("userId") != null ? s.pasajero(r.str("userId")).id : actual(r, s).id, o);
                return Out.json(201, viejo(t)).header("Location", r.base() + "/trip/" + t.id);
            }
        }

        // trips
        if (r.on("POST", "trip")) {
            Long id = r.lng("pasajeroId");
            Pasajero p = id != null && id > 0 ? s.pasajero(String.valueOf(id)) : actual(r, s);
            Trip t = s.crearTrip(p.id, r.json());
            return Out.json(201, s.ver(t)).header("Location", r.base() + "/trip/" + t.id);
        }
        if (r.on("GET", "trip/pasajero/*")) {
            Trip t = s.abierto(s.pasajero(r.s(0)).id);
            return t == null ? Out.none(204) : Out.json(s.ver(t));
        }
        if (r.on("POST", "trip/cancelarTripDesdePasajero")) {
            Long id = r.lng("idPasajero");
            Pasajero p = id != null ? s.pasajero(String.valueOf(id)) : actual(r, s);
            Trip t = r.lng("idTrip") != null ? s.trip(r.lng("idTrip")) : Store.found(s.abierto(p.id), "un viaje abierto del pasajero");
            return Out.json(s.ver(s.cancelar(t, true, r.lng("idMotivo"), r.str("descripcion"))));
        }
        if (r.on("GET", "trip/buscarViajeEnEspera/*")) {
            ViajeEnEspera v = s.espera(s.trip(r.l(0)));
            return v == null ? Out.none(204) : Out.json(s.ver(v));
        }
        if (r.on("GET", "trip/registrarEspera/*/*/*/*/*")) {
            Trip t = s.trip(r.l(2));
            return Out.json(s.ver(s.registrarEspera(t, (int) r.l(1), r.s(3), Boolean.parseBoolean(r.s(4)))));
        }
        if (r.on("POST", "trip/elegirTaxi/*/*")) {
            Trip t = s.trip(r.l(0));
            return Out.json(s.ver(s.elegirTaxi(t, s.taxi(r.l(1)), "TAXI_SELECCIONADO")));
        }
        if (r.on("POST", "trip/aceptarTripInteresado/*/*/*") || r.on("POST", "trip/rechazarTripInteresado/*/*/*")) {
            Trip t = s.trip(r.l(0));
            Taxi x = s.taxi(r.l(1));
            Interes i = s.interes(t, r.l(2));
            if (r.seg[1].startsWith("aceptar")) s.aceptarInteresado(t, x, i);
            else i.rechazado = true;
            return Out.json(s.ver(t));
        }
        if (r.on("GET", "trip/share/*")) return Out.text(200, s.compartir(s.trip(r.l(0))));
        if (r.on("GET", "trip/historial/*")) {
            List<Trip> out = new ArrayList<>();
            for (Trip t : s.tripsDe(s.pasajero(r.s(0)).id)) if (!Store.ABIERTOS.contains(t.estado)) out.add(s.ver(t));
            return Out.json(Store.pagina(out, r.q("start", 0), r.q("max", 10)));
        }
        if (r.on("GET", "trip/estadoCancelacion")) return Out.json(s.bloqueo(actual(r, s)));
        if (r.on("POST", "trip/calificarTripPasajero")) {
            Trip t = s.trip(r.lng("idTrip"));
            s.calificar(t, r.json());
            return Out.json(s.ver(t));
        }
        if (r.on("GET", "trip/*")) return Out.json(s.ver(s.trip(r.l(0))));
        if (r.on("GET", "motivocalificacion")) return Out.json(s.motivosCalificacion);
        if (r.on("GET", "localidades/findByNombre")) return Out.json(s.localidad(String.valueOf(r.query.get("nombre"))));
        if (r.on("GET", "tarifas/calcular/*/*")) {
            JsonObject o = new JsonObject();
            o.addProperty("tarifa", s.tarifa(r.l(0), (int) r.l(1)));
            return Out.json(o);
        }

        // chat
        if (r.on("POST", "mensaje/trip")) {
            Trip t = s.trip(r.lng("idTrip"));
            return Out.json(s.mensaje(t, r.lng("idEmisor"), r.str("tipo"), r.str("texto")));
        }
        if (r.on("GET", "mensaje/*/leido")) {
            Mensaje m = s.mensaje(r.l(0));
            if (!"P".equals(m.tipo) && m.leido == null) m.leido = new Date();
            return Out.text(200, Long.toString(m.leido == null ? 0 : m.leido.getTime()));
        }
        if (r.on("GET", "mensaje/*")) {
            Trip t = s.trip(r.l(0));
            return Out.json(s.mensajes(t.id, r.query.containsKey("d") ? Long.parseLong(r.query.get("d")) : Long.MIN_VALUE));
        }
        if (r.on("GET", "mensajepredefinido/*")) return Out.json(s.predefinidos(r.s(0)));
        if (r.on("POST", "mensajepredefinido/*/uso")) {
            MensajePredefinido m = s.predefinido(r.l(0));
            m.usos++;
            return Out.json(m);
        }

        // favourites
        if (r.on("GET", "favoritos/listByPasajeroID/*")) return Out.json(s.favoritosDe(s.pasajero(r.s(0)).id));
        if (r.on("GET", "favoritos/conComentario/*")) {
            Conductor c = s.conductor(r.l(0));
            List<Favorito> out = new ArrayList<>();
            for (Favorito f : s.favoritos.values()) {
                if (f.conductor == c && f.comentario != null && !f.comentario.trim().isEmpty()) out.add(f);
            }
            return Out.json(out);
        }
        if (r.on("POST", "favoritos/eliminar/*")) {
            s.favoritos.remove(s.favorito(r.l(0)).id);
            return Out.none(204);
        }
        if (r.on("GET", "favoritos/*")) return Out.json(s.favorito(r.l(0)));
        if (r.on("POST", "favoritos")) return Out.json(s.guardarFavorito(null, actual(r, s), r.json()));
        if (r.on("PUT", "favoritos/*")) return Out.json(s.guardarFavorito(s.favorito(r.l(0)), null, r.json()));

        // drivers
        if (r.on("GET", "conductores/calificaciones/*")) return Out.json(s.calificacionesDe(s.conductor(r.l(0)).id, true, false));
        if (r.on("GET", "conductores/calificacionesMalas/*")) return Out.json(s.calificacionesDe(s.conductor(r.l(0)).id, false, true));
        if (r.on("GET", "conductores/infoParaPasajero/*")) return Out.json(s.conductor(r.l(0)));

        return Out.text(404, "No existe " + r.method + " " + String.join("/", r.seg));
    }

    private static TaxiCercanoDto interesado(Store s, Interes i, double lat, double lng) {
        TaxiCercanoDto d = s.dto(i.taxi, lat, lng, "INTERESADO");
        d.idTaxiInteresado = i.id;
        d.inicioEspera = i.inicio;
        d.finEspera = i.fin;
        return d;
    }

    /** A trip in the form model/old/Trip.update reads. */
    private static JsonObject viejo(Trip t) {
        JsonObject o = t.taxi == null ? new JsonObject() : viejo(t.taxi);
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("status", t.estado);
        return o;
    }

    /** A taxi in the form model/old/Taxi reads. */
    private static JsonObject viejo(Taxi x) {
        JsonObject o = new JsonObject();
        o.addProperty("taxiId", String.valueOf(x.id));
        o.addProperty("driver", x.conductor.nombre + " " + x.conductor.apellido);
        o.addProperty("latitude", x.latitude);
        o.addProperty("longitude", x.longitude);
        return o;
    }

    // ---- the driver's side

    private static Out stub(Req r, Store s) {
        if (r.on("POST", "taxi/*/mover/*/*")) {
            Taxi x = s.taxi(r.l(0));
            x.latitude = r.d(1);
            x.longitude = r.d(2);
            return Out.json(x);
        }
        if (r.seg.length < 3 || !r.seg[0].equals("trip")) return Out.text(404, "No existe " + String.join("/", r.seg));
        Trip t = s.trip(Long.parseLong(r.seg[1]));
        if (r.on("POST", "trip/*/interes/*")) return Out.json(interesado(s, s.mostrarInteres(t, s.taxi(r.l(1))), t.startLatitude, t.startLongitude));
        if (r.on("POST", "trip/*/cancelar") || r.on("POST", "trip/*/cancelar/*")) {
            Long motivo = r.a.size() > 1 ? r.l(1) : null;
            return Out.json(s.ver(s.cancelar(t, false, motivo, r.body.trim().isEmpty() ? null : r.body.trim())));
        }
        s.conTaxi(t);
        if (r.on("POST", "trip/*/mensaje")) {
            for (Mensaje m : s.mensajes(t.id, Long.MIN_VALUE)) if ("P".equals(m.tipo) && m.leido == null) m.leido = new Date();
            return Out.json(s.mensaje(t, t.taxi.conductor.id, "C", r.body));
        }
        if (r.on("POST", "trip/*/confirmar")) {
            t.estado = "TAXI_CONFIRMADO";
        } else if (r.on("POST", "trip/*/rechazar")) {
            t.taxi.conductor.rechazados++;
            t.taxi = null;
            t.estado = "ELIGIENDO_TAXI";
        } else if (r.on("POST", "trip/*/llegar")) {
            t.taxi.latitude = t.startLatitude;
            t.taxi.longitude = t.startLongitude;
            t.estado = "TAXI_EN_ORIGEN";
        } else if (r.on("POST", "trip/*/subir")) {
            t.tripStart = new Date();
            t.estado = "TAXI_CON_PASAJERO";
        } else if (r.on("POST", "trip/*/terminar")) {
            t.taxi.latitude = t.endLatitude;
            t.taxi.longitude = t.endLongitude;
            t.tripFinish = new Date();
            t.estado = "TERMINADO";
        } else {
            return Out.text(404, "No existe " + String.join("/", r.seg));
        }
        return Out.json(s.ver(t));
    }
}
