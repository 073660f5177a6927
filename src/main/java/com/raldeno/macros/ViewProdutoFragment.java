/*
 * Renders the details of one product: text fields, its group, the discount status, stock for two
 * locations whose names come from shared preferences, four prices, and the photo when a file for
 * it exists. The product is handed in through newInstance and kept in a field, and the instance is
 * retained across configuration changes so that field survives recreation. A group code is
 * resolved to a database id through the group list held in MacrosCache, which is filled from the
 * database when empty. On resume the host activity, which must implement MacrosFragment, is told
 * the active screen and the title.
 */
package com.raldeno.macros;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.model.Grupo;
import com.raldeno.macros.model.Produto;
import com.orm.query.Select;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ViewProdutoFragment extends Fragment {
    /**
     * Set only by newInstance; when null the layout is inflated but left unfilled.
     */
    public Produto mProd;
    public View mContent;

    /**
     * The product is stored in a field rather than in arguments, so it exists only in this
     * instance; setRetainInstance in onCreate keeps that instance across rotation.
     */
    public static ViewProdutoFragment newInstance(Produto prod) {
        ViewProdutoFragment f = new ViewProdutoFragment();
        f.mProd = prod;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContent = inflater.inflate(R.layout.fragment_view_produto, container, false);
        if (mProd != null)
            loadProduto();
        return mContent;
    }

    private void loadProduto() {
        // Stock names come from the "estoque_local" and "estoque_matriz" preferences, with a
        // placeholder when unset. Quantities print with no decimals, rounded, so 2.6 shows "3".
        // Prices use French formatting with two decimals, so 12.5 shows "R$ 12,50".
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        ((TextView) mContent.findViewById(R.id.lbl_vwp_codigo)).setText(String.format(Locale.FRANCE, "%03d", mProd.codigo));
        ((TextView) mContent.findViewById(R.id.lbl_vwp_descricao)).setText(mProd.descricao);
        ((TextView) mContent.findViewById(R.id.lbl_vwp_aplicacao)).setText(mProd.aplicacao);
        ((TextView) mContent.findViewById(R.id.lbl_vwp_referencia)).setText(mProd.referencia);
        ((TextView) mContent.findViewById(R.id.lbl_vwp_fabricante)).setText(mProd.nomeFabricante);
        // A group code of 0 or less, or one matching no group, shows the undefined string.
        if (mProd.codigoGrupo > 0) {
            long grupoId = idGrupo(mProd.codigoGrupo);
            if (grupoId > 0) {
                Grupo grupo = Grupo.findById(Grupo.class, grupoId);
                ((TextView) mContent.findViewById(R.id.lbl_vwp_grupo)).setText(String.format("%s - %s", grupo.hierarquia, grupo.descricao));
            } else {
                ((TextView) mContent.findViewById(R.id.lbl_vwp_grupo)).setText(R.string.undefined);
            }
        } else {
            ((TextView) mContent.findViewById(R.id.lbl_vwp_grupo)).setText(R.string.undefined);
        }
        ((TextView) mContent.findViewById(R.id.lbl_vwp_descbloq)).setText((mProd.descontoBloqueado) ? "Bloqueado" : "Liberado");

        ((TextView) mContent.findViewById(R.id.lbl_vwp_stq_local)).setText(prefs.getString("estoque_local", "< Não definido >"));
        ((TextView) mContent.findViewById(R.id.lbl_vwp_qtde_local)).setText(String.format(Locale.FRANCE, "%.0f", mProd.qtde_local));

        ((TextView) mContent.findViewById(R.id.lbl_vwp_stq_matriz)).setText(prefs.getString("estoque_matriz", "< Não definido >"));
        ((TextView) mContent.findViewById(R.id.lbl_vwp_qtde_matriz)).setText(String.format(Locale.FRANCE, "%.0f", mProd.qtde_matriz));
        ((TextView) mContent.findViewById(R.id.lbl_vwp_localizacao)).setText(mProd.localizacao);

        ((TextView) mContent.findViewById(R.id.lbl_vwp_valor_venda)).setText(String.format(Locale.FRANCE, "R$ %.2f", mProd.venda));
        ((TextView) mContent.findViewById(R.id.lbl_vwp_valor_oferta1)).setText(String.format(Locale.FRANCE, "R$ %.2f", mProd.oferta1));
        ((TextView) mContent.findViewById(R.id.lbl_vwp_valor_oferta2)).setText(String.format(Locale.FRANCE, "R$ %.2f", mProd.oferta2));
        ((TextView) mContent.findViewById(R.id.lbl_vwp_valor_oferta3)).setText(String.format(Locale.FRANCE, "R$ %.2f", mProd.oferta3));

        // The file name follows the same pattern as in ViewFotoActivity. Only when the file exists
        // is the picture set and the click listener attached, so a product without a photo gets a
        // button that does nothing.
        File file = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.format(Locale.FRANCE, "prod%03d.png", mProd.codigo));
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            ImageButton imgButt = mContent.findViewById(R.id.imgProduto);
            imgButt.setImageBitmap(myBitmap);
            mContent.findViewById(R.id.imgProduto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(getActivity(), ViewFotoActivity.class);
                    // This passes the database id, not the product code, because ViewFotoActivity
                    // looks the product up with findById.
                    it.putExtra("id_produto", mProd.getId());
                    startActivity(it);
                }
            });
        }
    }

    /**
     * Returns 0 for a non-positive code or when nothing matches; otherwise it returns the id of
     * the first group whose code equals the argument. An empty cached list is treated as no cache,
     * so while the group table is empty every call queries the database again.
     */
    private static long idGrupo(long codigo) {
        if (codigo <= 0)
            return 0;

        List<Grupo> grupos = MacrosCache.getInstance().getGrupos();
        if (grupos == null || grupos.size() <= 0) {
            // Loads every group and stores the list in the shared cache for later calls.
            grupos = Select.from(Grupo.class).list();
            MacrosCache.getInstance().setGrupos(grupos);
        }

        Grupo gr = null;
        for (Grupo grupo : grupos) {
            if (grupo.codigo == codigo) {
                gr = grupo;
                break;
            }
        }

        return ((gr != null) ? gr.getId() : 0L);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The host activity must implement MacrosFragment, or this cast throws ClassCastException.
        MacrosFragment act = (MacrosFragment) getActivity();
        act.setActiveFragment(R.layout.fragment_view_produto);
        // With no product the title ends in "#0"; otherwise it shows the unpadded code.
        act.setTitulo("Macros > Produto #" + ((mProd != null) ? mProd.codigo : 0));
        act.showFAB(false);
    }
}
