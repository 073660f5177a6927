/*
 * Shows one sale (Venda) with a header of its details, a list of its items and a footer with
 * totals, and offers menu actions to edit, resend, cancel or delete it and to print it or its
 * boletos as PDF files. newInstance stores the Venda in the retained fragment. onStart builds the
 * header and footer from it and starts a loader, whose AsyncItemVendaLoader reads the items from
 * MacrosCache or the database; onLoadFinished hands them to the adapter and swaps the progress bar
 * for the list. Edit, cancel and delete put local stock back through estornaEstoque when the sale
 * used local stock and was not already cancelled, and cancel and delete drop the cached item
 * lists. The print actions write a file under the app's files/PDF directory with iText and open it
 * in an external viewer through a FileProvider URI. The host activity must implement
 * OnViewVendaFIL and MacrosFragment, since onAttach and onResume cast it to them.
 */
package com.raldeno.macros;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.raldeno.macros.adapter.ViewVendaListAdapter;
import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.interfaces.OnItemVendaLongClick;
import com.raldeno.macros.interfaces.OnViewVendaFIL;
import com.raldeno.macros.model.Boleto;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Enums;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Venda;
import com.raldeno.macros.ui.InterestingConfigChanges;
import com.google.android.material.snackbar.Snackbar;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Utilities;
import com.itextpdf.text.pdf.BarcodeInter25;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;
import com.orm.query.Condition;
import com.orm.query.Select;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the loader callbacks so the item list is read off the main thread by
 * AsyncItemVendaLoader and handed back here on the main thread.
 */
