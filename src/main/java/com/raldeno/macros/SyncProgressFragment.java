/*
 * Runs one sync job in a loader that survives recreation of this screen's view, and draws its
 * progress as status text, a progress bar and up to twelve item rows. onCreateView builds a
 * Handler and points the loader at it. The loader's internal handler forwards each message from
 * the SendData, PartialSync or TotalSync job to that Handler, which updates the views and writes
 * what it shows back into the loader. The loader keeps the item list, last message, last status
 * and step counts, so a newly inflated view can redraw the current run through showLastMessages
 * and updateItens. When loadInBackground returns, onLoadFinished replaces the spinner with a done
 * or failed icon.
 */
package com.raldeno.macros;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.sync.DescricaoSync;
import com.raldeno.macros.sync.PartialSync;
import com.raldeno.macros.sync.SendData;
import com.raldeno.macros.sync.SyncBase;
import com.raldeno.macros.sync.SyncResult;
import com.raldeno.macros.sync.TotalSync;
import com.raldeno.macros.ui.InterestingConfigChanges;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the progress of one sync run. The work runs in AsyncSyncLoader; the sync classes report
 * through Handler messages whose what codes are handled in setupHandler. The item states
 * (DescricaoSync.STATUS_*) decide each row's icon and colour.
 */
public class SyncProgressFragment extends Fragment implements LoaderManager.LoaderCallbacks<SyncResult> {
    /**
     * Keys under which newInstance stores its two values in the arguments bundle; onCreate reads
     * them back under the same keys.
     */
    private static final String ARG_SYNCTYPE = "SyncType";
    private static final String ARG_REDEINTERNA = "RedeInterna";
    /**
     * Sync type code read from the arguments; the loader compares it against the SyncFragment
     * constants and the literal 1.
     */
    private int mSyncType;
    private boolean mRedeInterna;
    /**
     * Loader returned by initLoader; the fragment reads and writes its fields directly, using it
     * as the shared store for everything the screen shows.
     */
    private AsyncSyncLoader mLoader;
    /**
     * Receives the messages the loader forwards; it is created in onCreateView, so its messages
     * are handled on the main thread.
     */
    private Handler mHandler;
    private TextView lbl_sync_status;
    private TextView lbl_sync_message;
    private ProgressBar pgr_spinner;
    private ProgressBar pgr_progress;
    private TextView lbl_sync_count;
    private TextView lbl_sync_percent;
    private ImageView img_sync_status;
    private TextView lbl_sync_title;
    /**
     * Row icons, numbered to match positions 1 to 12 in the loader's item list as counted by
     * updateItens.
     */
    private ImageView ico_item1;
    private ImageView ico_item2;
    private ImageView ico_item3;
    private ImageView ico_item4;
    private ImageView ico_item5;
    private ImageView ico_item6;
    private ImageView ico_item7;
    private ImageView ico_item8;
    private ImageView ico_item9;
    private ImageView ico_item10;
    private ImageView ico_item11;
    private ImageView ico_item12;
    /**
     * Row description labels, paired by number with the icons above.
     */
    private TextView lbl_descr_item1;
    private TextView lbl_descr_item2;
    private TextView lbl_descr_item3;
    private TextView lbl_descr_item4;
    private TextView lbl_descr_item5;
    private TextView lbl_descr_item6;
    private TextView lbl_descr_item7;
    private TextView lbl_descr_item8;
    private TextView lbl_descr_item9;
    private TextView lbl_descr_item10;
    private TextView lbl_descr_item11;
    private TextView lbl_descr_item12;
    /**
     * Inflated root view that setupScreen searches for every widget.
     */
    private View mContent;

    /**
     * The framework needs this empty constructor to recreate the fragment, so both values travel
     * in the arguments bundle rather than through constructor parameters.
     */
    public SyncProgressFragment() {
    }

