package com.raldeno.macros;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.raldeno.macros.interfaces.ItemVendaUICallbacks;
import com.raldeno.macros.model.ItemVenda;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Venda;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Gerencia os diálogos de inclusão, alteração e remoção de itens da venda (requisição de
 * quantidade e valor que serão aplicados ao item)
 * <p>
 * Construtor: passar a instância da venda em questão e a View para anexo de
 * pop-ups (como Snackbar).
 */
class ItemVendaUI {

    // instância para retornar eventos
    private final ItemVendaUICallbacks mListener;

    // instância da Activity
    private Activity mActivity;

    // view para suporte de Snackbar
    private final View mContent;
    /**
     * Read once in the constructor. A change to this preference applies only to instances created
     * afterwards.
     */
    private final boolean mAlterarValor;

    // venda em questão
    private final Venda mVnd;

    // último valor do item (para redução / majoração de valor via diálogo)
    private double mLastValor = 0;

    // limite máximo de desconto (carregado na primeira checagem)
    private double mLimiteDesconto = -1;

    // limite máximo de acréscimo (carregado na primeira checagem)
    private double mLimiteAcrescimo = -1;

    /**
     * Keeps the sale used for price tier and route percentage. container is only used to anchor
     * Snackbars; caller may be null.
     */
    ItemVendaUI(Venda venda, View container, Activity activity,
                ItemVendaUICallbacks caller) {

        // instancia venda em questão
        mVnd = venda;

        // salva a instância de quem está chamando
        mListener = caller;

        // View do pai
        mContent = container;

        // salva a instância da Activity
        mActivity = activity;

        // dá uma olhadinha nas definições do usuário...
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());

