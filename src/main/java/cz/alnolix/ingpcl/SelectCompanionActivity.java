/*
 * Lets the user choose a paired Bluetooth payment terminal and, depending on the enableHale
 * resource, a taximeter and a TPD device, then stores the choices in preferences and in the static
 * fields of General. onCreate binds IngCZService and asks for Bluetooth if it is off. Once the
 * service is bound and Bluetooth is on, PCL is started once and the lists are rebuilt.
 * drawBaseLayout builds the radio buttons, and refreshRadioGroups puts them in their groups and
 * pre-checks the saved addresses. oKOnClick reads the checked buttons back by using each button id
 * as the child index, which only works because ids are assigned in insertion order starting at 0.
 */
package cz.alnolix.ingpcl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import cz.alnolix.ingpcl.services.BluetoothTerminal;
import cz.alnolix.ingpcl.services.IngCZService;
import cz.alnolix.ingpcl.services.IngCZService.PclLog;
import cz.alnolix.ingpcl.services.IngServiceBinding;
import cz.alnolix.ingpcl.services.IngServiceConnection;
import cz.alnolix.ingpcl.taxi.General;
import cz.alnolix.ingpcl.utils.BTComparator;
import cz.alnolix.ingpcl.utils.Preferences;
import cz.alnolix.mposservice.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectCompanionActivity extends Activity implements OnCheckedChangeListener,IngServiceBinding {

    // MAC prefixes of Ingenico terminals
    public static final String INGENICO_MAC1 = "54:7F:54";
    /**
     * Matched with startsWith against each bonded device address, so "54:7F:54:12:34:56" matches
     * the first prefix and is hidden from the taxi and TPD lists while General.filterMode is set.
     */
    public static final String INGENICO_MAC2 = "00:03:81";
    public static final String INGENICO_MAC3 = "00:7F:54";

    /**
     * Boolean extras read in onCreate: the first enables auto-confirm of a saved terminal and a
     * hand-off to MainActivity; the second skips General.makeDefault.
     */
    public static final String INTENT_APP_AUTO_START = "app_auto";
    public static final String INTENT_FROM_SETTINGS = "settings";

    /**
     * Rebound on every drawBaseLayout call to groups in the new content view; mTaxisGroup stays
     * null in the non-Hale layout, and every use checks for that.
     */
    private RadioGroup mCompsGroup,mTaxisGroup,mTpdsGroup;
    /**
     * Filled nowhere in this class (each redraw clears them), so the groups end up holding only
     * the paired-device buttons.
     */
    private List<RadioButton> mTaxiButtonList,mCompButtonList,mTpdsButtonList;
    /**
     * Buttons rebuilt on each drawBaseLayout; a button's id equals its position in its list, and
     * its tag holds the BluetoothDevice.
     */
    private List<RadioButton> mTaxiPairedList,mCompPairedList,mTpdsPairedList;

    private Preferences pref;

    /**
     * pclStarted makes sure startPCL runs at most once, whichever of the bind callback or the
     * Bluetooth enable result comes last; it also gates stopPCL in onDestroy.
     */
    private boolean mTaxisEnabled,mTpdsEnabled,pclStarted,btEnabled,autoSkip;
    private BluetoothAdapter mBTAdapter;
    private IngServiceConnection mServiceConnection;

    /**
     * Drives the "no taxis" checkbox: a checked box disables every taxi button and drops the taxi
     * requirement from canClickOK, so OK is re-evaluated straight away.
     */
    private CompoundButton.OnCheckedChangeListener noTaxiCheck=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mTaxisEnabled=!isChecked;
            if(mTaxisGroup!=null) {
                for(int i=0;i<mTaxisGroup.getChildCount();i++){
                    ((RadioButton)mTaxisGroup.getChildAt(i)).setEnabled(!isChecked);
                }
            }
            checkAndEnableOKButton();
        }
    };
    /**
     * Same as noTaxiCheck, but for the TPD group and mTpdsEnabled.
     */
    private CompoundButton.OnCheckedChangeListener noTpdsCheck=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mTpdsEnabled=!isChecked;
            if(mTpdsGroup!=null) {
                for(int i=0;i<mTpdsGroup.getChildCount();i++){
                    ((RadioButton)mTpdsGroup.getChildAt(i)).setEnabled(!isChecked);
                }
            }
            checkAndEnableOKButton();
        }
    };
    
    /**
     * Calls BluetoothDevice.createBond by reflection; any reflection failure, or a null result
     * when unboxed, reaches oKOnClick as an exception.
     */
    private boolean createBond(BluetoothDevice btDevice) throws Exception
    {
        Class<?> deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
        Method createBondMethod = deviceClass.getMethod("createBond");

        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    protected boolean mBound = false;
    protected IngCZService ingCzService = null;


    private void initService()
    {
        // The callbacks activityBindService and activityUnbindService of IngServiceBinding are
        // expected to come through this connection; exportService is passed on as it is.
        mServiceConnection = new IngServiceConnection(this, getResources().getBoolean(R.bool.exportService));

        Intent intent = new Intent(this, IngCZService.class);
        PclLog.w(SelectCompanionActivity.this, "Ing-serv", "bind");
        // BIND_AUTO_CREATE creates the service if needed; the bind completes later, so nothing
        // here can use ingCzService yet.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    private void releaseService()
    {
        PclLog.w(SelectCompanionActivity.this, "Ing-serv", "unbind");
        // Unbinds the connection made in initService; onDestroy calls it unconditionally.
        unbindService(mServiceConnection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before binding so the first bind or Bluetooth result is what starts PCL.
        pclStarted=false;

        initService();

        super.onCreate(savedInstanceState);

        pref=new Preferences(this);

        mBTAdapter    = BluetoothAdapter.getDefaultAdapter();

        // ask the user to enable BT if it is off
        if (!mBTAdapter.isEnabled())
        {
            btEnabled = false;

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is not checked in onActivityResult, so any RESULT_OK arriving there
            // counts as Bluetooth being enabled.
            startActivityForResult(enableBtIntent, 1);
        }
        else    btEnabled=true;

        Intent intent = getIntent();
        autoSkip = intent.getBooleanExtra(INTENT_APP_AUTO_START, false);
        boolean fromSettings = intent.getBooleanExtra(INTENT_FROM_SETTINGS, false);

        // General.makeDefault runs on a normal launch but not when the screen is opened from
        // settings.
        if(!fromSettings)
            General.makeDefault();

        mTaxiButtonList=new ArrayList<RadioButton>();
        mCompButtonList=new ArrayList<RadioButton>();
        mTpdsButtonList=new ArrayList<RadioButton>();
        mTaxiPairedList=new ArrayList<RadioButton>();
        mCompPairedList=new ArrayList<RadioButton>();
        mTpdsPairedList=new ArrayList<RadioButton>();
        mTaxisGroup=null;
        mCompsGroup=null;
        mTpdsGroup=null;

        // Both options default to enabled when no value has been saved yet.
        mTpdsEnabled=pref.getPrefBool("print-use", true);
        mTaxisEnabled=pref.getPrefBool("taxi-use",true);
        // Drawn at once with initSetCheck; before the bind only the taxi and TPD lists can be
        // filled, because terminals come from the service.
        drawBaseLayout(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only success counts; if the user refuses, btEnabled stays false and PCL is never started
        // from this screen.
        if (resultCode == Activity.RESULT_OK)
        {
            btEnabled = true;
            // Starting PCL also needs the service, so if the bind has not arrived yet,
            // activityBindService does the start instead.
            if(mBound && ingCzService!=null && !pclStarted)
            {
                pclStarted=true;
                ingCzService.startPCL();
                // Redraws so the terminal list now comes from the service, re-checking the saved
                // addresses.
                drawBaseLayout(true);
            }
        }
    }

    @Override
    public void activityBindService(IngCZService service) {
        mBound = true;
        ingCzService = service;
        // Mirrors onActivityResult: whichever condition becomes true last starts PCL and rebuilds
        // the lists.
        if(btEnabled && !pclStarted)
        {
            pclStarted = true;
            ingCzService.startPCL();
            drawBaseLayout(true);
        }
    }

    @Override
    public void activityUnbindService() {
        mBound = false;
        ingCzService = null;
    }

    /**
     * A group that is absent (null) or switched off by its checkbox is not required. The terminal
     * group needs a checked button whenever it exists, and -1 from getCheckedRadioButtonId means
     * none is checked.
     */
    private boolean canClickOK()
    {
        boolean canClick=true;
        int checkedId;

        if(mCompsGroup!=null) {
            checkedId = mCompsGroup.getCheckedRadioButtonId();
            if (checkedId == -1)
                canClick = false;
        }

        if(canClick && mTaxisGroup!=null && mTaxisEnabled)
        {
            checkedId = mTaxisGroup.getCheckedRadioButtonId();
            if( checkedId == -1 )
                canClick = false;
        }

        if(canClick && mTpdsGroup!=null && mTpdsEnabled)
        {
            checkedId = mTpdsGroup.getCheckedRadioButtonId();
            if( checkedId == -1 )
                canClick = false;
        }

        return canClick;
    }

    /**
     * Keeps the OK button's enabled state and its red or gray look matched to canClickOK; it is
     * called after every checkbox or radio change and after each redraw.
     */
    private void checkAndEnableOKButton()
    {
        Button bOK = (Button)findViewById(R.id.buttonOK);

        if ( canClickOK() )
        {
            bOK.setEnabled(true);
            bOK.setBackgroundResource(R.drawable.back_button_red);
            bOK.setTextColor(ContextCompat.getColor(SelectCompanionActivity.this, R.color.my_font_white));
        }
        else
        {
            bOK.setEnabled(false);
            bOK.setBackgroundResource(R.drawable.back_button_gray);
            bOK.setTextColor(ContextCompat.getColor(SelectCompanionActivity.this, R.color.my_font_black));
        }
    }

    /**
     * Fills the groups from the freshly built lists. With initSetCheck, it checks each button
     * whose device address equals the saved "taxi-mac", "print-mac" or "comp-mac". The terminal
     * group is filled last, so taxi and TPD pre-selections already count when the auto-skip click
     * checks whether OK is enabled.
     */
    private void refreshRadioGroups(boolean initSetCheck)
    {
        RadioButton rb;

        if(mTaxisGroup!=null) {
            // Clears the group before refilling, so repeated redraws do not add a second copy of
            // each button.
            mTaxisGroup.removeAllViews();
            for (Iterator<RadioButton> iterator = mTaxiPairedList.iterator(); iterator.hasNext();) {
                rb = iterator.next();
                mTaxisGroup.addView(rb);
                // pre-select the saved device
                if(initSetCheck && ((BluetoothDevice)rb.getTag()).getAddress().equals(pref.getPrefString("taxi-mac", "")))
                    rb.setChecked(true);
            }
            for (Iterator<RadioButton> iterator = mTaxiButtonList.iterator(); iterator.hasNext();) {
                rb = iterator.next();
                mTaxisGroup.addView(rb);
            }

            // The listener is set after the pre-check, so setChecked above does not call
            // onCheckedChanged for these groups.
            mTaxisGroup.setOnCheckedChangeListener(this);
        }

        if(mTpdsGroup!=null) {
            mTpdsGroup.removeAllViews();
            for (Iterator<RadioButton> iterator = mTpdsPairedList.iterator(); iterator.hasNext();) {
                rb = iterator.next();
                mTpdsGroup.addView(rb);
                // pre-select the saved device
                if(initSetCheck && ((BluetoothDevice)rb.getTag()).getAddress().equals(pref.getPrefString("print-mac", "")))
                    rb.setChecked(true);
            }
            for (Iterator<RadioButton> iterator = mTpdsButtonList.iterator(); iterator.hasNext();) {
                rb = iterator.next();
                mTpdsGroup.addView(rb);
            }

            mTpdsGroup.setOnCheckedChangeListener(this);
        }

        if(mCompsGroup!=null) {
            mCompsGroup.removeAllViews();
            for (Iterator<RadioButton> iterator = mCompPairedList.iterator(); iterator.hasNext();) {
                rb = iterator.next();
                mCompsGroup.addView(rb);
                // pre-select the saved terminal, OK should become enabled
                if(initSetCheck && ((BluetoothDevice)rb.getTag()).getAddress().equals(pref.getPrefString("comp-mac", "")))
                {
                    rb.setChecked(true);
                    // Updated here by hand because the group listener is not attached yet at this
                    // point.
                    checkAndEnableOKButton();
                    // Auto-start flow: a saved terminal that is still paired confirms the screen
                    // at once through oKOnClick, but only if the other required groups are
                    // satisfied too.
                    if(autoSkip)
                    {
                        Button bOK = (Button)findViewById(R.id.buttonOK);
                        if(bOK.isEnabled())
                            bOK.performClick();
                    }
                }
            }
            for (Iterator<RadioButton> iterator = mCompButtonList.iterator(); iterator.hasNext();) {
                rb = iterator.next();
                mCompsGroup.addView(rb);
            }

            mCompsGroup.setOnCheckedChangeListener(this);

            // Warns only when the service has answered and no terminal is paired; before the bind
            // an empty list is expected and stays silent.
            if( mBound && ingCzService!=null && mCompsGroup.getChildCount()==0) {
                Toast toast = Toast.makeText(this, getResources().getString(R.string.textNoComp), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    private void drawBaseLayout(boolean initSetCheck)
    {
        // All buttons are recreated on each call, so old buttons and their checked states are
        // dropped.
        mCompPairedList.clear();
        mTaxiPairedList.clear();
        mTpdsPairedList.clear();

        mCompButtonList.clear();
        mTaxiButtonList.clear();
        mTpdsButtonList.clear();

        // enableHale picks the three-tab layout with taxi and TPD opt-out checkboxes; otherwise a
        // two-tab layout without taxis is used.
        if(getResources().getBoolean(R.bool.enableHale))
        {
            //Hale
            setContentView(R.layout.activity_comp_selection_int);
            CheckBox taxiCheck = (CheckBox)findViewById(R.id.optionNoTaxisCheck);
            if(taxiCheck!=null) {
                taxiCheck.setOnCheckedChangeListener(noTaxiCheck);
                // The listener is attached first so that setChecked, if it changes the box, runs
                // noTaxiCheck and updates the OK button for the new layout.
                taxiCheck.setChecked(!mTaxisEnabled);
            }
            CheckBox tpdsCheck = (CheckBox)findViewById(R.id.optionNoTpdsCheck);
            if(tpdsCheck!=null) {
                tpdsCheck.setOnCheckedChangeListener(noTpdsCheck);
                tpdsCheck.setChecked(!mTpdsEnabled);
            }
        }
        else{
            // General
            setContentView(R.layout.activity_comp_selection_noint);
            CheckBox tpdsCheck = (CheckBox)findViewById(R.id.optionNoTpdsCheck);
            if(tpdsCheck!=null) {
                tpdsCheck.setOnCheckedChangeListener(noTpdsCheck);
                tpdsCheck.setChecked(!mTpdsEnabled);
            }
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // At this point the fields still point to the groups of the previous content view, if any;
        // they are emptied before being replaced below.
        if(mCompsGroup!=null)
            mCompsGroup.removeAllViews();
        if(mTaxisGroup!=null)
            mTaxisGroup.removeAllViews();
        if(mTpdsGroup!=null)
            mTpdsGroup.removeAllViews();

        if(getResources().getBoolean(R.bool.enableHale))
        {
            TabHost tabHost = (TabHost) findViewById(R.id.tabHost1);
            tabHost.setup();

            TabSpec spec1 = tabHost.newTabSpec("tab1");
            spec1.setContent(R.id.tab_comps);
            spec1.setIndicator(getResources().getString(R.string.txtTerm));

            TabSpec spec2 = tabHost.newTabSpec("tab2");
            spec2.setContent(R.id.tab_taxis);
            spec2.setIndicator(getResources().getString(R.string.txtTax));

            TabSpec spec3 = tabHost.newTabSpec("tab3");
            spec3.setContent(R.id.tab_tpds);
            spec3.setIndicator(getResources().getString(R.string.txtTPD));

            tabHost.addTab(spec1);
            tabHost.addTab(spec2);
            tabHost.addTab(spec3);

            mCompsGroup = (RadioGroup) findViewById(R.id.optionCompsRadioGroup);
            mTaxisGroup = (RadioGroup) findViewById(R.id.optionTaxisRadioGroup);
            mTpdsGroup = (RadioGroup) findViewById(R.id.optionTpdsRadioGroup);
        }
        else {
            TabHost tabHost = (TabHost) findViewById(R.id.tabHost1);
            tabHost.setup();

            TabSpec spec1 = tabHost.newTabSpec("tab1");
            spec1.setContent(R.id.tab_comps);
            spec1.setIndicator(getResources().getString(R.string.txtTerm));

            TabSpec spec2 = tabHost.newTabSpec("tab2");
            spec2.setContent(R.id.tab_tpds);
            spec2.setIndicator(getResources().getString(R.string.txtTPD));

            tabHost.addTab(spec1);
            tabHost.addTab(spec2);

            mCompsGroup = (RadioGroup) findViewById(R.id.optionCompsRadioGroup);
            mTaxisGroup = null;
            mTpdsGroup = (RadioGroup) findViewById(R.id.optionTpdsRadioGroup);
        }

        // At this point the new groups are empty, so OK starts disabled until refreshRadioGroups
        // checks something.
        checkAndEnableOKButton();

        Button bCancel = (Button)findViewById(R.id.buttonCancel);
        bCancel.setEnabled(true);

        Set<BluetoothTerminal> btSet = null;
        // Without a bound service the terminal list stays empty; activityBindService redraws
        // later.
        if(mBound && ingCzService!=null)
        {
            btSet= ingCzService.listPairedTerminals();
        }

        List<BluetoothTerminal> btComps = new ArrayList<BluetoothTerminal>();
        if(btSet!=null)
            btComps.addAll(btSet);
        
        RadioButton rb = null;
        RadioGroup.LayoutParams params=new RadioGroup.LayoutParams(this, null);
        // One LayoutParams instance, with 3 px vertical margins, is shared by every button built
        // below.
        params.setMargins(0, 3, 0, 3);
        
        // Terminals are ordered with BTComparator before ids are given out, so each id matches its
        // sorted position.
        Collections.sort(btComps, new BTComparator());
        
        if(btComps!=null)
            for (Iterator<BluetoothTerminal> iterator = btComps.iterator(); iterator.hasNext();) {
                BluetoothTerminal term = iterator.next();

                rb=new RadioButton(this);
                rb.setText(term.getBluetoothDevice().getName()+"\n"+term.getBluetoothDevice().getAddress());
                rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_font_size));
                // The id is the button's index, e.g. the third terminal gets id 2, so
                // getChildAt(checkedId) in oKOnClick and onCheckedChanged returns the same button.
                rb.setId(mCompPairedList.size());
                rb.setLayoutParams(params);
                rb.setEnabled(true);
                // The tag carries the BluetoothDevice that the pre-check, the OK handler and
                // terminal activation read back.
                rb.setTag(term.getBluetoothDevice());
                rb.setMinEms(10);

                mCompPairedList.add(rb);
            }

            // all bluetooth devices for the taxi list
            Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();
            // Taxi candidates are every bonded device of the adapter, not just the service's
            // terminals; Ingenico-prefixed addresses are skipped only while General.filterMode is
            // true.
            if ( mTaxisGroup != null )
                for(BluetoothDevice device : pairedDevices)
                {
                    // filter ingenico terminals
                    if(    (     device.getAddress().startsWith(INGENICO_MAC1)
                                ||
                                device.getAddress().startsWith(INGENICO_MAC2)
                                ||
                                device.getAddress().startsWith(INGENICO_MAC3)
                          )
                        && General.filterMode)
                        continue;

                    rb=new RadioButton(this);
                    rb.setText(device.getName()+"\n"+device.getAddress());
                    rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_font_size));
                    rb.setId(mTaxiPairedList.size());
                    // Buttons start disabled when the taxi opt-out is checked, matching what
                    // noTaxiCheck would set.
                    rb.setEnabled(mTaxisEnabled);
                    rb.setTag(device);
                    rb.setMinEms(10);
                    rb.setLayoutParams(params);

                    mTaxiPairedList.add(rb);
                }

            //all bluetooth devices for the tpd list
            if(mTpdsGroup!=null)
                for(BluetoothDevice device : pairedDevices)
                {
                    // filter ingenico terminals
                    if(    (        device.getAddress().startsWith(INGENICO_MAC1)
                                    ||
                                    device.getAddress().startsWith(INGENICO_MAC2)
                                    ||
                                    device.getAddress().startsWith(INGENICO_MAC3)
                        )
                            &&
                            General.filterMode)
                        continue;

                    rb=new RadioButton(this);
                    rb.setText(device.getName()+"\n"+device.getAddress());
                    rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_font_size));
                    rb.setId(mTpdsPairedList.size());
                    rb.setEnabled(mTpdsEnabled);
                    rb.setTag(device);
                    rb.setMinEms(10);
                    rb.setLayoutParams(params);

                    mTpdsPairedList.add(rb);
                }

        // Adds the new buttons to the groups and, with initSetCheck, restores the saved choices.
        refreshRadioGroups(initSetCheck);
    }

    @Override
    protected void onDestroy() {

        // PCL is stopped only if this activity started it.
        if(ingCzService!=null && pclStarted)
        {
            ingCzService.stopPCL();
            pclStarted=false;
        }
        releaseService();

        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        // Returning null keeps no state for the next instance after a configuration change.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces portrait again, as drawBaseLayout does.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    
    public void oKOnClick(View v) {

        int checkedId;

        // The same check that enables the button; a click that arrives while OK should be disabled
        // does nothing.
        if(canClickOK())
        {
            checkedId = mCompsGroup.getCheckedRadioButtonId();
            RadioButton rb=(RadioButton)mCompsGroup.getChildAt(checkedId);
            General.selectedBTCompanion=(BluetoothDevice)rb.getTag();

            // A terminal with no bond yet is paired through createBond. A failure is only logged,
            // and the activity still activates and saves the device.
            if(General.selectedBTCompanion.getBondState() == BluetoothDevice.BOND_NONE) {

                try {
                    boolean ret = createBond(General.selectedBTCompanion);
                    PclLog.w(this, "ECR", "bound ret " + Boolean.toString(ret));
                } catch (Exception e) {
                    PclLog.e(this, "ECR", "pairing failed", e);
                }
            }

            if(mBound && ingCzService!=null)
                ingCzService.activateTerminal(General.selectedBTCompanion);

            // Saved even when pairing failed, so the next launch pre-checks this terminal.
            pref.setPrefString("comp-mac",General.selectedBTCompanion.getAddress());
            if(getResources().getBoolean(R.bool.enableHale))
            {
                pref.setPrefBool("taxi-use",mTaxisEnabled);
                // A checked taxi saves its address; an enabled group with nothing checked stores
                // null. Opting out clears General.selectedTaximeter and leaves "taxi-mac" as it
                // was.
                if(mTaxisEnabled){
                    checkedId = mTaxisGroup.getCheckedRadioButtonId();
                    if(checkedId>-1){
                        RadioButton taxiRb=(RadioButton)mTaxisGroup.getChildAt(checkedId);
                        General.selectedTaximeter=(BluetoothDevice)taxiRb.getTag();
                        pref.setPrefString("taxi-mac",General.selectedTaximeter.getAddress());
                    }
                    else
                        pref.setPrefString("taxi-mac",null);
                }
                else
                {
                    General.selectedTaximeter=null;
                }

                pref.setPrefBool("print-use", mTpdsEnabled);
                if(mTpdsEnabled){
                    checkedId = mTpdsGroup.getCheckedRadioButtonId();
                    if(checkedId>-1){
                        RadioButton tpdsRb=(RadioButton)mTpdsGroup.getChildAt(checkedId);
                        General.selectedTpd=(BluetoothDevice)tpdsRb.getTag();
                        pref.setPrefString("print-mac",General.selectedTpd.getAddress());
                    }
                    else
                        pref.setPrefString("print-mac",null);
                }
                else
                {
                    General.selectedTpd=null;
                }

                if(mBound && ingCzService!=null)
                    ingCzService.haleCheckChanges();
            }
            else{
                // The layout without taxis always saves taxis as unused and clears any saved taxi
                // address.
                pref.setPrefBool("taxi-use",false);
                pref.setPrefString("taxi-mac",null);
                General.selectedTaximeter=null;

                pref.setPrefBool("print-use", mTpdsEnabled);
                if(mTpdsEnabled){
                    checkedId = mTpdsGroup.getCheckedRadioButtonId();
                    if(checkedId>-1){
                        RadioButton tpdsRb=(RadioButton)mTpdsGroup.getChildAt(checkedId);
                        General.selectedTpd=(BluetoothDevice)tpdsRb.getTag();
                        pref.setPrefString("print-mac",General.selectedTpd.getAddress());
                    }
                    else
                        pref.setPrefString("print-mac",null);
                }
                else
                {
                    General.selectedTpd=null;
                }
            }

            // On auto start the main screen is opened before this one finishes; otherwise the user
            // simply returns to the previous screen.
            if(autoSkip)
            {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }

            finish();
        }
    }

    
    public void cancelOnClick(View v) {
        finish();
    }

    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if(     group.equals(mCompsGroup))
        {
            RadioButton rb=(RadioButton)group.getChildAt(checkedId);
            if(rb!=null)
            {
                BluetoothDevice bd=(BluetoothDevice)rb.getTag();
                if(bd!=null && mBound && ingCzService!=null)
                    ingCzService.activateTerminal(bd);
            }
        }
        checkAndEnableOKButton();
    }

}