    /**
     *
     * @param pSyncType Tipo de Sincronizacao
     * @param pRede Rede de conexao
     * @return Retorna o fragmento
     */
    public static SyncProgressFragment newInstance(int pSyncType, boolean pRede) {
        // The values go into the arguments bundle because the framework restores that bundle when
        // it recreates the fragment; onCreate then copies them into the fields.
        SyncProgressFragment fragment = new SyncProgressFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SYNCTYPE, pSyncType);
        args.putBoolean(ARG_REDEINTERNA, pRede);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields keep their defaults of 0 and false.
        if (getArguments() != null) {
            mSyncType = getArguments().getInt(ARG_SYNCTYPE);
            mRedeInterna = getArguments().getBoolean(ARG_REDEINTERNA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContent = inflater.inflate(R.layout.fragment_sync_progress, container, false);
        // The Handler has to exist before initLoader, because onCreateLoader passes mHandler to a
        // newly built loader.
        setupHandler();
        // This bundle is used only when no loader with this id exists yet; an existing loader
        // keeps the params it was built with.
        Bundle args = new Bundle();
        args.putInt("sync_type", this.mSyncType);
        args.putBoolean("rede_interna", this.mRedeInterna);
        // The single-sale type sends the sale whose id its caller put in the arguments.
        if (getArguments() != null) {
            args.putLong("venda_sync", getArguments().getLong("venda_sync"));
        }
        // The first call builds the loader through onCreateLoader. When the view is recreated,
        // this call returns the loader already running, and that loader still holds the old sync
        // state.
        mLoader = (AsyncSyncLoader) getLoaderManager().initLoader(R.id.sync_progress, args, this);
        // An existing loader would otherwise keep forwarding to the previous view's Handler, whose
        // code updates widgets that are no longer shown.
        mLoader.setExternalHandler(mHandler);
        // The widget fields must be bound before any of the calls below dereference them.
        setupScreen();
        // limpaTela resets every widget to its starting look. The next two calls then overwrite
        // that look with the message, status, step counts and item states kept in the loader, so a
        // recreated view shows the run in progress.
        limpaTela();
        showLastMessages();
        updateItens();
        return mContent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to implement MacrosFragment; any other host throws
        // ClassCastException here.
        MacrosFragment parent = (MacrosFragment) getActivity();
        parent.setActiveFragment(R.layout.fragment_sync_progress);
        parent.setTitulo("Macros > Sincronização em andamento");
        parent.showFAB(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each text is restored only when it is non-empty, so the defaults from limpaTela stay in
     * place before the first message arrives. On the first show both step counts are 0, which
     * draws "0 / 0" and 0%.
     */
    private void showLastMessages() {
        if ((mLoader.lastMessage != null) && !mLoader.lastMessage.isEmpty()) {
            lbl_sync_message.setText(mLoader.lastMessage);
        }
        if ((mLoader.lastStatus != null) && !mLoader.lastStatus.isEmpty()) {
            lbl_sync_status.setText(mLoader.lastStatus);
        }
        updateProgress(mLoader.mLastStep, mLoader.mTotalSteps);
    }

    private void setupHandler() {
        // A Handler built with no arguments binds to the Looper of the current thread, so
        // handleMessage runs on the main thread, where touching views is allowed.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each text case also copies the shown text into lastMessage, which
                // showLastMessages uses to restore the label after the view is recreated.
                switch (msg.what) {
                    case SyncBase.MESSAGE_CONNECTING:
                        lbl_sync_message.setText("Conectando ao servidor ...");
                        if (null != mLoader) {
                            mLoader.lastMessage = lbl_sync_message.getText().toString();
                        }
                        break;
                    case SyncBase.MESSAGE_CONNECTED:
                        lbl_sync_message.setText("Conectado");
                        if (null != mLoader) {
                            mLoader.lastMessage = lbl_sync_message.getText().toString();
                        }
                        break;
                    case SyncBase.MESSAGE_SENDING:
                        lbl_sync_message.setText("Enviando dados ...");
                        if (null != mLoader) {
                            mLoader.lastMessage = lbl_sync_message.getText().toString();
                        }
                        break;
                    case SyncBase.MESSAGE_RECEIVING:
                        lbl_sync_message.setText("Recebendo dados ...");
                        if (null != mLoader) {
                            mLoader.lastMessage = lbl_sync_message.getText().toString();
                        }
                        break;
                    // arg1 carries the current step and arg2 the total.
                    case SyncBase.MESSAGE_PROGRESS:
                        updateProgress(msg.arg1, msg.arg2);
                        break;
                    case SyncBase.MESSAGE_FINNISHED:
                        // Turning off indeterminate mode stops the spinner's endless animation;
                        // the rows are redrawn to show the final state of each item.
                        pgr_spinner.setIndeterminate(false);
                        lbl_sync_message.setText("Sincronização concluída");
                        lbl_sync_message.setTextColor(Color.rgb(0, 155, 0));
                        if (null != mLoader) {
                            mLoader.lastMessage = lbl_sync_message.getText().toString();
                        }
                        updateItens();
                        break;
                    case SyncBase.MESSAGE_ERROR:
                        // This case breaks instead of returning, so the same "status" string also
                        // reaches the status label in the common step below.
                        showError(msg.getData());
                        break;
                    case SyncBase.MESSAGE_FINNISHED_ITEM:
                        showFinnishedItem(msg.arg1, msg.getData());
                        return;
                    case SyncBase.MESSAGE_START_ITEM:
                        showStartItem(msg.arg1);
                        return;
                    case SyncBase.MESSAGE_WORKING_ITEM:
                        showWorkingItem(msg.arg1);
                        break;
                }
                // Every message except MESSAGE_FINNISHED_ITEM and MESSAGE_START_ITEM reaches here;
                // a non-empty "status" string replaces the status label and is kept in the loader
                // so a recreated view can show it again.
                Bundle params = msg.getData();
                String message = "";
                if (null != params) {
                    message = params.getString("status", "");
                }
                if ((null != message) && !message.isEmpty()) {
                    lbl_sync_status.setText(message);
                    if (null != mLoader) {
                        mLoader.lastStatus = message;
                    }
                }
            }
        };
        // On first creation mLoader is still null here, and onCreateView attaches the Handler
        // after initLoader. This branch applies when a fragment instance that already holds its
        // loader inflates a new view.
        if (null != mLoader) {
            mLoader.setExternalHandler(mHandler);
        }
    }

    /**
     * The step is clamped to the total, so current 7 of max 5 shows "5 / 5" and 100%. The
     * percentage uses integer division, so 3 of 8 gives 300 / 8 = 37%. When max is 0 the division
     * is skipped and 0% is shown.
     */
    private void updateProgress(int current, int max) {
        if (current > max) {
            current = max;
        }
        lbl_sync_count.setText(String.valueOf(current) + " / " + String.valueOf(max));
        int per = 0;
        if (max > 0) {
            per = (current * 100) / max;
        }
        lbl_sync_percent.setText(String.valueOf(per) + "%");
        pgr_progress.setMax(max);
        pgr_progress.setProgress(current);
        // Storing both counts lets showLastMessages redraw the bar on a recreated view.
        if (null != mLoader) {
            mLoader.mLastStep = current;
            mLoader.mTotalSteps = max;
        }
    }

    /**
     * Turns the message red, stops the spinner and shows the error text in a Snackbar, using "---"
     * when the data has no "status". The Snackbar is skipped when there is no data or no attached
     * view.
     */
    private void showError(Bundle params) {
        lbl_sync_message.setText("Erro durante a sincronização");
        lbl_sync_message.setTextColor(Color.RED);
        if (null != mLoader) {
            mLoader.lastMessage = lbl_sync_message.getText().toString();
        }
        pgr_spinner.setIndeterminate(false);
        String txt = "";
        if ((null != params) && (null != getView())) {
            txt = params.getString("status", "---");
            Snackbar.make(getView(), txt, Snackbar.LENGTH_LONG).show();
        }
        List<DescricaoSync> list = mLoader.items;
        // itens ainda aguardando ou em execução passam a falha
        for (DescricaoSync item : list) {
            // Items already NEUTRAL, SUCCESS or WORKING keep their status.
            if ((item.status == DescricaoSync.STATUS_NEW) || (item.status == DescricaoSync.STATUS_START)) {
                item.status = DescricaoSync.STATUS_FAIL;
            }
        }
        // Redraws every row so that the items just marked as failed show the cross icon.
        updateItens();
    }

    /**
     * STATUS_START is one of the two states that showError turns into a failure.
     */
    private void showStartItem(int pTipoSync) {
        // The match is by tipo, so every item with that tipo changes, not only the first.
        List<DescricaoSync> list = mLoader.items;
        for (DescricaoSync item : list) {
            if (item.tipo == pTipoSync) {
                item.status = DescricaoSync.STATUS_START;
            }
        }
        // Redraws so the START icon and colour show immediately.
        updateItens();
    }

    /**
     * Marks matching items as STATUS_WORKING without redrawing; the new icon and colour appear
     * on the next updateItens call.
     */
    private void showWorkingItem(int pTipoSync) {
        List<DescricaoSync> list = mLoader.items;
        for (DescricaoSync item : list) {
            if (item.tipo == pTipoSync) {
                item.status = DescricaoSync.STATUS_WORKING;
            }
        }
    }

    /**
     * Updates every item whose tipo matches. Each RESULT_* code sets the STATUS_* of the same
     * name, and any other string sets STATUS_START; a missing "count" reads as 0.
     */
    private void showFinnishedItem(int pTipoSync, Bundle params) {
        // Reads the result code and count from the message data; the count is stored on every
        // matching item before its status is set.
        String status = params.getString("status");
        int count = params.getInt("count");
        List<DescricaoSync> list = mLoader.items;
        for (DescricaoSync item : list) {
            if (item.tipo == pTipoSync) {
                item.count = count;
                // A switch on a String compares its value with each RESULT_* constant using
                // equals.
                switch (status) {
                    case SyncBase.RESULT_START:
                        item.status = DescricaoSync.STATUS_START;
                        break;
                    case SyncBase.RESULT_SUCCESS:
                        item.status = DescricaoSync.STATUS_SUCCESS;
                        break;
                    case SyncBase.RESULT_FAIL:
                        item.status = DescricaoSync.STATUS_FAIL;
                        break;
                    case SyncBase.RESULT_NEUTRAL:
                        item.status = DescricaoSync.STATUS_NEUTRAL;
                        break;
                    default:
                        item.status = DescricaoSync.STATUS_START;
                        break;
                }
            }
        }
        updateItens();
    }

    /**
     * Looks up every widget in the inflated layout by id. This must run before any method that
     * touches the view fields.
     */
    private void setupScreen() {
        lbl_sync_status = (TextView) mContent.findViewById(R.id.lbl_syncpgr_status);
        lbl_sync_message = (TextView) mContent.findViewById(R.id.lbl_syncpgr_tipo);
        pgr_spinner = (ProgressBar) mContent.findViewById(R.id.sync_spinner);
        pgr_progress = (ProgressBar) mContent.findViewById(R.id.sync_progress);
        lbl_sync_percent = (TextView) mContent.findViewById(R.id.lbl_syncpgr_percent);
        lbl_sync_count = (TextView) mContent.findViewById(R.id.lbl_syncpgr_count);
        img_sync_status = (ImageView) mContent.findViewById(R.id.img_syncpgr_status);
        lbl_sync_title = (TextView) mContent.findViewById(R.id.title_syncpgr_wait);
        ico_item1 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok1);
        ico_item2 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok2);
        ico_item3 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok3);
        ico_item4 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok4);
        ico_item5 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok5);
        ico_item6 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok6);
        ico_item7 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok7);
        ico_item8 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok8);
        ico_item9 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok9);
        ico_item10 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok10);
        ico_item11 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok11);
        ico_item12 = (ImageView) mContent.findViewById(R.id.img_syncpgr_ok12);
        lbl_descr_item1 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item1);
        lbl_descr_item2 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item2);
        lbl_descr_item3 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item3);
        lbl_descr_item4 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item4);
        lbl_descr_item5 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item5);
        lbl_descr_item6 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item6);
        lbl_descr_item7 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item7);
        lbl_descr_item8 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item8);
        lbl_descr_item9 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item9);
        lbl_descr_item10 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item10);
        lbl_descr_item11 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item11);
        lbl_descr_item12 = (TextView) mContent.findViewById(R.id.lbl_syncpgr_item12);
    }

    /**
     * Shows the connecting texts, an empty bar at 0 of 100 and a spinning indeterminate spinner,
     * and hides the final status icon. All twelve rows are hidden, so rows with no matching item
     * stay hidden after updateItens.
     */
    private void limpaTela() {
        lbl_sync_status.setText("Conectando ao servidor mobile ...");
        lbl_sync_message.setText("Iniciando conexão ...");
        pgr_progress.setMax(100);
        pgr_progress.setProgress(0);
        lbl_sync_percent.setText("0%");
        lbl_sync_count.setText("0 / 0");
        pgr_spinner.setIndeterminate(true);
        img_sync_status.setVisibility(View.INVISIBLE);
        hideItens();
    }

    /**
     * INVISIBLE keeps each row's space in the layout, so rows do not shift when they are shown
     * later.
     */
    private void hideItens() {
        ico_item1.setVisibility(View.INVISIBLE);
        ico_item2.setVisibility(View.INVISIBLE);
        ico_item3.setVisibility(View.INVISIBLE);
        ico_item4.setVisibility(View.INVISIBLE);
        ico_item5.setVisibility(View.INVISIBLE);
        ico_item6.setVisibility(View.INVISIBLE);
        ico_item7.setVisibility(View.INVISIBLE);
        ico_item8.setVisibility(View.INVISIBLE);
        ico_item9.setVisibility(View.INVISIBLE);
        ico_item10.setVisibility(View.INVISIBLE);
        ico_item11.setVisibility(View.INVISIBLE);
        ico_item12.setVisibility(View.INVISIBLE);
        lbl_descr_item1.setVisibility(View.INVISIBLE);
        lbl_descr_item2.setVisibility(View.INVISIBLE);
        lbl_descr_item3.setVisibility(View.INVISIBLE);
        lbl_descr_item4.setVisibility(View.INVISIBLE);
        lbl_descr_item5.setVisibility(View.INVISIBLE);
        lbl_descr_item6.setVisibility(View.INVISIBLE);
        lbl_descr_item7.setVisibility(View.INVISIBLE);
        lbl_descr_item8.setVisibility(View.INVISIBLE);
        lbl_descr_item9.setVisibility(View.INVISIBLE);
        lbl_descr_item10.setVisibility(View.INVISIBLE);
        lbl_descr_item11.setVisibility(View.INVISIBLE);
        lbl_descr_item12.setVisibility(View.INVISIBLE);
    }

    /**
     * Numbers items from 1 in list order and draws each one. The partial and total lists each have
     * 10 items, filling rows 1 to 10 and leaving rows 11 and 12 hidden. Items beyond the twelfth
     * fall through setItem's switch and are not drawn.
     */
    private void updateItens() {
        int index = 0;
        for (DescricaoSync d : mLoader.items) {
            index++;
            setItem(index, d.status, d.pv_Descricao());
        }
    }

    /**
     * Status colours: START and WORKING orange, NEUTRAL blue, SUCCESS green, FAIL the app's
     * colorPrimary, anything else, including NEW, black.
     */
    private int getItemColorResource(int pStatus) {
        // Without an attached activity, the resource id itself is returned instead of a resolved
        // colour value.
        int color = android.R.color.black;
        switch (pStatus) {
            case DescricaoSync.STATUS_START:
                color = android.R.color.holo_orange_light;
                break;
            case DescricaoSync.STATUS_NEUTRAL:
                color = android.R.color.holo_blue_dark;
                break;
            case DescricaoSync.STATUS_SUCCESS:
                color = android.R.color.holo_green_dark;
                break;
            case DescricaoSync.STATUS_FAIL:
                color = R.color.colorPrimary;
                break;
            case DescricaoSync.STATUS_WORKING:
                color = android.R.color.holo_orange_light;
                break;
        }
        if (null == getActivity()) {
            return color;
        } else {
            return ContextCompat.getColor(getActivity().getApplicationContext(), color);
        }
    }

    /**
     * pNumItem picks one of the twelve rows; any number outside 1 to 12 matches no case and
     * changes nothing. Each case shows the row's icon and label, then sets the status icon, the
     * text and the status colour.
     */
    private void setItem(int pNumItem, int pStatus, String pTexto) {
        switch (pNumItem){
            case 1:
                ico_item1.setVisibility(View.VISIBLE);
                ico_item1.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item1.setVisibility(View.VISIBLE);
                lbl_descr_item1.setText(pTexto);
                lbl_descr_item1.setTextColor(getItemColorResource(pStatus));
                break;
            case 2:
                ico_item2.setVisibility(View.VISIBLE);
                ico_item2.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item2.setVisibility(View.VISIBLE);
                lbl_descr_item2.setText(pTexto);
                lbl_descr_item2.setTextColor(getItemColorResource(pStatus));
                break;
            case 3:
                ico_item3.setVisibility(View.VISIBLE);
                ico_item3.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item3.setVisibility(View.VISIBLE);
                lbl_descr_item3.setText(pTexto);
                lbl_descr_item3.setTextColor(getItemColorResource(pStatus));
                break;
            case 4:
                ico_item4.setVisibility(View.VISIBLE);
                ico_item4.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item4.setVisibility(View.VISIBLE);
                lbl_descr_item4.setText(pTexto);
                lbl_descr_item4.setTextColor(getItemColorResource(pStatus));
                break;
            case 5:
                ico_item5.setVisibility(View.VISIBLE);
                ico_item5.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item5.setVisibility(View.VISIBLE);
                lbl_descr_item5.setText(pTexto);
                lbl_descr_item5.setTextColor(getItemColorResource(pStatus));
                break;
            case 6:
                ico_item6.setVisibility(View.VISIBLE);
                ico_item6.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item6.setVisibility(View.VISIBLE);
                lbl_descr_item6.setText(pTexto);
                lbl_descr_item6.setTextColor(getItemColorResource(pStatus));
                break;
            case 7:
                ico_item7.setVisibility(View.VISIBLE);
                ico_item7.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item7.setVisibility(View.VISIBLE);
                lbl_descr_item7.setText(pTexto);
                lbl_descr_item7.setTextColor(getItemColorResource(pStatus));
                break;
            case 8:
                ico_item8.setVisibility(View.VISIBLE);
                ico_item8.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item8.setVisibility(View.VISIBLE);
                lbl_descr_item8.setText(pTexto);
                lbl_descr_item8.setTextColor(getItemColorResource(pStatus));
                break;
            case 9:
                ico_item9.setVisibility(View.VISIBLE);
                ico_item9.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item9.setVisibility(View.VISIBLE);
                lbl_descr_item9.setText(pTexto);
                lbl_descr_item9.setTextColor(getItemColorResource(pStatus));
                break;
            case 10:
                ico_item10.setVisibility(View.VISIBLE);
                ico_item10.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item10.setVisibility(View.VISIBLE);
                lbl_descr_item10.setText(pTexto);
                lbl_descr_item10.setTextColor(getItemColorResource(pStatus));
                break;
            case 11:
                ico_item11.setVisibility(View.VISIBLE);
                ico_item11.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item11.setVisibility(View.VISIBLE);
                lbl_descr_item11.setText(pTexto);
                lbl_descr_item11.setTextColor(getItemColorResource(pStatus));
                break;
            case 12:
                ico_item12.setVisibility(View.VISIBLE);
                ico_item12.setImageResource(getItemDrawableResource(pStatus));
                lbl_descr_item12.setVisibility(View.VISIBLE);
                lbl_descr_item12.setText(pTexto);
                lbl_descr_item12.setTextColor(getItemColorResource(pStatus));
                break;
        }
    }

    @NonNull
    @Override
    public Loader<SyncResult> onCreateLoader(int id, Bundle args) {
        // Runs only when the LoaderManager has no loader with this id. The args carry sync_type,
        // rede_interna and, when the fragment had arguments, venda_sync.
        return new AsyncSyncLoader(getContext(), args, mHandler);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<SyncResult> loader, SyncResult data) {
        // executado na thread UI, depois de loadInBackground ter executado
        pgr_spinner.setVisibility(View.INVISIBLE);
        // A Resultado of Sucesso picks the double-check icon; any other result picks the cross.
        img_sync_status.setBackground(ContextCompat.getDrawable(getActivity().getApplicationContext(),
                ((data.Resultado == SyncResult.TipoResultado.Sucesso) ? R.drawable.ic_done_all_black_24dp : R.drawable.ic_clear_black_24dp)));
        img_sync_status.setVisibility(View.VISIBLE);
        // The title text is also stored in lastMessage, so a recreated view shows it in the
        // message label through showLastMessages.
        lbl_sync_title.setText("Finalizado");
        if(null != mLoader) {
            mLoader.lastMessage = lbl_sync_title.getText().toString();
        }
    }

    /**
     * Neither the fragment nor the loader holds any resource that needs releasing when the loader
     * is reset.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<SyncResult> loader) {
    }

    /**
     * Icon per status: NEUTRAL the dots, SUCCESS the double check, FAIL the cross; NEW, START,
     * WORKING and any other value share the adjust icon.
     */
    private int getItemDrawableResource(int pStatus){
        // NEUTRAL, SUCCESS and FAIL each return their own icon; every other value falls out of the
        // switch to the adjust icon.
        switch (pStatus){
            case DescricaoSync.STATUS_NEUTRAL:
                return R.drawable.ic_more_horiz_black_24dp;
            case DescricaoSync.STATUS_SUCCESS:
                return R.drawable.ic_done_all_black_24dp;
            case DescricaoSync.STATUS_FAIL:
                return R.drawable.ic_clear_black_24dp;
        }
        return R.drawable.ic_adjust_black_24dp;
    }

    /**
     * As a static nested class, it holds no implicit reference to the fragment. It reaches the
     * screen only through the mCaller Handler, while the fragment reads and writes its private
     * fields directly, which Java allows from within the outer class.
     */
    private static class AsyncSyncLoader extends AsyncTaskLoader<SyncResult> {


        /**
         * Bundle from onCreateView that setupItens and loadInBackground read the sync type,
         * network flag and sale id from.
         */
        private Bundle mParams;
        /**
         * The Handler of the fragment's current view; it is replaced each time the view is
         * recreated.
         */
        private Handler mCaller;
        /**
         * Handler given to the sync job. Its forwarding can be re-pointed without the job ever
         * seeing the change.
         */
        private Handler mInternalHandler;
        private String lastMessage;
        private String lastStatus;
        private int mSyncType;
        private boolean mRedeInterna;
        /**
         * Item rows for this run. Only the fragment's handler methods change their status and
         * count, and they do so on the main thread.
         */
        public List<DescricaoSync> items;
        /**
         * The last result, cached so onStartLoading can deliver it again without running the sync.
         */
        private SyncResult mResult;
        private final InterestingConfigChanges mLastConfig = new InterestingConfigChanges();
        /**
         * Last step and total drawn by updateProgress, kept for redrawing.
         */
        private int mLastStep;
        private int mTotalSteps;

        /**
         * The item list is built here, before any load runs, so the first updateItens can already
         * draw every row in the NEW state.
         */
        AsyncSyncLoader(Context context, Bundle params, Handler caller) {
            super(context);
            mParams = params;
            mCaller = caller;
            setupInternalHandler();
            setupItens();
        }

        private void setupInternalHandler() {
            // Created inside onCreateLoader, so it runs on the main thread. It copies what, arg1,
            // arg2 and data into a fresh Message, because the received Message is still being
            // dispatched and is recycled afterwards. Messages are dropped while no caller is set.
            mInternalHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (null == mCaller) {
                        return;
                    }
                    Message ret = mCaller.obtainMessage();
                    ret.what = msg.what;
                    ret.arg1 = msg.arg1;
                    ret.arg2 = msg.arg2;
                    ret.setData(msg.getData());
                    mCaller.sendMessage(ret);
                }
            };
        }

        /**
         * Messages forwarded after this call go to the new Handler; messages already queued on the
         * old one stay there.
         */
        void setExternalHandler(Handler caller){
            mCaller = caller;
        }

        private void setupItens() {
            // A missing sync_type reads as -1 and a missing rede_interna reads as false.
            mSyncType = mParams.getInt("sync_type", -1);
            mRedeInterna = mParams.getBoolean("rede_interna", false);
            items = new ArrayList<>();

            // Each branch fills the rows for one sync type, starting each item as NEW with count
            // 0. A type that matches no branch leaves the list empty, so no rows are drawn.
            if (mSyncType == SyncFragment.SYNC_ENVIAR_DADOS) {                  // Somente envia dados
                //adiciona aqui os itens do envio de dados
                items.add(new DescricaoSync(SyncBase.SYNCITEM_SEND_VENDAS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_SEND_CLIENTES, DescricaoSync.STATUS_NEW, 0));
            } else if (mSyncType == 1) {                                        // Envia somente uma venda
                // A missing sale id reads as 0. The single item is created with count 1 and
                // carries that id.
                long idVenda = mParams.getLong("venda_sync", 0);
                //adiciona aqui os itens da sincronização de uma venda
                items.add(new DescricaoSync(SyncBase.SYNCITEM_SEND_VENDAS, DescricaoSync.STATUS_NEW, 1, idVenda));
            } else if (mSyncType == SyncFragment.SYNC_PARCIAL) {                // Sincronização parcial
                //adiciona aqui os itens da sincronização

                items.add(new DescricaoSync(SyncBase.SYNCITEM_CIDADES, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_ROTAS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_CLIENTES, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_FABRICANTES, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_GRUPOS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_PRODUTOS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_PAGAMENTO, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_VENDAS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_FATURAS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_IMAGENS, DescricaoSync.STATUS_NEW, 0));
            } else if (mSyncType == SyncFragment.SYNC_TOTAL) {                  // Sincronização total
                //adiciona aqui os itens da sincronização
                items.add(new DescricaoSync(SyncBase.SYNCITEM_WIPEOUT, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_CIDADES, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_ROTAS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_CLIENTES, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_FABRICANTES, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_GRUPOS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_PRODUTOS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_PAGAMENTO, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_FATURAS, DescricaoSync.STATUS_NEW, 0));
                items.add(new DescricaoSync(SyncBase.SYNCITEM_IMAGENS, DescricaoSync.STATUS_NEW, 0));
            }
        }

        @Override
        public SyncResult loadInBackground() {
            // Runs on a worker thread. The chosen job reports through mInternalHandler, whose
            // messages reach the main thread, and returns its SyncResult. The plain send passes
            // sale id 0, while type 1 passes the stored venda_sync. An unmatched type returns
            // null.
            switch (mSyncType) {
                case SyncFragment.SYNC_ENVIAR_DADOS:
                    mResult = new SendData(mInternalHandler, getContext()).doSync(0, mRedeInterna);
                    break;
                case 1:
                    mResult = new SendData(mInternalHandler, getContext()).doSync(mParams.getLong("venda_sync"), mRedeInterna);
                    break;
                case SyncFragment.SYNC_PARCIAL:
                    mResult = new PartialSync(mInternalHandler, getContext()).doSync(mRedeInterna);
                    break;
                case SyncFragment.SYNC_TOTAL:
                    mResult = new TotalSync(mInternalHandler, getContext()).doSync(mRedeInterna);
                    break;
                default:
                    mResult = null;
            }
            return mResult;
        }

        @Override
        public void deliverResult(SyncResult result) {
            // A result that arrives after a reset is handed to onReleaseResources. That method is
            // empty, so this call and the one below have no effect as the code stands.
            if (isReset() && (result != null)) {
                onReleaseResources(result);
            }

            // Cached so onStartLoading can redeliver it without running the sync again.
            mResult = result;

            // A result is passed on to onLoadFinished only while the loader is started; otherwise
            // it stays cached in mResult until the next onStartLoading.
            if (isStarted()) {
                super.deliverResult(result);
            }

            if (result != null) {
                onReleaseResources(result);
            }
        }

        @Override
        protected void onStartLoading() {
            // Delivering the cached result at once lets a returning screen redraw the finished
            // state through onLoadFinished.
            if (mResult != null) {
                deliverResult(mResult);
            }
            // Called on every start so the stored configuration stays current; a true result
            // forces a new load, which runs the whole sync again. The first start always reports
            // a change, so the sync runs once; a sync still running when the screen comes back
            // is not started again.
            boolean configChange = mLastConfig.applyNewConfig(getContext().getResources());

            // takeContentChanged reports whether onContentChanged was called while the loader was
            // stopped, and clears that flag.
            if (takeContentChanged() || configChange) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // A running sync is not cancelled while the screen is away: its result is kept and
            // delivered when the screen comes back.
        }

        @Override
        public void onCanceled(SyncResult data) {
            // A load cancelled by onReset ends up here with its result, which is passed to the
            // empty release hook.
            super.onCanceled(data);
            onReleaseResources(data);
        }

        @Override
        protected void onReset() {
            // Cancels any running load, then hands the cached result to the release hook; mResult
            // itself is left in place.
            super.onReset();
            cancelLoad();
            if (null != mResult) {
                onReleaseResources(mResult);
            }
        }

        /**
         * Empty hook called wherever a result is discarded or replaced; it currently frees
         * nothing.
         */
        void onReleaseResources(SyncResult data) {
        }

    }

}
