/*
 * Checks the lists shown about a driver: passengers' comments from their ratings, the
 * recommendations left with favourites, and negative ratings with their reasons. Each screen is
 * opened with the driver id under the extra name its callers use. Its RecyclerView is the view of
 * the fragment in R.id.container. Texts are read from the laid-out child rows, so only rows on
 * screen count.
 */
package ar.com.zalmeza.tangotaxips;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ComentariosTest extends AppTest {

    @Test
    public void theDriversCommentsAndItsFavouritesRecommendations() throws Exception {
        // the passengers' comments on their ratings of driver 1, newest first
        RecyclerView comentarios = lista(ComentarioListActivity.class, "ComentarioListActivity.idConductor", 1);
        assertEquals(Arrays.asList("Frenadas bruscas", "Auto limpio", "Muy amable y puntual"), textos(comentarios, R.id.comen_comentario));

        // the recommendations passengers left keeping driver 2 as favourite
        signedIn("ana@example.com");
        // Two passengers keep driver 2, but only the first leaves a comentario. The list therefore
        // has one recommendation, and a favourite with no comentario is left out.
        http("POST", "/favoritos", "{\"conductor\":{\"id\":2},\"nombre\":\"Mari\",\"comentario\":\"Maneja con cuidado\"}");
        signedIn("beto@example.com");
        http("POST", "/favoritos", "{\"conductor\":{\"id\":2},\"nombre\":\"María\"}");
        RecyclerView recomendaciones = lista(ComentarioFavoritoList.class, "ComentarioFavoritoList.idConductor", 2);
        assertEquals(Arrays.asList("Maneja con cuidado"), textos(recomendaciones, R.id.comfav_comentario));
    }

    @Test
    public void theDriversNegativeRatingsWithTheirReasons() throws Exception {
        // Driver 3 has one negative rating, and its reason and its description sit in separate
        // views of the same row.
        RecyclerView negativas = lista(CalifNegativasActivity.class, "idConductor", 3);
        assertEquals(Arrays.asList("Mal trato"), textos(negativas, R.id.calif_motivo));
        assertEquals(Arrays.asList("Contestó mal"), textos(negativas, R.id.calif_descripcion));
    }

    /** The screen opened with the driver's id as its callers put it, and its list once loaded. */
    static RecyclerView lista(Class<? extends AppCompatActivity> screen, String extra, long idConductor) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, idConductor);
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // Waits for the adapter, for items and for laid-out child views, because textos reads the
        // children and not the adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    static List<String> textos(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Child views are only the rows laid out, so a list longer than the screen would be read
        // only in part.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }
}
