/*
 * Builds the home dashboard in one pass when the view is created. loadInfo fills labels from
 * default shared preferences, an optional logo file and ORM row counts. loadChart sums every
 * stored sale into money totals and two pie charts. setupAlarm schedules a repeating sync
 * broadcast. All three write into mContent and loadChart also uses valFormat, so both fields must
 * be set before these calls. onResume then gives the host activity the active screen id and title,
 * and shows its floating button.
 */
package com.raldeno.macros;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raldeno.macros.interfaces.MacrosFragment;
import com.raldeno.macros.model.Cidade;
import com.raldeno.macros.model.Cliente;
import com.raldeno.macros.model.Fabricante;
import com.raldeno.macros.model.Fatura;
import com.raldeno.macros.model.Grupo;
import com.raldeno.macros.model.Produto;
import com.raldeno.macros.model.Rota;
import com.raldeno.macros.model.Venda;
import com.raldeno.macros.sync.AlarmSync;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.orm.query.Select;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; every helper finds its widgets through it, so it must be
     * assigned before any of them runs.
     */
    private View mContent;
    private DecimalFormat valFormat;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives configuration changes, but onCreateView still runs again
        // for the new activity, so counts, charts and the alarm are all rebuilt each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContent = inflater.inflate(R.layout.fragment_home, container, false);

        // Two decimals with digit grouping, using the default locale's separators; for example
        // 1234.5 becomes 1,234.50 in an English locale.
        valFormat = new DecimalFormat("#,##0.00");

        this.loadInfo();

        this.loadChart();

        // Runs on every view creation, so the alarm is registered again each time the home screen
        // is built.
        this.setupAlarm();



        return mContent;
    }

    private void loadInfo() {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        TextView tv = (TextView) mContent.findViewById(R.id.lbl_home_ownername);
        tv.setText(_prefs.getString("owner_name","<NAO CONFIGURADO>"));

        tv = mContent.findViewById(R.id.lbl_home_stq_local);
        tv.setText(_prefs.getString("estoque_local","<Não definido>"));

        tv = mContent.findViewById(R.id.lbl_home_stq_matriz);
        tv.setText(_prefs.getString("estoque_matriz","<Não definido>"));


        File foto = new File(getActivity().getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "logo.png");
        // When logo.png exists in the app's external pictures folder it replaces the owner-name
        // label; otherwise the image view is hidden and the name stays visible.
        if(foto.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(foto.getAbsolutePath());
            ImageView iv = mContent.findViewById(R.id.imgLogo);
            iv.setImageBitmap(bitmap);
            mContent.findViewById(R.id.lbl_home_ownername).setVisibility(View.GONE);
        } else {
            mContent.findViewById(R.id.imgLogo).setVisibility(View.GONE);
        }

        // Called before the Select and count queries below so the ORM has created its tables
        // first.
        forceDatabaseCreation();

        // Route descriptions are joined with ", " and the trailing separator is trimmed, so routes
        // A and B give "A, B"; with no routes the label is empty.
        List<Rota> rotas = Select.from(Rota.class).list();
        String rt_str = "";
        for( Rota r : rotas ) {
            rt_str += (r.descricao + ", ");
        }
        if( rt_str.endsWith(", ") )
            rt_str = rt_str.substring(0, rt_str.length()-2);
        tv = mContent.findViewById(R.id.lbl_home_rotas);
        tv.setText(rt_str);

        // Each count call with a null where clause and null arguments counts every row of that
        // class's table.
        long qtde = Cliente.count(Cliente.class,null,null);
        tv = mContent.findViewById(R.id.lbl_home_qtde_clientes);
        tv.setText(String.format(Locale.FRANCE, "%d", qtde));
        qtde = Rota.count(Rota.class,null,null);
        tv = mContent.findViewById(R.id.lbl_home_qtde_rotas);
        tv.setText(String.format(Locale.FRANCE, "%d", qtde));
        qtde = Cidade.count(Cidade.class,null,null);
        tv = mContent.findViewById(R.id.lbl_home_qtde_cidades);
        tv.setText(String.format(Locale.FRANCE, "%d", qtde));
        qtde = Produto.count(Produto.class,null,null);
        tv = mContent.findViewById(R.id.lbl_home_qtde_produtos);
        tv.setText(String.format(Locale.FRANCE, "%d", qtde));
        qtde = Grupo.count(Grupo.class, null, null);
        tv = mContent.findViewById(R.id.lbl_home_qtde_grupos);
        tv.setText(String.format(Locale.FRANCE, "%d", qtde));
        qtde = Fabricante.count(Fabricante.class, null, null);
        tv = mContent.findViewById(R.id.lbl_home_qtde_fabricantes);
        tv.setText(String.format(Locale.FRANCE, "%d", qtde));
        qtde = Venda.count(Venda.class,null,null);
        tv = mContent.findViewById(R.id.lbl_home_qtde_vendas);
        tv.setText(String.format(Locale.FRANCE, "%d", qtde));
        qtde = Fatura.count(Fatura.class,null,null);
        tv = mContent.findViewById(R.id.lbl_home_qtde_faturas);
        tv.setText(String.format(Locale.FRANCE, "%d", qtde));

        // A stored time of zero or less, including the default 0 when the key is absent, shows
        // "Nunca"; any other value is read as epoch milliseconds and formatted by
        // Utils.formatDateHour.
        long lastSync = _prefs.getLong("last_sync_basic",0);
        tv = mContent.findViewById(R.id.lbl_home_lastsync_basic);
        tv.setText(lastSync<=0?"Nunca":Utils.formatDateHour(new Date(lastSync)));
        lastSync = _prefs.getLong("last_sync_total",0);
        tv = mContent.findViewById(R.id.lbl_home_lastsync_total);
        tv.setText(lastSync<=0?"Nunca":Utils.formatDateHour(new Date(lastSync)));
        lastSync = _prefs.getLong("last_sync_vendas",0);
        tv = mContent.findViewById(R.id.lbl_home_lastsync_vendas);
        tv.setText(lastSync<=0?"Nunca":Utils.formatDateHour(new Date(lastSync)));

    }

    // Touches a table so the ORM creates the database schema
    private void forceDatabaseCreation() {
        Rota.findById(Rota.class, 1);
    }

    /**
     * Puts each sale in one of three groups by the sign of diferenca. The group counts feed
     * grafico1, the valor sums feed grafico2, and the difference totals feed the money labels.
     */
    private void loadChart() {
        double totalGeral = 0;
        double totalDesconto = 0;
        double totalAcrescimo = 0;
        double difAcrescimo = 0;
        double difDesconto = 0;

        double totalVenda = 0;

        int count = 0;
        int countDesconto = 0;
        int countAcrescimo = 0;

        // listAll loads every sale into memory at once, so the cost grows with the number of
        // stored sales.
        List<Venda> vendas = Venda.listAll(Venda.class);

        // A positive diferenca counts as an increase, a negative one as a discount, zero as
        // normal; totalGeral adds every sale's valor.
        for( Venda v : vendas ) {
            totalGeral += v.valor;
            if( v.diferenca > 0 ) {
                difAcrescimo+=v.diferenca;
                totalAcrescimo+= v.valor;
                countAcrescimo ++;
            } else if(v.diferenca < 0) {
                difDesconto +=v.diferenca;
                totalDesconto+=v.valor;
                countDesconto ++;
            } else {
                count ++;
                totalVenda += v.valor;
            }
        }
        // Discount differences add up as negatives, so they are flipped for display and for the
        // balance; diferenca values of -5 and -3 give difDesconto 8. totalDesconto is flipped only
        // when its summed valor is negative.
        if( difDesconto < 0 )
            difDesconto *= -1;
        if( totalDesconto < 0 )
            totalDesconto *= -1;

        grafico1(count,countAcrescimo,countDesconto);
        grafico2(totalVenda, totalAcrescimo, totalDesconto);

        // The balance is increases minus discounts: difAcrescimo 10 and difDesconto 8 give 2,
        // shown in blue. A negative balance turns red, and zero keeps the layout's default color.
        double saldo = difAcrescimo - difDesconto;

        TextView lbl = mContent.findViewById(R.id.lbl_home_totalvendas);
        lbl.setText(valFormat.format(totalGeral));
        lbl = mContent.findViewById(R.id.lbl_home_totalacrescimo);
        lbl.setText(valFormat.format(difAcrescimo));
        lbl = mContent.findViewById(R.id.lbl_home_totaldesconto);
        lbl.setText(valFormat.format(difDesconto));
        lbl = mContent.findViewById(R.id.lbl_home_saldo);
        lbl.setText(valFormat.format(saldo));

        if(saldo > 0 ) {
            lbl.setTextColor(Color.BLUE);
        } else if( saldo < 0 ) {
            lbl.setTextColor(Color.RED);
        }

    }

    /**
     * Pie of how many sales fall in each group, shown as percentages. The entry indexes 0 to 2
     * match the three labels in the same order.
     */
    private void grafico1(int count, int countAcrescimo, int countDesconto) {

        PieChart chart = (PieChart) mContent.findViewById(R.id.chartDifPie1);

        // Only the sum is checked, so a single non-empty group is enough to draw the chart; with
        // no sales at all the chart is hidden.
        if( (count+countAcrescimo+countDesconto) <= 0 ) {
            chart.setVisibility(View.GONE);
            return;
        }

        List<Entry> entries = new ArrayList<Entry>();
        entries.add(new Entry((float)count,0));
        entries.add(new Entry((float)countAcrescimo,1));
        entries.add(new Entry((float)countDesconto,2));

        List<String> labels = new ArrayList<String>();
        labels.add("Normal");
        labels.add("Acrésc.");
        labels.add("Desc.");

        PieDataSet dataSet = new PieDataSet(entries, "Vendas");
        dataSet.setSliceSpace(2);

        // Colors from several preset palettes are appended in order. With three slices only the
        // first few colors of the list are used.
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);

        final PieData data = new PieData(labels, dataSet);
        chart.setUsePercentValues(true);

        chart.setDescription("");
        chart.setNoDataTextDescription("Sem dados");

        chart.setData(data);
        chart.invalidate(); // refresh

    }

    /**
     * Same layout as grafico1, but the slices hold valor totals per group and show raw values
     * rather than percentages. The chart is hidden when the three totals add up to zero or less.
     */
    private void grafico2(double vendas, double tAcrescimo, double tDesconto) {

        PieChart chart2 = (PieChart) mContent.findViewById(R.id.chartDifPie2);

        if( (vendas+tAcrescimo+tDesconto) <= 0 ) {
            chart2.setVisibility(View.GONE);
            return;
        }

        List<Entry> entries = new ArrayList<Entry>();
        entries.add(new Entry((float)vendas,0));
        entries.add(new Entry((float)tAcrescimo,1));
        entries.add(new Entry((float)tDesconto,2));

        List<String> labels = new ArrayList<String>();
        labels.add("Normal");
        labels.add("Acrésc.");
        labels.add("Desc.");

        PieDataSet dataSet = new PieDataSet(entries, "Vendas");
        dataSet.setSliceSpace(2);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);

        final PieData data = new PieData(labels, dataSet);
        chart2.setData(data);
        chart2.setDescription("");
        chart2.setNoDataTextDescription("Sem dados");
        chart2.setUsePercentValues(false);

        chart2.invalidate(); // refresh
    }

    /**
     * sync_type and sync_frequency are stored as strings and parsed here, so a non-numeric value
     * throws NumberFormatException. Only type 2 schedules anything, and a frequency of zero or
     * less skips scheduling.
     */
    private void setupAlarm() {
        SharedPreferences _prefs =
                PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        int type = Integer.parseInt(_prefs.getString("sync_type", "2"));

        if( type == 2 ) {
            int freq = Integer.parseInt(_prefs.getString("sync_frequency", "180"));

            if( freq <= 0 )
                return;

            // Converts minutes to milliseconds; the default of 180 minutes gives 10,800,000 ms,
            // which is three hours.
            long frequency = freq * 60 * 1000;

            Intent alarm = new Intent(getActivity(), AlarmSync.class);
            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

            // The same context, request code 0 and an equal Intent give an equal PendingIntent on
            // every call, so scheduling again replaces the earlier alarm instead of adding
            // another.
            PendingIntent pAlarm = PendingIntent.getBroadcast(getActivity(), 0, alarm, PendingIntent.FLAG_IMMUTABLE);
            // ELAPSED_REALTIME counts time since boot and does not wake the device. The first
            // delivery is one interval from now and later ones come roughly every interval,
            // because inexact repeating lets the system batch them.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + frequency, frequency, pAlarm);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws ClassCastException if the host activity does not implement
        // MacrosFragment; unlike the about screen, the floating button is shown here.
        MacrosFragment _parent = (MacrosFragment) getActivity();
        _parent.setActiveFragment(R.layout.fragment_home);
        _parent.setTitulo("Macros");
        _parent.showFAB(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
