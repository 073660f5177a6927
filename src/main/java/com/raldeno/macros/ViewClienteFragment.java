package com.raldeno.macros;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Rota;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Exibe um cadastro de um Cliente para consultas rápidas e
 * atalhos para outras operações.
 */
public class ViewClienteFragment extends Fragment {
    /**
     * Separate request codes keep the camera result apart from the permission result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 1001;
    private static final String ARG_ID_CLIENTE = "id_cliente";

    /**
     * The id is kept so that onResume can reload the client from the database when mCli is null.
     */
    private long idCliente = 0L;
    public Cliente mCli;
    private View mContent;
    private OnViewClienteFIL mListener;
    private ImageView imgFoto;

    interface OnViewClienteFIL {
        void startVendaFromCliente(Cliente cli);

        void showFaturasCliente(Cliente cli);

        void editCliente(Cliente cli);

        void showVendasCliente(Cliente cli);
    }

    public ViewClienteFragment() {
        mCli = null;
    }

    public static ViewClienteFragment newInstance(Cliente cli) {
        ViewClienteFragment vcf = new ViewClienteFragment();
        vcf.mCli = cli;
        // cli must not be null, because its id is read here.
        vcf.idCliente = vcf.mCli.getId();
        Bundle args = new Bundle();
        args.putLong(ARG_ID_CLIENTE, vcf.idCliente);
        vcf.setArguments(args);
        return vcf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mCli across configuration changes; a fragment the system
        // recreates reads the client again by the id in its arguments.
        setRetainInstance(true);
        if (mCli == null && getArguments() != null) {
            idCliente = getArguments().getLong(ARG_ID_CLIENTE);
            mCli = Cliente.findById(Cliente.class, idCliente);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContent = inflater.inflate(R.layout.fragment_view_cliente, container, false);
        imgFoto = mContent.findViewById(R.id.imgCliente);

        // Labels are filled only when a client is present at view creation. The reload in onResume
        // does not fill them again.
        if (mCli != null) {
            loadCliente();
        }

        setCallbacks();

        return mContent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_view_cliente, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_viewcli_edit_cadastro:
                editaCadastro();
                break;
            case R.id.action_viewcli_new_contato:
                contatoCliente();
                break;
            case R.id.action_viewcli_new_venda:
                iniciaVenda();
                break;
            case R.id.action_viewcli_show_vendas:
                showVendas();
                break;
        }
        // The super result is returned, so the activity may also handle the same menu item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnViewClienteFIL) context;
    }

    @Override public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override public void onResume() {
        super.onResume();

        if(mCli == null){
            mCli = Cliente.findById(Cliente.class, idCliente);
        }

        // The title falls back to code 0 when no client could be loaded.
        MacrosFragment mainActivity = (MacrosFragment) getActivity();
        mainActivity.setActiveFragment(R.layout.fragment_view_cliente);
        mainActivity.setTitulo("Macros > Cliente #" + (mCli != null ? mCli.codigo : 0));
        //Nesta tela não tem FAB ativo
        mainActivity.showFAB(false);
    }