        // guarda se o usuário pode alterar ou não o valor do item manualmente (dlg)
        mAlterarValor = prefs.getBoolean("alterar_valor_item", true);
    }

    /**
     * Shows the quantity and price dialog. The item is saved and reported only when the user
     * confirms with valid values.
     */
    void addItem(Produto prd) {

        askQtdeValor(prd);

    }

    // escolhe o diálogo de acordo com a configuração de quantidade fracionária

    private void askQtdeValor(Produto prd) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
        // Read on every dialog, unlike mAlterarValor, so the quantity mode follows the current
        // setting.
        if (prefs.getBoolean("mov_qtde_fracionaria", false)) {
            askQtdeValor_Fracionado(prd);
        } else {
            askQtdeValor_Inteiro(prd);
        }
    }

    // faça o diálogo para compra INTEIRA de produtos

    private void askQtdeValor_Inteiro(final Produto prd) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.DialogTheme);

        View layout = null;

        LayoutInflater li = LayoutInflater.from(ctw);

        // The photo name is the product code padded to three digits. Code 7 gives prod007.png;
        // longer codes are not cut. No file means the layout without a photo.
        File imgFile = new File(mActivity.getApplicationContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                String.format(Locale.FRANCE, "prod%03d.png", prd.codigo));

        if (imgFile.exists()) {
            layout = li.inflate(R.layout.dialog_foto_qtde_valor, null);
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView imgProduto = (ImageView) layout.findViewById(R.id.imgProduto);
            imgProduto.setImageBitmap(myBitmap);
        } else {
            layout = li.inflate(R.layout.dialog_qtde_valor, null);
        }

        final NumberPicker np = (NumberPicker) layout.findViewById(R.id.pk_qtde);
        // Blocks the picker's inner text field from taking focus, so the quantity is changed by
        // scrolling within 1..500.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setMinValue(1);
        np.setMaxValue(500);

        // The price is shown with Locale.FRANCE, so 9.25 appears as "9,25". Every read therefore
        // replaces ',' with '.' before Double.parseDouble.
        final TextView txt_valor = (TextView) layout.findViewById(R.id.txt_dlg_qtde);

        // enche o campo de preço de acordo com o preço de oferta
        double dValor;
        // faixaPreco 0 uses the list price and 1 or 2 the matching offer. Any other value,
        // including negatives, uses oferta3.
        if (mVnd.faixaPreco == 0) {
            dValor = prd.venda;
        } else if (mVnd.faixaPreco == 1) {
            dValor = prd.oferta1;
        } else if (mVnd.faixaPreco == 2) {
            dValor = prd.oferta2;
        } else {
            dValor = prd.oferta3;
        }

        // verifica se há desconto a aplicar
        if (mVnd.percentualRota > 0) {
            // percentualRota > 0 is a discount and < 0 a surcharge. Example: 12,99 with 10 gives
            // 11.691, and 20,00 with -5 gives 21.00.
            dValor = dValor - (mVnd.percentualRota * dValor / 100.0);
        } else if (mVnd.percentualRota < 0) {
            dValor = dValor + ((-1) * mVnd.percentualRota * dValor / 100.0);

        }

        // arredonda o valor via (long)
        dValor = Math.round(dValor * 100);
        // Rounds to cents through Math.round's long: 11.691 * 100 = 1169.1, rounded to 1169,
        // divided by 100 gives 11.69.
        dValor = dValor / 100;

        // salva o último valor do item
        mLastValor = dValor;

        // coloca o valor a ser cobrado dentro do campo TEXT que informará o preço
        txt_valor.setText(String.format(Locale.FRANCE, "%.2f", dValor));

        // se o usuário não puder alterá-lo, desabilita o campo
        if (!mAlterarValor) {
            // A disabled field is still read on confirm, so the computed price is what gets saved.
            txt_valor.setEnabled(false);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setView(layout);

        alert.setTitle("Informe a quantidade e o valor");
        alert.setIcon(R.drawable.ic_shopping_cart_black_24dp);

        // cria o diálogo em si e a ação para o botão Adicionar
        alert.setNegativeButton("Cancelar", null);
        alert.setPositiveButton("Adicionar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // checa qualidade do valor imputado
                if (!isValidNumber(txt_valor.getText().toString().replace(",", "."), 1)) {
                    // Reopening rebuilds the dialog from the product, so the typed price and
                    // quantity are reset and mLastValor is recomputed.
                    askQtdeValor_Inteiro(prd); // mostra o dlg novamente
                    return; // retorna
                }

                // se valor válido, pega o valor imputado pelo usuário via EditText
                double dValor = Double.parseDouble(txt_valor.getText().toString().replace(",", "."));

                // verifica se pode adicionar o item de acordo com configurações do usuário
                if (!checaLimitesValorAdd(prd, dValor))
                    return;

                // cria o item da venda
                ItemVenda iv = new ItemVenda(
                        mVnd.getId(),
                        prd.getId(),
                        prd.codigo,
                        prd.descricao,
                        prd.unidade,
                        np.getValue(),
                        dValor,
                        dValor != mLastValor,
                        dValor - mLastValor
                );
                // The last two constructor arguments compare the entered price with mLastValor,
                // the suggested price computed when this dialog opened. Example: suggested 10,00
                // and entered 9,50 stores true and -0.50.
                iv.save();

                // Invalidated after saving so later reads of the sale's items include the new one.
                MacrosCache.getInstance().invalidateItensVenda(); // invalida o cache

                // retorna para quem chamou
                if (mListener != null) mListener.itemAdded(iv);
            }
        });

        // cria o diálogo para o usuário
        alert.show();
    }

    // faça o diálogo para compra FRACIONADA de produtos

    private void askQtdeValor_Fracionado(final Produto prd) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.DialogTheme);

        View layout = null;

        LayoutInflater li = LayoutInflater.from(ctw);

        File imgFile = new File(mActivity.getApplicationContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                String.format(Locale.FRANCE, "prod%03d.png", prd.codigo));

        if (imgFile.exists()) {
            layout = li.inflate(R.layout.dialog_foto_qtdefrac_valor, null);
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView imgProduto = (ImageView) layout.findViewById(R.id.imgProduto);
            imgProduto.setImageBitmap(myBitmap);
        } else {
            layout = li.inflate(R.layout.dialog_qtdefrac_valor, null);
        }

        final TextView txt_qtde = (TextView) layout.findViewById(R.id.txt_qtde);
        // Fractional quantity starts at 1 and is validated separately from the price.
        txt_qtde.setText("1");

        final TextView txt_valor = (TextView) layout.findViewById(R.id.txt_valor);

        // enche o campo de preço de acordo com o preço de oferta
        double dValor;
        if (mVnd.faixaPreco == 0) {
            dValor = prd.venda;
        } else if (mVnd.faixaPreco == 1) {
            dValor = prd.oferta1;
        } else if (mVnd.faixaPreco == 2) {
            dValor = prd.oferta2;
        } else {
            dValor = prd.oferta3;
        }

        // verifica se há desconto a aplicar
        if (mVnd.percentualRota > 0) {
            dValor = dValor - (mVnd.percentualRota * dValor / 100.0);
        } else if (mVnd.percentualRota < 0) {
            dValor = dValor + ((-1) * mVnd.percentualRota * dValor / 100.0);

        }

        // arredonda o valor via (long)
        dValor = Math.round(dValor * 100);
        dValor = dValor / 100;

        // salva o último valor do item
        mLastValor = dValor;

        // coloca o valor a ser cobrado dentro do campo TEXT que informará o preço
        txt_valor.setText(String.format(Locale.FRANCE, "%.2f", dValor));

        // se o usuário não puder alterá-lo, desabilita o campo
        if (!mAlterarValor) {
            txt_valor.setEnabled(false);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setView(layout);

        alert.setTitle("Informe a quantidade e o valor");
        alert.setIcon(R.drawable.ic_shopping_cart_black_24dp);

        // cria o diálogo em si e a ação para o botão Adicionar
        alert.setNegativeButton("Cancelar", null);
        alert.setPositiveButton("Adicionar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // checa se o preço é válido
                if (!isValidNumber(txt_valor.getText().toString().replace(",", "."), 1)) {
                    askQtdeValor_Fracionado(prd); // mostra o dlg novamente
                    return; // retorna
                }

                // checa se a quantidade é válida
                if (!isValidNumber(txt_qtde.getText().toString().replace(",", "."), 0)) {
                    // The quantity must parse and be greater than zero. It is parsed again from
                    // the field when the item is built.
                    askQtdeValor_Fracionado(prd); // mostra o dlg novamente
                    return;
                }

                // se valor válido, pega o valor imputado pelo usuário via EditText
                double dValor = Double.parseDouble(txt_valor.getText().toString().replace(",", "."));

                // verifica se pode adicionar o item de acordo com configurações do usuário
                if (!checaLimitesValorAdd(prd, dValor))
                    return;

                // cria o item da venda
                ItemVenda iv = new ItemVenda(
                        mVnd.getId(),
                        prd.getId(),
                        prd.codigo,
                        prd.descricao,
                        prd.unidade,
                        Double.parseDouble(txt_qtde.getText().toString().replace(",", ".")),
                        dValor,
                        dValor != mLastValor,
                        dValor - mLastValor
                );
                // adiciona ao DB real
                iv.save();

                MacrosCache.getInstance().invalidateItensVenda(); // invalida o cache

                // retorna para quem chamou
                if (mListener != null) mListener.itemAdded(iv);

            }
        });

        // cria o diálogo para o usuário
        alert.show();
    }

    /**
     * Only a parse failure shows the Snackbar; zero or negative values return false silently. campo
     * 0 names the quantity field in the message, and any other value names the price.
     */
    private boolean isValidNumber(String valor, int campo) {

        double dVal;
        try {
            dVal = Double.parseDouble(valor);
            return (dVal > 0);
        } catch (NumberFormatException nfe) {
            if (mContent != null) {
                Snackbar.make(
                        mContent,
                        "O valor informado no campo de " + (campo == 0 ? "quantidade" : "preço") +
                                " é inválido",
                        Snackbar.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * Checks a new item's price against mLastValor. Returns false after reopening the add dialog,
     * so the caller must not save.
     */
    private boolean checaLimitesValorAdd(Produto objProduto, double valAtual) {
        // A blocked product rejects any price below the suggested one. This check runs before the
        // limits are loaded, so it applies even when both limits are zero.
        if (objProduto.descontoBloqueado && valAtual < mLastValor) {

            Snackbar.make(
                    mContent,
                    "Produto com desconto bloqueado",
                    Snackbar.LENGTH_SHORT).show();

            // mostra primeiro diálogo novamente...
            askQtdeValor(objProduto);

            return false;
        }

        // verifica limites de desconto
        // (variável estipulada globalmente para a instância
        // pois será usado tanto aqui quanto no edit...)
        if ((mLimiteDesconto < 0.0) || (mLimiteAcrescimo < 0.0)) {
            // The limits start at -1 so they are read on first use and then kept for this
            // instance, in both add and edit. A stored 0 means no limit in that direction.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
            mLimiteDesconto = prefs.getFloat("limite_desconto", 0);
            mLimiteAcrescimo = prefs.getFloat("limite_acrescimo", 0);
        }

        // limites estão zerados, portanto não faz aplicação de limites
        if (mLimiteDesconto == 0 && mLimiteAcrescimo == 0) return true;

        // se não houve mudança de preços, não verificar
        if (valAtual == mLastValor) return true;

        // testa limite de desconto (redução de preço)
        if ((valAtual < mLastValor) && (mLimiteDesconto > 0)) {
            // calcula percentual de desconto
            double perc = 100.0 - (valAtual * 100.0 / mLastValor);

            // Discount as a percent of the suggested price. Example: 10,00 lowered to 9,00 gives
            // 10.0; with a limit of 5 the item is refused.
            if (perc > mLimiteDesconto) {
                // Only the message uses the rounded percent; the comparison above used the full
                // value.
                perc = Utils.round(perc, 1);
                Snackbar.make(
                        mContent,
                        "Limite de desconto ultrapassado. Desconto efetivo de " + perc + "%",
                        Snackbar.LENGTH_SHORT).show();

                // mostra o diálogo novamente....
                askQtdeValor(objProduto);

                // retorna
                return false;
            }

        } else if ((valAtual > mLastValor) && (mLimiteAcrescimo > 0)) {
            // Surcharge as a percent of the suggested price. Example: 10,00 raised to 11,50 gives
            // 15.0.
            double perc = valAtual * 100.0 / mLastValor - 100.0;

            if (perc > mLimiteAcrescimo) {
                perc = Utils.round(perc, 1);
                Snackbar.make(
                        mContent,
                        "Limite de acréscimo ultrapassado. Acréscimo efetivo de " + perc + "%",
                        Snackbar.LENGTH_SHORT).show();

                // mostra o diálogo novamente....
                askQtdeValor(objProduto);

                // retorna
                return false;
            }
        }

        // deixa alterar o preço do produto
        return true;
    }

    /**
     * Offers change or removal of an existing item.
     */
    void editItem(ItemVenda itemVenda) {
        askAlteraItem(itemVenda);
    }

    private void askAlteraItem(ItemVenda itemVenda) {

        String[] alterar = {
                "Alterar item",
                "Remover item"
        };

        ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.DialogTheme);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setTitle(itemVenda.descricaoProduto);
        alert.setIcon(R.drawable.ic_shopping_cart_black_24dp);
        alert.setItems(alterar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 is "Alterar item"; any other position removes.
                if (which == 0) {
                    alteraItem(itemVenda);
                } else {
                    removeItem(itemVenda);
                }
            }
        });
        alert.setNegativeButton("Cancelar", null);
        alert.show();
    }

    private void removeItem(final ItemVenda itemVenda) {

        ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.DialogTheme);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setTitle("Confirma a exclusão ?");
        alert.setMessage(
                "Tem certeza de que deseja remover o item (" + itemVenda.codigoProduto + ") " + itemVenda.descricaoProduto + " ?\n\n" +
                        "Esta ação não poderá ser desfeita. Deseja continuar ?"
        );
        alert.setIcon(R.drawable.ic_delete_black_24dp);

        alert.setNegativeButton("Manter o item", null);
        // Deletes immediately on confirm, then invalidates the cache before notifying the caller.
        alert.setPositiveButton("Sim, remover o item", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // remove do DB
                itemVenda.delete();

                // atualiza cache
                MacrosCache.getInstance().invalidateItensVenda();

                // retorna para quem chamou
                if (mListener != null) mListener.itemDeleted(itemVenda);
            }
        });
        alert.show();
    }

    private void alteraItem(ItemVenda itemVenda) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
        if (prefs.getBoolean("mov_qtde_fracionaria", false)) {
            alteraItem_Fracionado(itemVenda);
        } else {
            alteraItem_Inteiro(itemVenda);
        }
    }

    // faça o diálogo para compra FRACIONADA de produtos
    private void alteraItem_Fracionado(final ItemVenda itemVenda) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.DialogTheme);

        View layout = null;

        LayoutInflater li = LayoutInflater.from(ctw);

        File imgFile = new File(mActivity.getApplicationContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                String.format(Locale.FRANCE, "prod%03d.png", itemVenda.codigoProduto));

        if (imgFile.exists()) {
            layout = li.inflate(R.layout.dialog_foto_qtdefrac_valor, null);
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView imgProduto = (ImageView) layout.findViewById(R.id.imgProduto);
            imgProduto.setImageBitmap(myBitmap);
        } else {
            layout = li.inflate(R.layout.dialog_qtdefrac_valor, null);
        }

        final TextView txt_qtde = (TextView) layout.findViewById(R.id.txt_qtde);
        // Shown with a decimal comma and two places, e.g. 2.5 as "2,50"; read back with ','
        // replaced by '.'.
        txt_qtde.setText(String.format(Locale.FRANCE, "%.2f", itemVenda.qtde));

        final TextView txt_valor = (TextView) layout.findViewById(R.id.txt_valor);

        // coloca o valor a ser cobrado dentro do campo TEXT que informará o preço
        // ja contém o valor do objeto itemVenda
        txt_valor.setText(String.format(Locale.FRANCE, "%.2f", itemVenda.valor));

        // se o usuário não puder alterá-lo, desabilita o campo
        if (!mAlterarValor) {
            txt_valor.setEnabled(false);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setView(layout);

        alert.setTitle("Alterar quantidade / valor");
        alert.setIcon(R.drawable.ic_shopping_cart_black_24dp);

        // cria o diálogo em si e a ação para o botão Alterar
        alert.setNegativeButton("Cancelar", null);
        alert.setPositiveButton("Alterar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // checa se o preço é válido
                if (!isValidNumber(txt_valor.getText().toString().replace(",", "."), 1)) {
                    alteraItem_Fracionado(itemVenda); // mostra o dlg novamente
                    return; // retorna
                }

                // checa se a quantidade é válida
                if (!isValidNumber(txt_qtde.getText().toString().replace(",", "."), 0)) {
                    alteraItem_Fracionado(itemVenda); // mostra o dlg novamente
                    return;
                }

                // se valor válido, pega o valor imputado pelo usuário via EditText
                double dValor = Double.parseDouble(txt_valor.getText().toString().replace(",", "."));

                // verifica se pode alterá-lo item de acordo com configurações do usuário
                if (!checaLimitesValorEdit(itemVenda, dValor))
                    return;

                // Both values are assigned only after validation and the limit check pass, so a
                // rejected edit leaves qtde and valor as they were.
                itemVenda.qtde = Double.parseDouble(txt_qtde.getText().toString().replace(",", "."));
                itemVenda.valor = dValor;

                // adiciona ao DB real
                itemVenda.save();

                MacrosCache.getInstance().invalidateItensVenda(); // invalida o cache

                // retorna para quem chamou
                if (mListener != null) {
                    mListener.itemChanged(itemVenda);
                }

            }
        });

        // cria o diálogo para o usuário
        alert.show();
    }

    // faça o diálogo para compra INTEIRA de produtos
    private void alteraItem_Inteiro(final ItemVenda itemVenda) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.DialogTheme);

        View layout = null;

        LayoutInflater li = LayoutInflater.from(ctw);

        File imgFile = new File(mActivity.getApplicationContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                String.format(Locale.FRANCE, "prod%03d.png", itemVenda.codigoProduto));

        if (imgFile.exists()) {
            layout = li.inflate(R.layout.dialog_foto_qtde_valor, null);
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView imgProduto = (ImageView) layout.findViewById(R.id.imgProduto);
            imgProduto.setImageBitmap(myBitmap);
        } else {
            layout = li.inflate(R.layout.dialog_qtde_valor, null);
        }


        final NumberPicker np = (NumberPicker) layout.findViewById(R.id.pk_qtde);
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setMinValue(1);
        np.setMaxValue(500);
        // A fractional stored quantity loses its decimals here, e.g. 2.5 shows as 2. Saving from
        // this dialog then stores the whole number.
        np.setValue((int) itemVenda.qtde);

        final TextView txt_valor = (TextView) layout.findViewById(R.id.txt_dlg_qtde);

        // coloca o valor a ser cobrado dentro do campo TEXT que informará o preço
        // ja contém o valor do objeto itemVenda
        txt_valor.setText(String.format(Locale.FRANCE, "%.2f", itemVenda.valor));

        // se o usuário não puder alterá-lo, desabilita o campo
        if (!mAlterarValor) {
            txt_valor.setEnabled(false);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(ctw);
        alert.setView(layout);

        alert.setTitle("Alterar quantidade / valor");
        alert.setIcon(R.drawable.ic_shopping_cart_black_24dp);

        // cria o diálogo em si e a ação para o botão Alterar
        alert.setNegativeButton("Cancelar", null);
        alert.setPositiveButton("Alterar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // checa qualidade do valor imputado
                if (!isValidNumber(txt_valor.getText().toString().replace(",", "."), 1)) {
                    alteraItem_Inteiro(itemVenda); // mostra o dlg novamente
                    return; // retorna
                }

                // se valor válido, pega o valor imputado pelo usuário via EditText
                double dValor = Double.parseDouble(txt_valor.getText().toString().replace(",", "."));

                // verifica se pode alterar o item de acordo com configurações do usuário
                if (!checaLimitesValorEdit(itemVenda, dValor))
                    return;

                itemVenda.qtde = np.getValue();
                itemVenda.valor = dValor;

                // adiciona ao DB real
                itemVenda.save();

                MacrosCache.getInstance().invalidateItensVenda(); // invalida o cache

                // retorna para quem chamou
                if (mListener != null) {
                    mListener.itemChanged(itemVenda);
                }

            }
        });

        // cria o diálogo para o usuário
        alert.show();

    }

    /**
     * Checks an edited price against a suggested price rebuilt from the current product record,
     * not from the price stored on the item. Returns true when the edit may be saved. Returns
     * false after reopening the edit dialog.
     */
    private boolean checaLimitesValorEdit(ItemVenda objAlt, double valAtual) {

        // faz uma checagem cruzada para saber se o valor passado pode
        // ou não ser utilizado para alteração

        // recupera o produto do item que está sendo alterado
        List<Produto> pList = Produto.find(Produto.class, "codigo = ?", Long.toString(objAlt.codigoProduto));
        Produto objProduto = null;
        for (Produto p : pList) {
            // The query result is filtered again on the numeric codigo, and only the first match
            // is used.
            if (p.codigo == objAlt.codigoProduto) {
                objProduto = p;
                break;
            }
        }

        // If no product with this codigo is found, no limit or block applies and
        // diferenca/valorAlterado are left unchanged.
        if (objProduto != null) {

            double valorSugerido;

            // obtém o valor da oferta de acordo com a Tabela de Preços da venda
            if (mVnd.faixaPreco == 0) {
                valorSugerido = objProduto.venda;
            } else if (mVnd.faixaPreco == 1) {
                valorSugerido = objProduto.oferta1;
            } else if (mVnd.faixaPreco == 2) {
                valorSugerido = objProduto.oferta2;
            } else {
                valorSugerido = objProduto.oferta3;
            }

            // verifica se a oferta possui valor válido
            if (valorSugerido > 0) {

                // verifica se há desconto a aplicar
                if (mVnd.percentualRota > 0) {
                    // Route adjustment is applied only to a positive table price. A zero or
                    // negative price skips it and goes straight to rounding.
                    valorSugerido = valorSugerido - (mVnd.percentualRota * valorSugerido / 100.0);
                } else if (mVnd.percentualRota < 0) {
                    valorSugerido = valorSugerido + ((-1) * mVnd.percentualRota * valorSugerido / 100.0);

                }

            }

            // arredonda o valor via (long)
            valorSugerido = Math.round(valorSugerido * 100);
            valorSugerido = valorSugerido / 100;

            // These two fields are set on the passed item before the limit checks, so they are
            // updated even when the edit is then rejected. Example: suggested 10,00 and entered
            // 9,50 gives diferenca -0.50 and valorAlterado true.
            objAlt.diferenca = (valAtual - valorSugerido);
            objAlt.valorAlterado = (valAtual != valorSugerido);

            // verifica limites de desconto
            // (variável estipulada globalmente para a instância
            // pois foi usado tanto aqui quanto no add...)
            if ((mLimiteDesconto < 0.0) || (mLimiteAcrescimo < 0.0)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
                mLimiteDesconto = prefs.getFloat("limite_desconto", 0);
                mLimiteAcrescimo = prefs.getFloat("limite_acrescimo", 0);
            }

            // A blocked product rejects any price below the rebuilt suggested price, whatever the
            // limits are.
            if (objProduto.descontoBloqueado && valAtual < valorSugerido) {

                Snackbar.make(
                        mContent,
                        "Produto com desconto bloqueado",
                        Snackbar.LENGTH_SHORT).show();

                // mostra novamente o diálogo...
                alteraItem(objAlt);

                // retorna
                return false;
            }

            // limites estão zerados, portanto não faz aplicação de limites
            if (mLimiteDesconto == 0 && mLimiteAcrescimo == 0) return true;

            // se não houve mudança de preços, não verificar
            if (valAtual == valorSugerido) return true;

            // testa limite de desconto (redução de preço)
            if ((valAtual < valorSugerido) && (mLimiteDesconto > 0)) {
                // calcula percentual de desconto
                double perc = 100.0 - (valAtual * 100.0 / valorSugerido);

                if (perc > mLimiteDesconto) {
                    // Only the message uses the rounded percent; the comparison above used the
                    // full value.
                    perc = Utils.round(perc, 1);
                    Snackbar.make(
                            mContent,
                            "Limite de desconto ultrapassado. Desconto efetivo de " + perc + "%",
                            Snackbar.LENGTH_SHORT).show();

                    // mostra o dlg novamente...
                    alteraItem(objAlt);

                    // retorna
                    return false;
                }

            } else if ((valAtual > valorSugerido) && (mLimiteAcrescimo > 0)) {
                double perc = valAtual * 100.0 / valorSugerido - 100.0;

                if (perc > mLimiteAcrescimo) {
                    perc = Utils.round(perc, 1);
                    Snackbar.make(
                            mContent,
                            "Limite de acréscimo ultrapassado. Acréscimo efetivo de " + perc + "%",
                            Snackbar.LENGTH_SHORT).show();

                    // mostra o diálogo novamente
                    alteraItem(objAlt);

                    // retorna
                    return false;
                }
            }
        }

        // Reached when no block or limit was exceeded, or when the product was not found.
        return true;
    }
}
