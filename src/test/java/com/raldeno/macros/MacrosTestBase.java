package com.raldeno.macros;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import com.orm.SugarContext;
import com.orm.SugarDb;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.SyncServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.AlertDialog;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Runs the app the way a user does: MainActivity launched by Robolectric, screens opened from the
 * drawer, views clicked, background work waited for on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MacrosTestBase
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SyncServer server;

    /**
     * Starts the stand-in sync server on a free port over a fresh copy of its data and points the
     * app's settings at it, with the device key the user types in Settings.
     */
    protected void startServer(String deviceKey) throws IOException
    {
        File data = Files.createTempDirectory("syncdata").toFile();
        for (File f : new File("stubs/server/data").listFiles())
            if (!f.getName().equals("journal.txt"))
                Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new SyncServer(0, data);
        server.start();
        prefs().edit()
                .putString("remote_host", "127.0.0.1")
                .putString("remote_port", Integer.toString(server.getPort()))
                .putString("device_key", deviceKey)
                .apply();
    }

    /** Runs a sync from the drawer's sync screen (the radio button picks its type) to its end. */
    protected void sync(int tipoId)
    {
        drawer(R.id.drawer_sync);
        click(tipoId);
        click(R.id.btn_sync_iniciar);
        waitFor("the sync to end", () -> "Finalizado".equals(text(R.id.title_syncpgr_wait)));
    }

    protected MainActivity launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The system kills the app in the background and restores it: a new activity from the saved state. */
    protected void recreate()
    {
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        MacrosCache.getInstance().invalidateItensVenda(); // a new process has no sale items cached
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        idle();
    }

    @After
    public void closeActivity()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        if (server != null)
            server.stop();
        // FileProvider keeps the folders it resolved in a static cache; each test's app has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    protected static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background loaders and syncs finish: idles the main looper until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end)
        {
            idle();
            if (condition.getAsBoolean())
                return;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Holds the database on the main thread: a screen opened now keeps loading until it is released. */
    protected static SQLiteDatabase holdDatabase()
    {
        SQLiteDatabase db = ReflectionHelpers.<SugarDb>callInstanceMethod(SugarContext.getSugarContext(), "getSugarDb").getDB();
        db.beginTransaction();
        return db;
    }

    /**
     * While the screen's load waits on the held database the user leaves the app; the load ends
     * cancelled; the user comes back: the screen goes on loading, with no empty list meanwhile.
     */
    protected void leaveAndReturnDuringLoad(SQLiteDatabase held)
    {
        AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>) LoaderManager.getInstance(screen()).getLoader(R.id.list);
        controller.pause().stop();
        held.setTransactionSuccessful(); // what the screen saved meanwhile stays
        held.endTransaction();
        waitFor("the cancelled load to end", () -> !loader.isLoadInBackgroundCanceled());
        // The cancelled load filled the caches: the reload reads the held database again.
        MacrosCache.getInstance().invalidateProdutos();
        MacrosCache.getInstance().invalidatePrePagamentos();
        held.beginTransaction();
        controller.restart().resume();
        idle();
        assertTrue("still loading on return", screen().getView().findViewById(R.id.progress_container_id).getVisibility() == View.VISIBLE);
        held.setTransactionSuccessful();
        held.endTransaction();
    }

    protected void drawer(int itemId)
    {
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected Fragment screen()
    {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected String text(int id)
    {
        View v = activity.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    protected void click(int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Every text shown on the screen and in an open dialog, joined with new lines. */
    protected String screenTexts()
    {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb)
    {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The rows of the screen's list (R.id.list, a RecyclerView), each bound as the user scrolls to it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected List<View> listRows()
    {
        RecyclerView rv = screen().getView().findViewById(R.id.list);
        RecyclerView.Adapter a = rv.getAdapter();
        List<View> views = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++)
        {
            RecyclerView.ViewHolder vh = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(vh, i);
            views.add(vh.itemView);
        }
        return views;
    }

    /** The first row of the screen's list showing that text. */
    protected View rowWith(String text)
    {
        for (View v : listRows())
        {
            StringBuilder sb = new StringBuilder();
            collect(v, sb);
            if (sb.toString().contains(text))
                return v;
        }
        throw new AssertionError("no row with " + text);
    }

    protected void tapRow(String text)
    {
        rowWith(text).performClick();
        idle();
    }

    protected void longTapRow(String text)
    {
        rowWith(text).performLongClick();
        idle();
    }

    /** A toolbar menu item, as the user taps it (the screen's fragment gets it when the activity does not). */
    protected void tapMenu(int id)
    {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected static String dialogTitle()
    {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    /** Taps the item with that label in the list of the latest dialog (android.app or appcompat AlertDialog). */
    protected static void tapDialogItem(String label)
    {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(lv.getAdapter().getItem(i))))
            {
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no dialog item " + label);
    }

    /** Taps the button with that label of the latest dialog (an android.app.AlertDialog). */
    protected static void tapDialogButton(String label)
    {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which = -3; which <= -1; which++)
            if (label.contentEquals(d.getButton(which).getText()))
            {
                d.getButton(which).performClick();
                idle();
                return;
            }
        throw new AssertionError("no dialog button " + label);
    }

    /** The text of the Snackbar shown last; the clock then runs on until it is gone. */
    protected String latestSnackbar()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView t = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        String text = t == null ? null : t.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return text;
    }
}
