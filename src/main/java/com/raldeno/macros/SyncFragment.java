/*
 * Lets the user pick a sync type and whether to try the internal network, then hands both to the
 * host activity. onCreateView inflates the layout and keeps it in mContent, and the start button's
 * click reads the radio group and checkbox from it. onAttach requires the host to implement
 * OnSyncFragmentInteractionListener. onResume also casts the host to MacrosFragment to set the
 * title and hide the FAB, so the host must implement both interfaces.
 */
package com.raldeno.macros;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.raldeno.macros.interfaces.MacrosFragment;

/**
 * Lets the user choose a sync type (send data, partial or total) and the network to use. Starting
 * a sync is handed to the host activity, which opens SyncProgressFragment.
 */
public class SyncFragment extends Fragment
{
    // Sync types as SyncProgressFragment runs them
    public static final int SYNC_ENVIAR_DADOS = 0;
    public static final int SYNC_PARCIAL = 2;
    public static final int SYNC_TOTAL = 3;

    private OnSyncFragmentInteractionListener mListener;
    private View mContent;

    public static SyncFragment newInstance()
    {
        return new SyncFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Kept in a field because iniciarSync looks up the radio group and checkbox from it when
        // the button is clicked.
        mContent = inflater.inflate(R.layout.fragment_sync, container, false);

        Button btnIniciar = (Button) mContent.findViewById(R.id.btn_sync_iniciar);
        btnIniciar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                iniciarSync();
            }
        });

        return mContent;
    }

    private void iniciarSync()
    {
        RadioGroup rgTipo = (RadioGroup) mContent.findViewById(R.id.rg_sync_tipo);
        CheckBox chkRedeInterna = (CheckBox) mContent.findViewById(R.id.chk_sync_rede_interna);

        int syncType;
        // Any id other than the send and total buttons falls to the default, including -1 when
        // nothing is checked, so partial is the fallback.
        switch (rgTipo.getCheckedRadioButtonId())
        {
            case R.id.rb_sync_enviar:
                syncType = SYNC_ENVIAR_DADOS;
                break;
            case R.id.rb_sync_total:
                syncType = SYNC_TOTAL;
                break;
            default:
                syncType = SYNC_PARCIAL;
        }

        // Null only after onDetach, so a click that arrives after detaching does nothing.
        if (mListener != null)
        {
            mListener.onSyncFragmentInteraction(syncType, chkRedeInterna.isChecked());
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnSyncFragmentInteractionListener)
        {
            mListener = (OnSyncFragmentInteractionListener) context;
        }
        else
        {
            // Fails at attach time, so a wrong host shows up as soon as the fragment is added
            // rather than on the first click.
            throw new RuntimeException(context.toString()
                    + " must implement OnSyncFragmentInteractionListener");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Throws ClassCastException if the host does not implement MacrosFragment.
        MacrosFragment _parent = (MacrosFragment) getActivity();
        _parent.setActiveFragment(R.layout.fragment_sync);
        _parent.setTitulo("Sincronização");
        _parent.showFAB(false);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the reference to the activity so the fragment does not hold it once detached.
        mListener = null;
    }

    /**
     * Implemented by the host activity, which starts the sync of the given type (0 send data,
     * 2 partial, 3 total); tryLocal asks for the internal network (local_host / local_port).
     */
    public interface OnSyncFragmentInteractionListener
    {
        void onSyncFragmentInteraction(int syncType, boolean tryLocal);
    }
}