public class ViewVendaFragment extends Fragment
  implements LoaderManager.LoaderCallbacks<List<ItemVenda>>, OnItemVendaLongClick {
  /**
   * Set in onAttach from the host and cleared in onDetach. Every call through it is guarded by a
   * null check, so an action finished while detached skips notifying the host.
   */
  private       OnViewVendaFIL        mListener   = null;
  private       ViewVendaListAdapter  mAdapter;
  /**
   * Records whether the list or the progress indicator is showing, so setListShown can ignore
   * repeated calls; onStart resets it to false.
   */
  private       boolean               mListShown;
  /**
   * Kept so onStop can remove the same header and footer views that onStart added; without the
   * removal each restart would add another copy to the list.
   */
  private       View                  mHeader;
  private       View                  mFooter;
  private       SmoothProgressBar     mPgrbar     = null;
  private       View                  mProgressContainer;
  private       View                  mListContainer;
  private       View                  mContent;
  private ListView mList;
  /**
   * The sale on screen. Only newInstance and onResume's reload assign it, and it survives
   * configuration changes because the instance is retained.
   */
  private Venda    mVnd;
  /**
   * The sale's database id, kept apart from mVnd so onResume can look the sale up again when mVnd
   * is null.
   */
  private long     idVenda;

  /**
   * Fields are assigned directly rather than through an arguments Bundle, so only this instance,
   * kept by setRetainInstance, carries the sale. vnd must not be null, because getId is called on
   * it at once.
   */
  public static ViewVendaFragment newInstance(Venda vnd) {
    ViewVendaFragment vref = new ViewVendaFragment();
    vref.mVnd = vnd;
    vref.idVenda = vnd.getId();
    return vref;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this instance across activity recreation, which is what preserves mVnd and idVenda,
    // since neither is saved in a Bundle. setHasOptionsMenu is needed for onCreateOptionsMenu to
    // be called.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // mContent is kept because onStart and the cancel Snackbar look up views through it after this
    // method returns.
    mContent = inflater.inflate(R.layout.fragment_view_venda, container, false);
    return mContent;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Views are looked up on every start rather than in onCreateView. The list and progress
    // helpers use these fields, so onStart must run before any of them.
    mListContainer = mContent.findViewById(R.id.list_container_id);
    mProgressContainer = mContent.findViewById(R.id.progress_container_id);
    mPgrbar = mContent.findViewById(R.id.pgr_load_items);
    mListShown = false;
    mList = mContent.findViewById(R.id.list);
    // The empty view is searched in the whole activity hierarchy, not in mContent; if the id is
    // not found, setEmptyView receives null.
    View tv = getActivity().findViewById(R.id.empty_vv_itens);
    mList.setEmptyView(tv);

    // Without a sale the fragment asks the host to leave and returns. With no host attached it
    // continues without header and footer, and the loader then returns an empty list.
    if (mVnd == null) {
      if (mListener != null) {
        mListener.onExitView();
        return;
      }
    } else {
      // Example: local id 42 with remote numero 0 gives "PEDIDO: 42"; once numero is 105 it
      // becomes "PEDIDO: 105 / 42".
      String title = "PEDIDO: "+ mVnd.getId();
      if (mVnd.numero > 0)
        title = "PEDIDO: " + mVnd.numero + " / " + mVnd.getId();

      TextView lbl = mContent.findViewById(R.id.title_vv_pedido);
      lbl.setText(title);
      lbl = mContent.findViewById(R.id.lbl_vv_nomecliente);
      lbl.setText(mVnd.nomeCliente);
      lbl = mContent.findViewById(R.id.lbl_vv_statusvenda);
      lbl.setText(mVnd.pv_Status());
      // Header and footer are added before setAdapter below. On Android releases before API 19,
      // ListView only accepts addHeaderView before an adapter is set.
      setupHeader();
      setupFooter();
    }

    // A new adapter is created on every start, so the list stays empty until the loader delivers
    // again.
    mAdapter = new ViewVendaListAdapter(getActivity());
    mList.setAdapter(mAdapter);

    // Start out with a progress indicator.
    mPgrbar.progressiveStart();
    // mListShown was just set to false, so this call returns at once and the containers keep their
    // current visibility until onLoadFinished shows the list.
    setListShown(false);

    // Prepare the loader.  Either re-connect with an existing one, or start a new one.
    getLoaderManager().initLoader(R.id.list, null, this);
  }

  @Override
  public void onStop() {
    super.onStop();

    // remove header and footer for next resume
    if (mHeader != null && mList != null &&
        mList.getHeaderViewsCount() > 0) {
      mList.removeHeaderView(mHeader);
      mList.removeFooterView(mFooter);
    }
  }

  /**
   * Fills the header layout from mVnd and adds it to mList. NF-e and NFC-e lines show "number /
   * series - date" once a number exists, otherwise whether one was requested; e.g. notaFiscal 123
   * with series 1 shows "123 / 1 - " followed by the formatted date.
   */
  private void setupHeader() {
    TextView lbl;
    SimpleDateFormat dft = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);

    mHeader = View.inflate(getActivity(), R.layout.header_view_venda, null);
    lbl = mHeader.findViewById(R.id.lbl_hvv_data);
    // mVnd.data and, further down, dataTransmissao must not be null, since they are formatted and
    // getTime is called on them directly.
    String db = dft.format(mVnd.data);
    lbl.setText(db);

    lbl = mHeader.findViewById(R.id.lbl_hvv_estoque);
    lbl.setText(mVnd.estoque == Enums.EstoqueVenda.Local ? "Local" : "Matriz");

    if (mVnd.notaFiscal > 0) {
      StringBuilder sb = new StringBuilder(100);
      sb.append(mVnd.notaFiscal);
      sb.append(" / ");
      sb.append(mVnd.serieNotaFiscal);
      sb.append(" - ");
      sb.append(dft.format(mVnd.dataNotaFiscal));
      lbl = mHeader.findViewById(R.id.lbl_hvv_nfe);
      lbl.setText(sb.toString());
    } else {
      lbl = mHeader.findViewById(R.id.lbl_hvv_nfe);
      String s = (mVnd.emiteNFe) ? "Solicitado" : "Sem dados de NFe";
      lbl.setText(s);
    }
    if (mVnd.numeroNFCe > 0) {
      StringBuilder sb = new StringBuilder(100);
      sb.append(mVnd.numeroNFCe);
      sb.append(" / ");
      sb.append(mVnd.serieNFCe);
      sb.append(" - ");
      sb.append(dft.format(mVnd.dataNFCe));
      lbl = mHeader.findViewById(R.id.lbl_hvv_nfce);
      lbl.setText(sb.toString());
    } else {
      lbl = mHeader.findViewById(R.id.lbl_hvv_nfce);
      String s = (mVnd.emiteNFCe) ? "Solicitado" : "Sem dados de NFCe";
      lbl.setText(s);
    }
    // A null or empty observation text both show the placeholder.
    if (mVnd.observacoes == null || mVnd.observacoes.isEmpty()) {
      lbl = mHeader.findViewById(R.id.lbl_hvv_observacoes);
      lbl.setText("< SEM OBSERVACOES >");
    } else {
      lbl = mHeader.findViewById(R.id.lbl_hvv_observacoes);
      lbl.setText(mVnd.observacoes);
    }
    lbl = mHeader.findViewById(R.id.lbl_hvv_pagamento);
    lbl.setText(mVnd.descricaoPrePagamento);

    lbl = mHeader.findViewById(R.id.lbl_hvv_pedido_local);
    lbl.setText(Long.toString(mVnd.getId()));
    lbl = mHeader.findViewById(R.id.lbl_hvv_pedido_remoto);
    lbl.setText(Integer.toString(mVnd.numero));

    // A DecimalFormat built from a pattern uses the default locale's symbols: 1234.5 prints as
    // "1,234.50" in an English locale and "1.234,50" in a Brazilian one.
    DecimalFormat dfm = new DecimalFormat("#,##0.00");
    lbl = mHeader.findViewById(R.id.lbl_hvv_diferenca);
    lbl.setText(String.format("R$ %s", dfm.format(mVnd.diferenca)));
    // Negative differences turn red and positive ones blue; zero keeps the colour from the layout,
    // which is inflated fresh on each call.
    if (mVnd.diferenca < 0) {
      lbl.setTextColor(Color.RED);
    } else
    if (mVnd.diferenca > 0) {
      lbl.setTextColor(Color.BLUE);
    }
    // getTime() <= 0 also covers any date before the epoch.
    if (mVnd.dataTransmissao.getTime() <= 0) {
      lbl = mHeader.findViewById(R.id.lbl_hvv_transmissao);
      lbl.setText("Sem dados de transmissão");
    } else {
      lbl = mHeader.findViewById(R.id.lbl_hvv_transmissao);
      lbl.setText(dft.format(mVnd.dataTransmissao));
    }
    mList.addHeaderView(mHeader);
  }

  private void setupFooter() {
    TextView lbl;

    // mFooter keeps the same view so onStop can remove it later.
    View footer = mFooter = View.inflate(getActivity(), R.layout.footer_view_venda, null);
    String sq;
    // Example: qtdeItens 1 gives "1 item", 3 gives "3 itens", and 0 or a negative count gives
    // "Nenhum item".
    if (mVnd.qtdeItens == 1) {
      sq = "1 item";
    } else
    if (mVnd.qtdeItens > 1) {
      sq = mVnd.qtdeItens + " itens";
    } else {
      sq = "Nenhum item";
    }
    lbl = footer.findViewById(R.id.lbl_fvv_nitens);
    lbl.setText(sq);

    DecimalFormat dfm = new DecimalFormat("#,##0.00");
    // Same "#,##0.00" pattern and locale rule as the header difference, prefixed with "R$ ".
    String n = dfm.format(mVnd.valor);
    lbl = footer.findViewById(R.id.lbl_fvv_valor);
    lbl.setText("R$ "+ n);

    mList.addFooterView(footer);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_view_venda, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each known action id calls one handler. Every path, unknown ids included, returns false.
    switch (item.getItemId()) {
      case R.id.action_canc_venda:
        askCancelaVenda();
        break;
      case R.id.action_delete_venda:
        askDeleteVenda();
        break;
      case R.id.action_edit_venda:
        editVenda();
        break;
      case R.id.action_print_venda:
        askPrintVenda();
        break;
      case R.id.action_print_boletos:
        askPrintBoletos();
        break;
      case R.id.action_send_venda:
        resendVenda();
        break;
    }
    return false;
  }

  private void editVenda() {
    // Date(0) and zeros mark the order as not transmitted. setupHeader treats a transmission time
    // <= 0 as "Sem dados de transmissão". Editing also returns the order to EmLancamento, and its
    // local stock, unless cancelled, since finishing it again takes the stock again.
    if (mVnd.estoque == Enums.EstoqueVenda.Local && mVnd.situacao != Enums.SituacaoVenda.Cancelada)
      estornaEstoque();
    mVnd.situacao = Enums.SituacaoVenda.EmLancamento;
    mVnd.dataTransmissao = new Date(0);
    mVnd.codigoRemoto = 0;
    mVnd.dataNotaFiscal = new Date(0);
    mVnd.notaFiscal = 0;
    mVnd.numero = 0;
    mVnd.serieNotaFiscal = 0;
    // The reset is saved before onEditVenda receives the same Venda object.
    mVnd.save();

    if (mListener != null)
      mListener.onEditVenda(mVnd);
  }

  /**
   * Marks the sale Concluida and clears the same transmission and invoice fields as editVenda,
   * without touching stock, then leaves the screen. Neither this method nor editVenda clears the
   * NFC-e number, series or date.
   */
  private void resendVenda() {
    mVnd.situacao = Enums.SituacaoVenda.Concluida;
    mVnd.dataTransmissao = new Date(0);
    mVnd.codigoRemoto = 0;
    mVnd.dataNotaFiscal = new Date(0);
    mVnd.notaFiscal = 0;
    mVnd.numero = 0;
    mVnd.serieNotaFiscal = 0;
    mVnd.save();

    if (mListener != null)
      mListener.onExitView();
  }

  private void askCancelaVenda() {
    // A positive codigoRemoto means the sale was already sent, so cancelling is refused with a
    // Snackbar. askDeleteVenda has no such check.
    if (mVnd.codigoRemoto > 0) {
      Snackbar.make(mContent, "A venda já foi transmitida para a matriz. Não é possível continuar com o cancelamento",
          Snackbar.LENGTH_LONG).show();
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Confirma o cancelamento ?");
    builder.setMessage("Tem certeza de que deseja cancelar esta venda ?\n\nEsta ação não poderá ser desfeita. Deseja continuar ?");
    builder.setIcon(R.drawable.ic_clear_black_24dp);
    // A null listener on the negative button just dismisses the dialog.
    builder.setNegativeButton("Manter a venda", null);
    builder.setPositiveButton("Sim, cancelar a venda", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The cancel status is saved before stock is restored, and stock goes back only for a sale
        // not cancelled before. The cache is then invalidated so item lists are reloaded from the
        // database.
        boolean estorna = mVnd.estoque == Enums.EstoqueVenda.Local && mVnd.situacao != Enums.SituacaoVenda.Cancelada;
        mVnd.situacao = Enums.SituacaoVenda.Cancelada;
        mVnd.save();
        if (estorna)
          estornaEstoque();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        MacrosCache.getInstance().invalidateItensVenda();
        if (mListener != null)
          mListener.onExitView();
      }
    });
    builder.show();
  }

  private void askDeleteVenda() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Confirma a exclusão ?");
    builder.setMessage("Tem certeza de que deseja excluir esta venda ?\n\nEsta ação não poderá ser desfeita. Deseja continuar ?");
    builder.setIcon(R.drawable.ic_delete_black_24dp);
    builder.setNegativeButton("Manter a venda", null);
    builder.setPositiveButton("Sim, excluir a venda", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        //se o pedido foi feito no estoque do vendedor, este precisa ser recolocado (salvo se já cancelado)
        if (mVnd.estoque == Enums.EstoqueVenda.Local && mVnd.situacao != Enums.SituacaoVenda.Cancelada)
          estornaEstoque();
        // limpa itens
        for (ItemVenda itv : getItensVenda()) {
          // estornaEstoque above runs first because it reads these same items. The loop walks
          // getItensVenda's copy, so deleting rows does not change the list being iterated.
          itv.delete();
        }

        // The sale row is deleted only after its items. The adapter is then emptied and the cached
        // item lists invalidated, so no screen keeps showing the deleted items.
        mVnd.delete();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        MacrosCache.getInstance().invalidateItensVenda();
        if (mListener != null)
          mListener.onExitView();
      }
    });
    builder.show();
  }

  private void askPrintVenda() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Imprimir o pedido ?");
    builder.setMessage("Tem certeza de que deseja imprimir esta venda ?");
    builder.setIcon(R.drawable.ic_print_black_24dp);
    builder.setNegativeButton("Não imprimir", null);
    // Only asks for confirmation. pdfVenda then builds and opens the file inside the click
    // handler, on the main thread.
    builder.setPositiveButton("Sim, imprimir o pedido", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        /*
          . cabeçalho
          . dados da empresa
          . dados do cliente
          . data da venda/hora
          . dados do vendedor
          . itens com descrição
          . resumo da venda com valor
          . forma de pagamento
          . status e nota fiscal
          . observações
         */
        pdfVenda();
      }
    });
    builder.show();
  }

  private void askPrintBoletos() {
    // Counts boleto rows whose id_venda column matches this sale. With none, a toast is shown and
    // no dialog opens.
    long qb = Boleto.count(Boleto.class, "id_venda = ?",
        new String[]{mVnd.getId().toString()});
    if (qb <= 0) {
      Toast.makeText(getContext(), "Não há boletos associados a este pedido", Toast.LENGTH_LONG).show();
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("Imprimir os boletos ?");
    builder.setMessage("Tem certeza de que deseja imprimir os boletos deste pedido ?");
    builder.setIcon(R.drawable.ic_print_black_24dp);
    builder.setNegativeButton("Não imprimir", null);
    builder.setPositiveButton("Sim, imprimir os boletos", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        pdfBoletos();
      }
    });
    builder.show();
  }

  /**
   * Adds each item's quantity back to its product's qtde_local and skips products no longer found.
   * Example: qtde_local 5 with an item of qtde 3 becomes 8. Each item loads and saves its product,
   * so two items of one product both add up. The product cache is invalidated afterwards so lists
   * read the new stock.
   */
  private void estornaEstoque() {
    List<ItemVenda> itens = getItensVenda();
    if (itens == null)
      return;

    for (ItemVenda itv : itens) {
      Produto  prd = Produto.findById(Produto.class, itv.idProduto);
      if (prd != null) {
        prd.qtde_local += itv.qtde;
        prd.save();
      }
    }
    MacrosCache.getInstance().invalidateProdutos();
  }

  /**
   * *************************************************************************************************
   *
   *  A R E A   D E   I M P R E S S Ã O
   *
   * *************************************************************************************************
   */
  private void pdfVenda() {
    // Builds vnd<id>.pdf under the app's files/PDF directory, replacing any earlier file for the
    // same sale, and then opens it.
    Document doc = new Document();
    String complete_path = "";
    try {
      File dir = new File(getContext().getFilesDir(), "PDF");
      File file = new File(dir, "vnd" + mVnd.getId() + ".pdf");
      complete_path = file.getAbsolutePath();

      // Each failure before writing shows a toast and returns. finally still closes the Document,
      // but viewPdf is not reached.
      if (!dir.exists() && !dir.mkdirs()) {
        Toast.makeText(getContext(), "Não foi possível criar o caminho para salvar o PDF", Toast.LENGTH_SHORT).show();
        return;
      }
      if (file.exists() && !file.delete()) {
        Toast.makeText(getContext(), "Nao foi possivel remover PDF anterior", Toast.LENGTH_SHORT).show();
        return;
      }

      if (file.createNewFile()) {
        // The writer must be attached before open. setMargins takes left, right, top and bottom,
        // so here the left margin is 5 mm, the right 3 mm, and top and bottom 0.
        PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.setMargins(Utilities.millimetersToPoints(5.0f), Utilities.millimetersToPoints(3),
            0, 0);
        doc.open();
        writePdfVenda(doc);
      } else {
        Toast.makeText(getContext(), "Erro ao criar PDF", Toast.LENGTH_SHORT).show();
        return;
      }
    } catch (DocumentException de) {
      Log.e("PDFCreator", "DocumentException:" + de);
    } catch (IOException e) {
      Log.e("PDFCreator", "ioException:" + e);
    } finally {
      // The PDF is only complete after close, which is why viewPdf is called after the finally
      // block rather than inside the try.
      doc.close();
    }
    viewPdf(complete_path);
  }

  /**
   * Writes the receipt as Courier paragraphs. Courier is monospaced, so space-padded fields line
   * up in columns, and lines are sized to 54 columns, the width used with formatCampo throughout.
   * Any exception stops writing at that point and is only printed, leaving a partial document that
   * the caller still closes and opens.
   */
  private void writePdfVenda(Document doc) {
    try {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
      Font fonteTexto = new Font(Font.FontFamily.COURIER, 17f);
      // logo
      File tmpf = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
          "logo.png");
      if (tmpf.exists()) {
        Image img = Image.getInstance(tmpf.getAbsolutePath());
        img.scaleAbsoluteHeight(Utilities.millimetersToPoints(25f));
        img.setAlignment(Image.MIDDLE);
        doc.add(img);
      }

      Paragraph pTraco = new Paragraph("------------------------------------------------------", fonteTexto);

      // The shop name and the seller's id and name come from default SharedPreferences, with
      // fallbacks when unset.
      String s = pref.getString("owner_name", "MACROS MOBILE");
      Paragraph tit = new Paragraph(s, new Font(Font.FontFamily.HELVETICA, 24, Font.BOLD));
      tit.setAlignment(Element.ALIGN_CENTER);
      doc.add(tit);

      // Example: id 7 with numero 105 gives "PEDIDO No. 0007 - 0105", followed by the date and
      // hour in a 32-column field.
      s = "PEDIDO No. " + String.format(Locale.FRANCE,"%04d", mVnd.getId()) +
          " - " + String.format(Locale.FRANCE,"%04d", mVnd.numero) +
          Utils.formatCampo(Utils.formatDateHour(mVnd.data), 32, true);
      Paragraph tPedido = new Paragraph(s, fonteTexto);
      doc.add(tPedido);
      doc.add(pTraco);

      // If either the client or the city is not found, the first field access on it throws, and
      // the catch at the end stops the document here.
      Cliente cli = Cliente.findById(Cliente.class, mVnd.idCliente);
      Cidade  cid = Cidade.findById(Cidade.class, mVnd.codigoCidade);
      s = "CLIENTE:  [" + mVnd.codigoCliente + "] " + mVnd.nomeCliente.toUpperCase();
      Paragraph tCliente1 = new Paragraph(s, fonteTexto);
      s = "          " + Utils.formatCNPJ(cli.cnpj);
      Paragraph tCliente2 = new Paragraph(s, fonteTexto);
      s = "          " + mVnd.razaoCliente.toUpperCase();
      Paragraph tCliente3 = new Paragraph(s, fonteTexto);
      s = "          " + cid.nome.toUpperCase() + " - " + cid.uf;
      Paragraph tCliente4 = new Paragraph(s, fonteTexto);
      s = "VENDEDOR: [" + pref.getInt("id_vendedor", 0) + "] " +
          pref.getString("nome_vendedor", "< Nao informado >");
      String s1  = s;
      s = "ESTOQUE: " + ((mVnd.estoque == Enums.EstoqueVenda.Local) ? "LOCAL" : "MATRIZ");
      String s2 = s;
      // s1 stays at the left and s2 fills the remaining 54 - s1.length() columns, which puts it at
      // the right edge. Example: a 20-character seller line leaves a 34-column field for the stock
      // label.
      Paragraph tCliente5 = new Paragraph(
          s1 + Utils.formatCampo(s2, 54 - s1.length(), true), fonteTexto);
      doc.add(tCliente1);
      doc.add(tCliente2);
      doc.add(tCliente3);
      doc.add(tCliente4);
      doc.add(tCliente5);
      doc.add(pTraco);

      Paragraph ptitulos = new Paragraph("ITEM  CODIGO  UND QUANTIDADE  V. UNITARIO     V. TOTAL", fonteTexto);
      doc.add(ptitulos);
      doc.add(pTraco);

      ArrayList<ItemVenda> itens = getItensVenda();
      int contaItem = 0;
      // Each item takes two lines: the description padded to 54 columns, then a row of numbers
      // whose widths 3+3+8+3+1+10+1+12+1+12 add up to 54. The product code is zero-padded to six
      // digits, and the quantity is rounded to no decimals, so 2.0 prints as "2".
      for (ItemVenda itv : itens) {
        s = Utils.formatCampo(itv.descricaoProduto, 54, false);
        doc.add(new Paragraph(s, fonteTexto));

        s = String.format(Locale.getDefault(),"%03d", (++contaItem)) + "   ";
        s += Utils.formatCampo(String.format(Locale.FRANCE,"%06d", itv.codigoProduto), 8,false);
        s += Utils.formatCampo(itv.unidade, 3, true);
        s += " ";
        s += Utils.formatCampo(String.format(Locale.FRANCE,"%.0f", itv.qtde), 10,true);
        s += " ";
        s += Utils.formatCampo(Utils.formatDecimal(itv.valor), 12,true);
        s += " ";
        s += Utils.formatCampo(Utils.formatDecimal(itv.pv_ValorTotal()), 12,true);

        doc.add(new Paragraph(s, fonteTexto));
      }

      doc.add(pTraco);
      // The count prefix is 19 characters, so the 35-column value field ends at column 54.
      // Example: 3 items gives "003 ITENS NO PEDIDO" with the total at the right edge.
      s = String.format(Locale.FRANCE,"%03d", itens.size()) + " ITENS NO PEDIDO";
      String s0 = Utils.formatCampo(Utils.formatDecimal(mVnd.valor), 35,true);
      Paragraph pvtotal = new Paragraph(s + s0, fonteTexto);
      doc.add(pvtotal);
      Paragraph pbranco = new Paragraph(" ", fonteTexto);
      doc.add(pbranco);
      s = "C. PAGTO: " + mVnd.descricaoPrePagamento.toUpperCase();
      Paragraph pagto = new Paragraph(s, fonteTexto);
      doc.add(pagto);
      s = "STATUS:   " + mVnd.pv_Status().toUpperCase();
      s1 = s;
      s = "NF: ";
      // The invoice number gets five digits and the series one, so 123 and 1 give "NF: 00123 / 1".
      // Without an invoice, spaces keep the line's shape.
      if (mVnd.notaFiscal > 0)
        s += String.format(Locale.FRANCE,"%05d / %01d", mVnd.notaFiscal, mVnd.serieNotaFiscal);
      else
        s += "         ";
      s2 = s;
      Paragraph stnf = new Paragraph(
          s1 + Utils.formatCampo(s2, 54 - s1.length(), true), fonteTexto);
      doc.add(stnf);
      // The observations block appears only when the text is non-empty.
      if (mVnd.observacoes != null && mVnd.observacoes.length() > 0) {
        doc.add(new Paragraph("OSERVACOES:", fonteTexto));
        doc.add(new Paragraph(mVnd.observacoes, fonteTexto));
      }
      doc.add(pbranco);
      doc.add(pTraco);
      doc.add(new Paragraph("|                                                    |", fonteTexto));
      doc.add(new Paragraph("|             AGRADECEMOS A PREFERENCIA              |", fonteTexto));
      doc.add(new Paragraph("|                                                    |", fonteTexto));
      doc.add(pTraco);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void pdfBoletos() {
    // Same file steps as pdfVenda, on bol_vnd<id>.pdf. The writer is kept because boleto pages are
    // drawn on its direct content.
    Document doc = new Document();
    String complete_path = "";
    try {
      File dir = new File(getContext().getFilesDir(), "PDF");
      File file = new File(dir, "bol_vnd" + mVnd.getId() + ".pdf");
      complete_path = file.getAbsolutePath();

      if (!dir.exists() && !dir.mkdirs()) {
        Toast.makeText(getContext(), "Não foi possível criar o caminho para salvar o PDF", Toast.LENGTH_SHORT).show();
        return;
      }
      if (file.exists() && !file.delete()) {
        Toast.makeText(getContext(), "Nao foi possivel remover PDF anterior", Toast.LENGTH_SHORT).show();
        return;
      }

      if (file.createNewFile()) {
        // Landscape A4, 297 by 210 mm, must be set before open so that the first page already has
        // that size.
        doc.setPageSize(PageSize.A4.rotate());
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.setMargins(Utilities.millimetersToPoints(5.0f), Utilities.millimetersToPoints(3),
            0, 0);
        doc.open();
        writePdfBoletos(doc, writer);
      } else {
        Toast.makeText(getContext(), "Erro ao criar PDF", Toast.LENGTH_SHORT).show();
        return;
      }
    } catch (DocumentException de) {
      Log.e("PDFCreator", "DocumentException:" + de);
    } catch (IOException e) {
      Log.e("PDFCreator", "ioException:" + e);
    } finally {
      doc.close();
    }
    viewPdf(complete_path);
  }

  private void writePdfBoletos(Document document, PdfWriter writer) {
    try {
      // grava as paginas do boleto
      List<Boleto> l = Select.from(Boleto.class)
          .where(Condition.prop("id_venda").eq(mVnd.getId())).orderBy("id").list();

      for (Boleto bol : l) {
        writePageBoleto(document, writer, bol);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts a new page, then draws the stub on the left, from x 5 to 80 mm, and the payment slip on
   * the right, from x 85 to 290 mm. Exceptions are caught per boleto, so a failing one leaves its
   * page partly drawn while the rest still print.
   */
  private void writePageBoleto(Document document, PdfWriter writer, Boleto bol) {
    try {
      document.newPage();

      // Direct content is drawn at absolute positions outside the Document's paragraph flow. Every
      // helper takes millimetres measured from the page's bottom-left corner.
      PdfContentByte cb = writer.getDirectContent();

      cb.setLineWidth(1f);

      drawCanhotoTopoA4(cb, bol);
      drawFichaCompensacaoTopoA4(document, cb, bol);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Nine rules 7 mm apart, from y 200 down to 144, split the stub into rows. Each row has a 7 pt
   * bold label just above its 8 pt value.
   */
  private void drawCanhotoTopoA4(PdfContentByte cb, Boleto bol) throws IOException, DocumentException {
    drawLine(cb,5,200,80, 200);
    drawLine(cb,5,193,80, 193);
    drawLine(cb,5,186,80, 186);
    drawLine(cb,5,179,80, 179);
    drawLine(cb,5,172,80, 172);
    drawLine(cb,5,165,80, 165);
    drawLine(cb,5,158,80, 158);
    drawLine(cb,5,151,80, 151);
    drawLine(cb,5,144,80, 144);

    drawText(cb, nomeBanco(bol.codigoBanco), 5, 201, 13, true);
    drawText(cb, bol.razaoEmpresa, 5, 197, 7);
    drawText(cb, Utils.formatCNPJ(bol.cnpjEmpresa), 5, 194, 8);
    drawText(cb, bol.nomeCliente, 5, 190, 8);
    drawText(cb, bol.razaoCliente, 5, 187, 8);
    drawText(cb, "Agência / Cod. cedente", 5, 184, 7, true);
    drawText(cb, bol.agencia + " / " + bol.cedente, 15, 180, 8);
    drawText(cb, "Data de emissão", 5, 177, 7, true);
    drawText(cb, Utils.formatDate(bol.emissao), 15, 173, 8);
    drawText(cb, "Data de vencimento", 5, 170, 7, true);
    drawText(cb, Utils.formatDate(bol.vencimento), 15, 166, 8);
    drawText(cb, "Valor do título", 5, 163, 7, true);
    drawText(cb, Utils.formatDecimal(bol.valor), 15, 159, 8);
    drawText(cb, "Pedido", 5, 156, 7, true);
    drawText(cb,
        String.format(Locale.FRANCE,"%04d", mVnd.getId()) + " - "
            + String.format(Locale.FRANCE, "%04d", mVnd.numero),
        15, 152, 8);
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    String vd = "[" + pref.getInt("id_vendedor",0) + "] " +
        pref.getString("nome_vendedor","< Nao informado >");
    drawText(cb, "Vendedor", 5, 149, 7, true);
    drawText(cb, vd, 7, 145, 8);
    // The formatted line has 54 characters. The first 24 are fields 1 and 2 with their separating
    // space, index 24 is a space, and the remainder (field 3, the single digit and the 14-digit
    // group) goes on a second row.
    String linha = formataLinhaDigitavel(linhaDigitavel(bol.codigoBarras));
    drawText(cb, linha.substring(0, 24), 12, 140, 12);
    drawText(cb, linha.substring(25), 6, 136, 12);
  }

  /**
   * Draws the slip frame from y 144 to 200, with a right column from x 250 to 290 for due date and
   * amounts, 7 pt bold labels and 8 pt values. The payer block and the barcode follow below.
   */
  private void drawFichaCompensacaoTopoA4(Document document, PdfContentByte cb, Boleto bol) throws IOException, DocumentException {
    // The 54-character line is longer than 15, so drawTextRight moves it to x 152 mm and draws it
    // at 12 pt.
    drawTextRight(cb, formataLinhaDigitavel(linhaDigitavel(bol.codigoBarras)), 162, 201, 13);

    drawRectangle(cb, 85, 144, 290, 200);
    drawRectangle(cb, 250, 137, 290, 144);
    drawLine(cb,85,193,290, 193);
    drawLine(cb,85,186,290, 186);
    drawLine(cb,85,179,290, 179);
    drawLine(cb,85,172,290, 172);
    drawLine(cb,250,200,250, 144);
    drawLine(cb,250,165,290, 165);
    drawLine(cb,250,158,290, 158);
    drawLine(cb,250,151,290, 151);
    drawLine(cb,250,144,290, 144);

    drawLine(cb,135,172,135, 186);
    drawLine(cb,200,172,200, 186);
    drawLine(cb,170,179,170, 186);
    drawLine(cb,185,179,185, 186);
    drawLine(cb,150,172,150, 179);
    drawLine(cb,165,172,165, 179);
    // The two short verticals at x 140 and 150 above the frame box in the bank code drawn at x
    // 141.
    drawLine(cb,140,200,140, 205);
    drawLine(cb,150,200,150, 205);

    drawText(cb, nomeBanco(bol.codigoBanco), 85, 201, 13, true);
    // The bank code is zero-padded to three digits, e.g. 1 prints as "001".
    drawText(cb, String.format(Locale.FRANCE, "%03d", bol.codigoBanco), 141, 201, 13, true);

    drawLine(cb, 85, 160, 250, 160);
    drawText(cb, "Local de pagamento", 86, 198, 7, true);
    drawText(cb, "Pagável em qualquer banco ou lotérica até o vencimento", 88, 194, 8);
    drawText(cb, "Vencimento", 252, 198, 7, true);
    drawTextRight(cb, Utils.formatDate(bol.vencimento), 255, 194, 8);

    drawText(cb, "Cedente", 86, 191, 7, true);
    drawText(cb, bol.razaoEmpresa + " - " + Utils.formatCNPJ(bol.cnpjEmpresa), 88, 187, 8);
    drawText(cb, "Data do documento", 86, 184, 7, true);
    drawText(cb, Utils.formatDate(bol.emissao), 88, 180, 8);
    drawText(cb, "N. documento", 136, 184, 7, true);
    drawText(cb, "E. doc", 171, 184, 7, true);
    drawText(cb, "Aceite", 186, 184, 7, true);
    drawText(cb, "N", 190, 180, 8);
    drawText(cb, "Data processamento", 201, 184, 7, true);
    drawText(cb, Utils.formatDate(bol.emissao), 203, 180, 8);

    drawText(cb, "Uso do banco", 86, 177, 7, true);
    drawText(cb, "Cart.", 136, 177, 7, true);
    drawText(cb, "Espéc.", 151, 177, 7, true);
    drawText(cb, "REAL", 152, 173, 8);
    drawText(cb, "Quantidade", 166, 177, 7, true);
    drawText(cb, "Valor", 201, 177, 7, true);
    drawText(cb, "Instruções (Texto de responsabilidade do cedente)", 86, 170, 7, true);
    // Each instruction line is printed only when its rate is positive.
    if (bol.multa > 0)
      drawText(cb, "Após o vencimento, cobrar multa de "+bol.multa+" %", 88, 165, 8);
    if (bol.juros > 0)
      drawText(cb, "Após o vencimento, cobrar juros de mora de "+bol.juros+" % ao mês", 88, 162, 8);

    drawText(cb, "Ag. / Cedente.", 252, 191, 7, true);
    drawTextRight(cb, bol.agencia + "/" + bol.cedente, 255, 187, 8);
    drawText(cb, "Nosso número", 252, 184, 7, true);
    drawTextRight(cb, bol.nossoNumero, 255, 180, 8);
    drawText(cb, "(=) Val. doc.", 252, 177, 7, true);
    drawTextRight(cb, Utils.formatDecimal(bol.valor), 255, 173, 8);
    drawText(cb, "(-) Descontos", 252, 170, 7, true);
    drawText(cb, "(-) Out. deduc.", 252, 163, 7, true);
    drawText(cb, "(+) Jur. / Multa", 252, 156, 7, true);
    drawText(cb, "(+) Out. acresc.", 252, 149, 7, true);
    drawText(cb, "(=) Val. cobr.", 252, 142, 7, true);

    drawText(cb, "Pagador", 86, 158, 7, true);
    drawText(cb, bol.nomeCliente, 88, 154, 8);
    drawText(cb, bol.razaoCliente, 88, 151, 8);
    drawText(cb, bol.enderecoCliente, 88, 148, 8);
    Cidade cid = Cidade.findById(Cidade.class, bol.idCidade);
    if (cid != null) {
      drawText(cb, cid.nome.toUpperCase() + " - " + cid.uf, 88, 145, 8);
    }
    Cliente cli = Cliente.findById(Cliente.class, bol.idCliente);
    if (cli != null) {
      // A 14-character document number is labelled CNPJ and any other length CPF; both are
      // formatted through Utils.formatCNPJ.
      if (cli.cnpj.length() == 14)
        drawText(cb, "CNPJ: " + Utils.formatCNPJ(cli.cnpj), 215, 154, 8);
      else
        drawText(cb, "CPF: " + Utils.formatCNPJ(cli.cnpj), 215, 154, 8);
      drawText(cb, "CEP: " + Utils.formatCEP(cli.cep), 215, 145, 8);
    }

    // The barcode is an Image, so it is added to the document with an absolute position at 85 mm,
    // 133 mm, below the frame.
    Image img = createBarcode(cb, bol.codigoBarras);
    img.setAbsolutePosition(Utilities.millimetersToPoints(85), Utilities.millimetersToPoints(133));
    document.add(img);
  }

  /**
   * Builds an Interleaved 2 of 5 barcode 9 mm tall, with a 1.2-point narrow bar and no digits
   * printed under it, since the font is null. The image is created against cb, but the caller
   * chooses its position.
   */
  public Image createBarcode(PdfContentByte cb, String codigo) throws BadElementException {
    BarcodeInter25 barcode = new BarcodeInter25();
    barcode.setCode(codigo);
    barcode.setBarHeight(Utilities.millimetersToPoints(9.0f));
    barcode.setX(1.2f);
    barcode.setFont(null);

    return barcode.createImageWithBarcode(cb, null, null);
  }

  /**
   * Defaults to 12 pt, regular weight.
   */
  private void drawText(PdfContentByte cb, String texto, int x, int y) throws IOException, DocumentException {
    drawText(cb, texto, x, y, 12);
  }

  private void drawText(PdfContentByte cb, String texto, int x, int y, int size) throws IOException, DocumentException {
    drawText(cb, texto, x, y, size, false);
  }

  private void drawText(PdfContentByte cb, String texto, int x, int y, int size, boolean negrito) throws
      IOException, DocumentException {
    // Cp1252 lets accented Portuguese text such as "Agência" render with the standard,
    // non-embedded Helvetica fonts. A new BaseFont is requested on every call.
    String fontName = (negrito) ? BaseFont.HELVETICA_BOLD : BaseFont.HELVETICA;
    final String encoding = "Cp1252";
    final boolean em_fontes = false;

    BaseFont bfContent = BaseFont.createFont(fontName, encoding, em_fontes);

    // saveState and restoreState keep each call's font settings from leaking into later drawing.
    // moveText places the start of the baseline at (x, y) millimetres.
    cb.saveState();
    cb.beginText();
    cb.moveText(Utilities.millimetersToPoints(x), Utilities.millimetersToPoints(y));
    cb.setFontAndSize(bfContent, size);
    cb.showText(texto);
    cb.endText();
    cb.restoreState();
  }

  /**
   * Desenha o texto em fonte monoespaçada, alinhado à direita numa coluna de largura fixa.
   */
  private void drawTextRight(PdfContentByte cb, String texto, int x, int y, int size) throws
      IOException, DocumentException {
    // A null text is drawn as blank padding.
    if (texto == null) texto = "";
    // textos mais longos usam coluna maior, deslocada para a esquerda e com fonte menor
    int columnWidth = 20;
    int tam = texto.length();
    // Example: a 10-character date keeps x and is padded to 20 columns. A 15-character text moves
    // 5 mm left, is 1 pt smaller and is still padded to 20. The 54-character line moves 10 mm
    // left, loses 1 pt, and is left unpadded because it exceeds 25.
    if (tam > 13 && tam < 16) {
      x -= 5;
      size--;
    } else
    if (tam > 15) {
      columnWidth = 25;
      x -= 10;
      size--;
    }
    if (tam < columnWidth)
      texto = Utils.formatCampo(texto, columnWidth,true);

    // Each Courier character is 0.6 of the font size wide, so 20 columns at 8 pt take 96 points,
    // about 34 mm, and padded texts share one right edge.
    String fontName = BaseFont.COURIER;
    final String encoding = "Cp1252";
    final boolean em_fontes = false;

    BaseFont bfContent = BaseFont.createFont(fontName, encoding, em_fontes);

    cb.saveState();
    cb.beginText();
    cb.moveText(Utilities.millimetersToPoints(x), Utilities.millimetersToPoints(y));
    cb.setFontAndSize(bfContent, size);
    cb.showText(texto);
    cb.endText();
    cb.restoreState();
  }

  /**
   * Each segment is stroked on its own, with the 1-point line width set in writePageBoleto.
   */
  private void drawLine(PdfContentByte cb, int x1, int y1, int x2, int y2) {
    cb.moveTo(Utilities.millimetersToPoints(x1), Utilities.millimetersToPoints(y1));
    cb.lineTo(Utilities.millimetersToPoints(x2), Utilities.millimetersToPoints(y2));
    cb.stroke();
  }

  /**
   * The corners are two opposite points in millimetres. All four borders are drawn 1 point wide.
   */
  private void drawRectangle(PdfContentByte cb, int x1, int y1, int x2, int y2) {
    Rectangle rect = new Rectangle(
        Utilities.millimetersToPoints(x1),  Utilities.millimetersToPoints(y1),
        Utilities.millimetersToPoints(x2),  Utilities.millimetersToPoints(y2)
    );
    rect.setBorder(Rectangle.BOTTOM | Rectangle.TOP | Rectangle.LEFT | Rectangle.RIGHT);
    rect.setBorderWidth(1);
    cb.rectangle(rect);
  }

  private String linhaDigitavel(String pcode) {
    // monta a linha digitável a partir do código de barras de 44 dígitos,
    // acrescentando o dígito módulo 10 a cada um dos três primeiros campos
    if (pcode.isEmpty())
      return "";
    // Any length other than 44 is returned unchanged, and formataLinhaDigitavel then throws
    // StringIndexOutOfBoundsException on text under 47 characters; in the boleto pages that
    // exception ends the page through writePageBoleto's catch.
    if (pcode.length() != 44)
      return pcode;

    String linha = "";

    // Built in order: characters 0-3 and 19-23 plus a check digit (10), 24-33 plus a check digit
    // (11), 34-43 plus a check digit (11), character 4 (1), then 5-8 and 9-18 (14), giving 47
    // characters in all.
    linha += pcode.substring(0,4);
    linha += pcode.substring(19,24);

    // The first check digit covers the nine digits collected so far.
    String dv = Utils.calcularModulo10(linha);
    linha += dv;

    linha += pcode.substring(24,34);
    dv = Utils.calcularModulo10(pcode.substring(24,34));
    linha += dv;

    linha += pcode.substring(34,44);
    dv = Utils.calcularModulo10(pcode.substring(34,44));
    linha += dv;

    linha += pcode.substring(4,5);
    linha += pcode.substring(5,9);
    linha += pcode.substring(9,19);

    return linha;
  }

  /**
   * Splits the 47 characters into groups of 10, 11, 11, 1 and 14, ignoring any characters past 47,
   * puts a dot after the fifth digit of the first three groups and joins all five with spaces. The
   * result has 54 characters, shaped like "xxxxx.xxxxx xxxxx.xxxxxx xxxxx.xxxxxx x
   * xxxxxxxxxxxxxx".
   */
  private static String formataLinhaDigitavel(String pacote) {
    String[] dados = new String[5];

    dados[0] = pacote.substring(0,10);
    dados[1] = pacote.substring(10,21);
    dados[2] = pacote.substring(21,32);
    dados[3] = pacote.substring(32,33);
    dados[4] = pacote.substring(33,47);

    // insere o ponto após o quinto dígito dos três primeiros campos
    for (int n = 0; n < 3; n++) {
      dados[n] = dados[n].substring(0,5) + "." + dados[n].substring(5);
    }
    String res = "";
    for (int n = 0; n < 4; n++) {
      res += dados[n] + " ";
    }
    return res + dados[4];
  }

  private void viewPdf(String name) {
    // The authority must match a FileProvider declared in the manifest whose paths include
    // files/PDF; otherwise getUriForFile throws IllegalArgumentException.
    final String AUTHORITY = "com.raldeno.provider";

    // create a PDF viewer intent
    File file = new File(name);
    if (!file.exists()) {
      Toast.makeText(getActivity(), "Falha ao gerar PDF", Toast.LENGTH_SHORT).show();
      return;
    }

    Uri contentUri = FileProvider.getUriForFile(getContext(), AUTHORITY, file);

    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
    pdfIntent.setDataAndType(contentUri, "application/pdf");
    // The viewer receives temporary read access to the content URI instead of a file path.
    // NEW_TASK starts it as a separate task.
    pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

    // Do some nice error checking on the activity call
    try {
      startActivity(pdfIntent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(getActivity(), "Problema ao abrir PDF do pedido", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Returns the sale's items from MacrosCache and fills the cache from the database on a miss,
   * ordered by id. The result is a new ArrayList, so callers may change it without altering the
   * cached list, though the ItemVenda objects themselves are shared.
   */
  private ArrayList<ItemVenda> getItensVenda() {
    List<ItemVenda> l = MacrosCache.getInstance().getItensVenda(mVnd.getId());
    if (l == null) {
      l = Select.from(ItemVenda.class).where(Condition.prop("id_venda").eq(mVnd.getId())).orderBy("id").list();
      MacrosCache.getInstance().setItensVenda(l, mVnd.getId());
    }
    return new ArrayList<>(l);
  }

  @Override
  public void itemVendaLongClick(ItemVenda itv) {

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Throws ClassCastException if the host does not implement OnViewVendaFIL.
    mListener = (OnViewVendaFIL) context;
    if (mAdapter != null)
      mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
    if (mAdapter != null)
      mAdapter.notifyDataSetChanged();

  }

  @Override
  public void onResume() {
    super.onResume();
    // onStart has already run by the time this reload happens, so the reloaded sale reaches the
    // title and the restarted loader but not the header.
    if (mVnd == null) {
      mVnd = Venda.findById(Venda.class, idVenda);
    }
    if (mAdapter != null)
      mAdapter.notifyDataSetChanged();

    // The host must also implement MacrosFragment, or this cast throws.
    MacrosFragment act = (MacrosFragment) getActivity();
    act.setActiveFragment(R.layout.fragment_view_venda);
    act.setTitulo("Macros > Venda [" + ((mVnd != null) ? mVnd.nomeCliente : "DESCONHECIDO") + "]");
    act.showFAB(false);
    // restartLoader discards the current loader and creates a new one through onCreateLoader, so
    // the items are read again with the current mVnd on every resume.
    getLoaderManager().restartLoader(R.id.list, null, this);
  }
  /**
   * Control whether the list is being displayed. You can make it not
   * displayed if you are waiting for the initial data to show in it. During
   * this time an indeterminate progress indicator will be shown instead.
   *
   * @param shown   If true, the list view is shown; if false, the progress indicator.
   * @param animate If true, an animation will be used to transition to the new state.
   */
  public void setListShown(boolean shown, boolean animate) {
    // Repeated calls with the same state return at once and do not replay the fade animations.
    if (mListShown == shown) {
      return;
    }
    mListShown = shown;
    if (shown) {
      if (animate) {
        mProgressContainer.startAnimation(
            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        mListContainer.startAnimation(
            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
      }
      mProgressContainer.setVisibility(View.GONE);
      mListContainer.setVisibility(View.VISIBLE);
    } else {
      if (animate) {
        mProgressContainer.startAnimation(
            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        mListContainer.startAnimation(
            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
      }
      mProgressContainer.setVisibility(View.VISIBLE);
      // INVISIBLE keeps the list's layout space while the progress shows, whereas the progress
      // container becomes GONE once the list appears.
      mListContainer.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Control whether the list is being displayed, with animation.
   *
   * @param shown If true, the list view is shown; if false, the progress
   *              indicator.
   */
  public void setListShown(boolean shown) {
    setListShown(shown, true);
  }

  /**
   * Like {@link #setListShown(boolean)}, but no animation is used when
   * transitioning from the previous state.
   */
  public void setListShownNoAnimation(boolean shown) {
    setListShown(shown, false);
  }

  /**
   * ************************************************************************************************
   * <p>
   * LOADERS MANAGERS
   * <p>
   * *************************************************************************************************
   */

  /**
   * Called when a new Loader needs to be created.  This
   * fragment only has one Loader, so we don't care about the ID.
   */
  @Override
  public Loader<List<ItemVenda>> onCreateLoader(int id_loader, Bundle args) {
    // The loader keeps the mVnd it receives here. A later change to mVnd only reaches a loader
    // created again through restartLoader.
    return new AsyncItemVendaLoader(getActivity(), mVnd);
  }

  /**
   * Called when a previously created loader has finished its load.
   */
  @Override
  public void onLoadFinished(Loader<List<ItemVenda>> loader, List<ItemVenda> data) {
    // Set the new data in the adapter.
    mAdapter.setData(data);
    mAdapter.notifyDataSetChanged();
    // The list should now be shown.
    mPgrbar.progressiveStop();
    // The bar is stopped and hidden. The list then appears with a fade only if the fragment is
    // resumed, and without animation otherwise.
    mPgrbar.setVisibility(View.GONE);
    if (isResumed()) {
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }

  /**
   * Called when a previously created loader is being reset, thus
   * making its data unavailable.  The application should at this point
   * remove any references it has to the Loader's data.
   */
  @Override
  public void onLoaderReset(Loader<List<ItemVenda>> loader) {
    // Clear the data in the adapter.
    mAdapter.setData(null);
    // Drops the adapter's data before the loader clears the list it delivered.
    mAdapter.notifyDataSetChanged();
  }

  // ******************************************************************************************
  //
  //  A S Y N C   I T E M     V E N D A    L O A D E R
  //
  // ******************************************************************************************
  private static class AsyncItemVendaLoader extends AsyncTaskLoader<List<ItemVenda>> {
    /**
     * Fixed for the life of the loader. With a null sale, loadInBackground returns an empty list.
     */
    private final Venda mVnd;
    /**
     * The last delivered result. deliverResult replaces it and onReset clears it.
     */
    private List<ItemVenda> mItens;
    /**
     * When applyNewConfig returns true in onStartLoading, a reload is forced.
     */
    private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();

    private AsyncItemVendaLoader(Context context, Venda vnd) {
      super(context);
      mVnd = vnd;
    }

    @Override
    public List<ItemVenda> loadInBackground() {
      if (mVnd == null)
        return new ArrayList<>();
      // A hit in MacrosCache avoids the database query.
      List<ItemVenda> l = MacrosCache.getInstance().getItensVenda(mVnd.getId());
      // Built locally: only deliverResult, on the main thread, keeps the result in mItens.
      List<ItemVenda> itens;
      if (l == null) {
        itens = Select.from(ItemVenda.class).where(Condition.prop("id_venda").eq(mVnd.getId())).orderBy("id").list();

        // The cache gets its own copy, and itens keeps the query result. onReleaseResources
        // clears whatever list it is given, so sharing one list would empty the cached items when
        // this result is replaced or the loader resets.
        List<ItemVenda> cached = new ArrayList<>();
        cached.addAll(itens);
        MacrosCache.getInstance().setItensVenda(cached,mVnd.getId());
      } else {
        // This is copied for the same reason. Releasing the result clears it, and that must not
        // clear the list held by MacrosCache.
        itens = new ArrayList<>();
        itens.addAll(l);
      }
      return itens;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<ItemVenda> listofdata) {
      // A result arriving after reset is cleared here, still stored in mItens below, and not
      // delivered, because a reset loader is not started.
      if (isReset()) {
        // An async query came in while the loader is stopped.  We
        // don't need the result.
        if (listofdata != null) {
          onReleaseResources(listofdata);
        }
      }
      List<ItemVenda> oldApps = mItens;
      mItens = listofdata;

      if (isStarted()) {
        // If the Loader is currently started, we can immediately
        // deliver its results.
        super.deliverResult(listofdata);
      }

      // At this point we can release the resources associated with
      // 'oldApps' if needed; now that the new result is delivered we
      // know that it is no longer in use.
      if (oldApps != null && oldApps != listofdata) {
        onReleaseResources(oldApps);
      }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
      if (mItens != null) {
        // If we currently have a result available, deliver it
        // immediately.
        deliverResult(mItens);
      }

      // Has something interesting in the configuration changed since we
      // last loaded?
      boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

      // Do we have the list of items?
      if (takeContentChanged() || mItens == null || configChange) {
        // If the data has changed since the last time it was loaded
        // or is not currently available, start a load.
        forceLoad();
      }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
      // Attempt to cancel the current load task if possible.
      cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<ItemVenda> listOfData) {
      super.onCanceled(listOfData);

      // At this point we can release the resources associated with the items
      // if needed.
      onReleaseResources(listOfData);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
      // Stops any running load first, then clears the last result so nothing refers to its items.
      super.onReset();

      // Ensure the loader is stopped
      onStopLoading();

      // At this point we can release the resources associated with the items
      // if needed.
      if (mItens != null) {
        onReleaseResources(mItens);
        mItens = null;
      }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    private void onReleaseResources(List<ItemVenda> listOfData) {
      if (listOfData != null) {
        // Empties the list in place, so any other reference to the same list object sees it empty
        // too. That is why loadInBackground never returns the cached list itself.
        listOfData.clear();
      }
    }
  }

  /**
   * Maps a bank code to the name printed on the stub and the slip. Codes not listed give an empty
   * string, so the name area stays blank.
   */
  private String nomeBanco(int banco) {
    switch (banco) {
      case 1  : return "BANCO DO BRASIL";
      case 33 : return "BANCO SANTANDER";
      case 77 : return "BANCO INTER";
      case 104: return "CAIXA";
      case 237: return "BANCO BRADESCO";
      case 341: return "BANCO ITAU";
      case 399: return "HSBC";
      case 756: return "SICOOB";
    }
    return "";
  }
}