    /** Carrega o Cliente selecionado para a tela */
    private void loadCliente() {
        //Dados do Cliente
        TextView lbl = mContent.findViewById(R.id.lbl_cliente_nome);
        lbl.setText(mCli.nome);

        lbl = mContent.findViewById(R.id.lbl_razao_cliente);
        lbl.setText(mCli.razaoSocial);

        lbl = mContent.findViewById(R.id.lbl_contato_cliente);
        lbl.setText(mCli.contato);

        lbl = mContent.findViewById(R.id.lbl_endereco_cliente);
        lbl.setText(mCli.endereco);

        lbl = mContent.findViewById(R.id.lbl_complemento_cliente);
        lbl.setText(mCli.complemento);

        lbl = mContent.findViewById(R.id.lbl_numero_endereco_cliente);
        lbl.setText(mCli.numero);

        lbl = mContent.findViewById(R.id.lbl_cnpj_cliente);
        lbl.setText(Utils.formatCNPJ(mCli.cnpj));

        lbl = mContent.findViewById(R.id.lbl_ie_cliente);
        lbl.setText(mCli.ie);

        // A city code of zero or less shows the undefined text instead of a lookup.
        if (mCli.codigoCidade > 0){
            lbl = mContent.findViewById(R.id.lbl_cidade_cliente);
            Cidade cid = Cidade.findById(Cidade.class, mCli.codigoCidade);
            lbl.setText(cid.nome);
        } else {
            lbl = mContent.findViewById(R.id.lbl_cidade_cliente);
            lbl.setText(R.string.undefined);
        }

        lbl = mContent.findViewById(R.id.lbl_tipo_cliente);
        lbl.setText(mCli.pv_DescricaoTipo());

        lbl = mContent.findViewById(R.id.lbl_segmento_cliente);
        lbl.setText(mCli.pv_Segmento());

        //Descrição da Rota ao invés do código no Cadastro do Cliente
        if (mCli.codigoRota > 0){
            lbl = mContent.findViewById(R.id.lbl_rota);
            Rota rota = Rota.findById(Rota.class, mCli.codigoRota);
            lbl.setText(rota.descricao);
        } else {
            lbl = mContent.findViewById(R.id.lbl_rota);
            lbl.setText(R.string.undefined);
        }

        lbl = mContent.findViewById(R.id.lbl_classificacao_cliente);
        lbl.setText(mCli.pv_Classificacao());

        lbl = mContent.findViewById(R.id.lbl_credito_cliente);
        lbl.setText(mCli.pv_Credito());

        lbl = mContent.findViewById(R.id.lbl_pagamento_cliente);
        lbl.setText(mCli.pv_Pagamento());

        lbl = mContent.findViewById(R.id.lbl_faturamento_cliente);
        lbl.setText(mCli.pv_Faturamento());

        // The pending-issues notice is visible only when pendencias is true.
        if (!mCli.pendencias) {
            mContent.findViewById(R.id.lbl_vwc_infopendencias).setVisibility(View.GONE);
        }

        //Telefones e Endereço de email
        lbl = mContent.findViewById(R.id.lbl_fone_fixo);
        lbl.setText(Utils.formatFone(mCli.fone));

        lbl = mContent.findViewById(R.id.lbl_fone_movel);
        lbl.setText(Utils.formatFone(mCli.celular));

        lbl = mContent.findViewById(R.id.lbl_email_cliente);
        lbl.setText(mCli.email);

        //Esconde, caso não haja telefones a serem exibidos
        if (TextUtils.isEmpty(mCli.fone)) {
            // INVISIBLE rather than GONE keeps the space in the layout, so other rows do not move.
            mContent.findViewById(R.id.tit_fone_fixo).setVisibility(View.INVISIBLE);
            mContent.findViewById(R.id.btn_call_fixo).setVisibility(View.INVISIBLE);
        }
        if (TextUtils.isEmpty(mCli.celular)) {
            mContent.findViewById(R.id.tit_fone_movel).setVisibility(View.INVISIBLE);
            mContent.findViewById(R.id.btn_call_movel).setVisibility(View.INVISIBLE);
            mContent.findViewById(R.id.btn_sms_movel).setVisibility(View.INVISIBLE);
        }
        if (TextUtils.isEmpty(mCli.email)) {
            mContent.findViewById(R.id.tit_email_cliente).setVisibility(View.INVISIBLE);
            mContent.findViewById(R.id.btn_email_cliente).setVisibility(View.INVISIBLE);
        }

        //Exibe a Foto do cliente após o layout, caso esteja disponível
        if(mCli.foto != null && !mCli.foto.isEmpty()){
            // imgFoto has zero width and height until layout, and showFoto needs its size to scale
            // the image. The listener removes itself, so the photo is loaded only once.
            mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showFoto();
                }
            });
        }
    }

    private void ligaFixo() {
        Toast.makeText(getActivity(), "Recurso desativado! Não é possível iniciar uma ligação para o cliente", Toast.LENGTH_LONG).show();
    }

    private void ligaCelular() {
        Toast.makeText(getActivity(), "Recurso desativado! Não é possível iniciar uma ligação para o cliente", Toast.LENGTH_LONG).show();
    }

    /** Envia um e-mail para o cliente */
    private void enviaEmail() {
        if (!Utils.isValidEmail(mCli.email)) {
            Toast.makeText(getActivity(), "O endereço de email do cadastro deste cliente é inválido", Toast.LENGTH_LONG).show();
        } else {
            // A mailto URI with ACTION_SENDTO limits the choice to email apps.
            Uri uri = Uri.fromParts("mailto", mCli.email, null);
            Intent emailIntt = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(Intent.createChooser(emailIntt, "Enviar email ..."));
        }
    }

    private void enviaSMS() {
        Toast.makeText(getActivity(), "Recurso desativado! Não é possível enviar SMS para o cliente", Toast.LENGTH_LONG).show();
    }

    /** Tira uma foto para o Cliente selecionado */
    private void capturaFoto() {

        //Captura a foto para o registro do Cliente, como é opcional é necessário mostrar o aviso de que
        //não possui recurso para fotos
        PackageManager pm = getActivity().getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Snackbar.make(mContent, "Este dispositivo não possui uma câmera compatível", Snackbar.LENGTH_LONG).show();
            return;
        }

        // When permission is missing, nothing is captured now. onRequestPermissionsResult calls
        // this method again once permission is granted.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
        }
        else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(getString(R.string.app_name), "Falha ao salvar o arquivo de imagem");
                    Toast.makeText(getActivity(), "Ocorreu um erro ao salvar o arquivo: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // Continue only if the File was successfully created
                if (photoFile != null && photoFile.exists()) {
                    // A content Uri through the app's FileProvider: a file Uri may not leave the app.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.raldeno.provider", photoFile);
                    // The camera writes the full image to this file, so onActivityResult does not
                    // read the returned Intent.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI); // Passa o URI para salvar a imagem neste local
                    startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE); // Lança a intent da camera !
                }
            }
        }
    }

    /** Cria um arquivo local para armazenar uma foto na Pasta DCIM do Android */
    private File createImageFile() throws IOException{
        // Create an image file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(new Date());
        final String fname = "MACROS_JPEG_" + timeStamp + "_";
        final File storageDir = getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        final File imgFile = File.createTempFile(fname, ".jpg", storageDir);
        mCli.foto = imgFile.getAbsolutePath();
        return imgFile;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode== REQUEST_PERMISSION_CAMERA){
            // An empty grantResults array, as happens when the request is interrupted, is treated
            // as a denial.
            if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                capturaFoto(); //Captura a Foto, pois agora temos permissões
            } else {
                Snackbar.make(mContent, "O macros não tem permissão para acessar a câmera", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture is shown. A cancelled capture leaves mCli.foto pointing at the
        // empty temporary file without saving it.
        if((requestCode == REQUEST_IMAGE_CAPTURE) && (resultCode == Activity.RESULT_OK)){
            showFoto();
        }
    }

    /**
     * Decodes the photo at reduced size to fit imgFoto, then saves the client so the photo path is
     * stored.
     */
    private void showFoto(){
        //Exibe a Foto capturada para o Cliente
        int targetW = imgFoto.getWidth();
        int targetH = imgFoto.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With bounds-only decoding, just the image size is read and no pixels are loaded.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCli.foto, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        // If the view has not been laid out yet, the factor stays 1 and the full image is decoded.
        // For example, a 4000x3000 photo in a 400x300 view gives min(10, 10) = 10, and the decoder
        // rounds that down to 8. A photo smaller than the view gives 0, which the decoder treats
        // as 1.
        if (targetW > 0 && targetH > 0) {
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        Bitmap bitmap = BitmapFactory.decodeFile(mCli.foto, bmOptions);
        imgFoto.setImageBitmap(bitmap);
        mCli.save();
    }

    /** Captura das coordenadas de GPS do cliente (recurso desativado) */
    private void capturaCoordenadas() {
        Toast.makeText(getActivity(), "Recurso desativado! Não é possível capturar a localização do cliente", Toast.LENGTH_LONG).show();
    }

    /** Salva este contato na agenda de telefones do Android */
    private void contatoCliente() {
        //Utiliza o Intent para salvar o Contato nativo do Android (agenda do celular)
        Intent contInt = new Intent(Intent.ACTION_INSERT); //Intent é criada usando a ação de inserir Contatos
        contInt.setType(ContactsContract.Contacts.CONTENT_TYPE);
        contInt.putExtra(ContactsContract.Intents.Insert.NAME, mCli.nome);
        boolean temFixo = false;

        //Telefone fixo como principal; o celular vira secundário se houver fixo
        if (!mCli.fone.isEmpty()) {
            contInt.putExtra(ContactsContract.Intents.Insert.PHONE, mCli.fone);
            // The type is given as a label string, not one of the numeric phone types.
            contInt.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, "Fixo");
            temFixo = true;
        }
        if (!mCli.celular.isEmpty()) {
            contInt.putExtra(temFixo ? ContactsContract.Intents.Insert.SECONDARY_PHONE : ContactsContract.Intents.Insert.PHONE, mCli.celular);
            contInt.putExtra(temFixo ? ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE : ContactsContract.Intents.Insert.PHONE_TYPE, "Celular");
        }
        // The email is added only when it passes Utils.isValidEmail.
        if (Utils.isValidEmail(mCli.email)) {
            contInt.putExtra(ContactsContract.Intents.Insert.EMAIL, mCli.email);
        }

        // Dispara a Intent de salvar o Contato - acessa o Gravador de Contatos do próprio Android
        startActivity(contInt);
    }

    private void iniciaVenda(){
        if(mListener != null){
            mListener.startVendaFromCliente(mCli); //Dispara o evento para iniciar a Venda para o Cliente
        }
    }

    private void cobrancaCliente(){
        if(mListener != null) {
            mListener.showFaturasCliente(mCli); //Dispara o evento para mostrar as Faturas do Cliente
        }
    }

    private void showVendas(){
        if(mListener != null) {
            mListener.showVendasCliente(mCli);
        }
    }

    /** Abre a tela de editar o cadastro do Cliente */
    private void editaCadastro() {

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());

        // A client with code 0 is new and can always be edited. Clients that already have a code
        // need the permite_editar_clientes preference, which defaults to false.
        if (mCli.codigo == 0) { //Cliente novo, ainda sem código
            if (mListener != null) {
                mListener.editCliente(mCli);
            }
        } else {
            //Cliente com código, verifica se o usuário pode realizar alteração de cadastro de qualquer Cliente
            final boolean permiteEditar = settings.getBoolean("permite_editar_clientes", false);
            if (permiteEditar) {
                if (mListener != null) {
                    mListener.editCliente(mCli);
                }
            } else {
                Snackbar.make(mContent, "Permissão negada!", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /** Implementa as ações dos botões da tela */
    private void setCallbacks() {

        mContent.findViewById(R.id.btn_call_fixo).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ligaFixo();
            }
        });

        mContent.findViewById(R.id.btn_call_movel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ligaCelular();
            }
        });

        mContent.findViewById(R.id.btn_email_cliente).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                enviaEmail();
            }
        });

        mContent.findViewById(R.id.btn_sms_movel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                enviaSMS();
            }
        });

        mContent.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                capturaFoto();
            }
        });

        mContent.findViewById(R.id.btn_venda_cliente).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                iniciaVenda();
            }
        });

        mContent.findViewById(R.id.btn_gps_cliente).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                capturaCoordenadas();
            }
        });

        mContent.findViewById(R.id.btn_cobranca_cliente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cobrancaCliente();
            }
        });
        mContent.findViewById(R.id.btn_contato_cliente).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                contatoCliente();
            }
        });
    }
}
