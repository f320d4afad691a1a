/*
 * Screen where the user enters or picks a phone number and starts a call task, with a credit
 * counter and a two-tab pager above the form. The call button and the small phone icon run the
 * same flow. Each checks the cached credit and the number on the UI thread, then posts a task
 * through CreateTaskDao on a worker thread and opens DialerActivity with the returned task id. The
 * buy button makes sure the user record exists on the server, creating it when the lookup returns
 * null, before it opens BuyActivity. RefreshCreditTask first shows DataStore.lastCredit and then
 * replaces it with a fetched value, which the call checks read next time. The outApp flag works
 * with onStop so that leaving for the contact picker does not close the app.
 */
package es.dravonix.app.juasapplive;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.zalridex.modumapi.models.dao.UserDAO;
import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.dao.CreateTaskDao;
import es.dravonix.app.juasapplive.dao.CreditDao;
import es.dravonix.app.juasapplive.pageradapter.ViewPagerAdapterBot;
import es.dravonix.app.juasapplive.user.MyUserEntity;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;
import es.dravonix.app.juasapplive.view.SlidingTabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Fields are assigned in onCreate and then read by the anonymous listeners, the worker threads and
 * RefreshCreditTask, so they act as state shared between the UI thread and those threads.
 */
public class CallActivity extends AppCompatActivity {
    /**
     * Read from the "pitch" intent extra (default 1) and sent unchanged as "pitch" in every task
     * payload.
     */
    private double pitchValue ;
    /**
     * Request code passed to startActivityForResult by the contacts button; onActivityResult only
     * handles results carrying this code.
     */
    private final int PICK_CONTACT = 1;
    Typeface tf;
    /**
     * Both context and activity point at this instance once onCreate runs; the listeners and
     * background threads use them instead of CallActivity.this.
     */
    Context context;
    Activity activity;
    View view;
    EditText editTextPhoneNumber;
    EditText editTextPhoneName;
    ImageView buttonContacts;
    LinearLayout buttonCall;
    ProgressDialog loading;
    TextView secondTitle;
    TextView creditText;
    TextView mainTitle;
    Button buyButton;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    //Esto es para el link

    TextView tv_link;
    /**
     * Lower-cased copy of DataStore.country, set once in onCreate.
     */
    String Idioma;

    /**
     * True by default. The contacts button clears it before opening the picker, so the onStop
     * caused by that switch skips finishAffinity and sets it back to true.
     */
    boolean outApp = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_screen);

        // A missing extra gives 1.0, which is also what every task sends when the caller supplies
        // no pitch.
        pitchValue = getIntent().getDoubleExtra("pitch", 1);

        // The credit view may be absent from the layout, which is why every later use checks
        // creditText for null first.
        creditText = (TextView) findViewById(R.id.txtCredit);
        if (creditText != null) {
            creditText.setTypeface(tf);
        }
        // These must be set before RefreshCreditTask runs at the end of onCreate, because its
        // callbacks read context.
        context = this;
        activity = this;

        tv_link = (TextView)findViewById(R.id.tv_link);
        // Tapping the link opens TermsAndConditionsActivity on top of this screen.
        tv_link.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent().setClass(context, TermsAndConditionsActivity.class);
                context.startActivity(mainIntent);
            }
        });

        buyButton = (Button)findViewById(R.id.buttonBuy);
        // The user lookup and creation run on a new Thread so the UI thread is not blocked while
        // the requests are made.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {

                        try{
                            MyUserEntity user = new MyUserEntity(context.getApplicationContext());

                            // A user with no universe value falls back to DataStore.UNIVERSE
                            // before being serialized.
                            if (user.uv == null || user.uv.isEmpty()) {
                                user.uv = DataStore.UNIVERSE;
                            }
                            try {
                                // The device id must be on the entity before jsonize(), so that
                                // new_user_info carries it into the lookup.
                                user.did = Utils.getDID(context);

                                JSONObject new_user_info = user.jsonize();
                                // A null result is treated as "not registered yet" and leads into
                                // the creation branch below.
                                JSONObject user_info = UserDAO.getUser(new_user_info);
                                if (user_info == null) {
                                    //que no estaba registrado previamente
                                    String did = Utils.getDID(context);
                                    // The creation payload carries uv, the fixed device type
                                    // "adr", the device id and the tags taken from jsonize(). The
                                    // root, package and IMSI fields are each added in their own
                                    // try, so a failure in one still leaves the others in the
                                    // request.
                                    JSONObject jsObject = new JSONObject();
                                    jsObject.put("uv", DataStore.UNIVERSE);
                                    jsObject.put("dtype", "adr");
                                    jsObject.put("did", did);
                                    JSONObject jTags = new JSONObject();
                                    jTags = user.jsonize().getJSONObject("tags");
                                    jsObject.put("tags", jTags);
                                    try {
                                        jsObject.put("root", Utils.isRooted());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        jsObject.put("imeiex", Utils.isPackageInstalled("com.vivek.imeichanger", context));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        String imsi = Utils.getImsi(context);
                                        jsObject.put("imsi", imsi);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    /*
                                    Send app version info
                                     */
                                    jsObject.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                                    // The package info is fetched twice, once for versionName and
                                    // once for versionCode.
                                    jsObject.put("version_num", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

                                    Object received = null;
                                    // A response whose "res" is "KO" in any letter case is treated
                                    // like no response, so DataStore.newUser stays unchanged.
                                    received = Request.postRequest(DataStore.CREATE_USER_URL, jsObject, "utf-8");
                                    if (received != null) {
                                        JSONObject obj = (JSONObject) received;
                                        String ret = obj.optString("res");
                                        if (ret.equalsIgnoreCase("KO")) received = null;
                                    }
                                    if (received == null) {
                                        Log.v("User Creation Exception", "createUser return null");
                                    } else {
                                        DataStore.newUser = true;
                                    }
                                    user.did = Utils.getDID(context);

                                    user.jsonize();
                                    // The lookup is repeated with the same new_user_info built
                                    // before creation, and its result replaces the earlier null.
                                    user_info = UserDAO.getUser(new_user_info);
                                }else{

                                    // For a user that already exists, the current tags are pushed
                                    // by device id, but only when the payload has an "id" object
                                    // with a non-empty "did".
                                    JSONObject id = new_user_info.optJSONObject("id");
                                    if (id != null) {
                                        JSONObject tags = new_user_info.optJSONObject("tags");
                                        String did = id.optString("did");
                                        if (did != null && did.length() > 0) UserDAO.setUserTagsByDID(did, tags);
                                    }
                                }
                                // getJSONObject throws if user_info is still null or has no "usr".
                                // The catch at 205 then logs it, and BuyActivity is not opened.
                                DataStore.myUserData = user_info.getJSONObject("usr");
                                UserDAO.updateUserTags(user_info.getJSONObject("usr"),new_user_info.getJSONObject("tags"),false);
                                // BuyActivity opens only when user data was stored in
                                // DataStore.myUserData; it starts from this worker thread through
                                // context.
                                if (DataStore.myUserData != null) {

                                    Intent comprarIntent = new Intent().setClass(context, BuyActivity.class);
                                    context.startActivity(comprarIntent);

                                } else {
                                    try {
                                        Runnable run = new Runnable() {
                                            @Override
                                            public void run() {

                                            }
                                        };
                                        Activity hostActivity = (Activity) context;
                                        hostActivity.runOnUiThread(run);
                                    } catch (Exception e) {
                                    }
                                }

                            }catch(Exception e){
                                Log.v("Exception", e.toString());
                            }
                        }catch (Exception e){

                            e.printStackTrace();
                        }


                    }
                }.start();

            }
        });

        // Tab titles in order effects then category; ViewPagerAdapterBot receives them with the
        // page count 2 and the type "audio".
        CharSequence titles[];
        titles = new CharSequence[]{
                getResources().getString(R.string.efects),
                getResources().getString(R.string.category)
        };

        // The toolbar title comes from the "pitchActivity" extra; when that extra is absent the
        // title is set to null.
        String passedVar=getIntent().getStringExtra("pitchActivity");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_back);

        if (toolbar != null) {
            // -1 as an ARGB int is 0xFFFFFFFF, which is opaque white.
            toolbar.setTitleTextColor(-1);
            toolbar.setTitle(passedVar);
            setSupportActionBar(toolbar);
        }

        // Shows the up arrow on the action bar installed from the toolbar just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Obtener el ViewPager y establecer el adaptador de páginas
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new ViewPagerAdapterBot(getSupportFragmentManager(), titles, 2,context,"audio"));

        // With two pages and a limit of 2, both tab fragments stay alive while the user switches
        // between them.
        mViewPager.setOffscreenPageLimit(2);

        // Entregar el TabLayout al ViewPager
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.menu_element_selected));
        // Tabs share the strip width equally instead of sizing to their titles.
        mSlidingTabLayout.setDistributeEvenly(true);

        // Must come after setAdapter, since the tab strip builds its tabs from the pager's
        // adapter.
        mSlidingTabLayout.setViewPager(mViewPager);


        Idioma = DataStore.country.toLowerCase();


        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // For example, a density of 2.0 gives 160 * 2.0 = 320.
        final int dens = (int) (DisplayMetrics.DENSITY_DEFAULT * displayMetrics.density);
        Log.v("", "Density: "+ displayMetrics.density);
        // Only logs the density bucket. A densityDpi that matches no listed constant, such as 420,
        // falls through to "none".
        switch(context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                Log.v("", "Density: ldpi");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Log.v("", "Density: mdpi");
                break;
            case DisplayMetrics.DENSITY_TV:
                Log.v("", "Density: tvdpi");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Log.v("", "Density: hdpi");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Log.v("", "Density: xhdpi");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Log.v("", "Density: xxhdpi");
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                Log.v("", "Density: xxxhdpi");
                break;
            default:
                Log.v("", "Density: none");
        }

        // Not cancelable, so the back key can't dismiss it while it is showing.
        loading = new ProgressDialog(context);
        loading.setCancelable(false);
        loading.setMessage(context.getResources().getString(R.string.downloading));




        // Loaded from the app assets and applied to the second title; this local shadows the field
        // of the same name.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");

        secondTitle = (TextView)findViewById(R.id.secondTitle);
        secondTitle.setTypeface(tf);



        editTextPhoneNumber = (EditText)findViewById(R.id.editTextPhoneNumber);
        editTextPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        editTextPhoneName = (EditText)findViewById(R.id.editTextPhoneName);
        // The name starts empty, so an untouched name field later makes the call flow look the
        // number up in contacts.
        editTextPhoneName.setText("");

        buttonContacts = (ImageView)findViewById(R.id.buttonContacts);
        buttonContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // Cleared before leaving so that onStop, triggered by the picker, does not
                    // finish the app's activities.
                    outApp = false;

                    // Intent.setType clears the data URI set by the constructor, so the picker is
                    // chosen by the phone-item MIME type alone.
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    // The picked item comes back through onActivityResult under PICK_CONTACT.
                    startActivityForResult(intent, PICK_CONTACT);

                } catch(Exception e) {
                    e.printStackTrace();


                }
            }
        });


        buttonCall = (LinearLayout)findViewById(R.id.buttonCall);
        // Validation runs on the UI thread; the task request and result handling run on a new
        // Thread.
        buttonCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                boolean valido = true;
                String msg = "";
                try {

                    //Obtencion del phoneNumber
                    final String phoneNumber = editTextPhoneNumber.getText().toString();

                    // Uses the cached credit written by RefreshCreditTask. Credit is checked
                    // before the number, so with 0 credit and an empty field only the no-credit
                    // message appears.
                    int cr = DataStore.lastCredit;

                    if (cr < 1) {
                        valido = false;
                        msg = context.getResources().getString(R.string.noCredit);
                    } else {

                        //Comprueba número del telefono
                        if (phoneNumber.equals("")) {
                            valido = false;
                            msg = context.getResources().getString(R.string.invalidPhone);
                        }
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                    // An exception while reading the field ends the click without showing any
                    // message.
                    return;
                }

                if (!valido) {
                    Utils.showAlertDialog(context, msg, true, activity);
                }else{

                    // Shown before the worker starts. Every path in the worker dismisses it, and
                    // the isShowing guard makes a second dismiss on the KO path harmless.
                    final ProgressDialog dialog = ProgressDialog.show(context, "", "Loading...");

                    new Thread() {

                        // Keeps the normalized number so that the result handling, outside the try
                        // that builds it, can log it.
                        public String phoneNumber2;

                        @Override
                        public void run() {


                            JSONObject task_result = null;


                            try {

                                //Obtención del phoneNumber y el phoneName
                                String phoneNumber = editTextPhoneNumber.getText().toString();
                                // The fields are read again on the worker thread, so the values
                                // sent are the ones present when the thread runs.
                                String phoneName = editTextPhoneName.getText().toString();

                                // Empty name fallback: the contact display name matched by
                                // PhoneLookup, otherwise the raw number. The lookup uses the
                                // number before normalization.
                                if (phoneName.isEmpty()) {
                                    String name = contactExists(context, phoneNumber);
                                    if (name != null) {
                                        phoneName = name;
                                    } else {
                                        phoneName = phoneNumber;
                                    }

                                }

                                try {
                                    // Normalization, for example "+34 600 112 233" becomes "0034
                                    // 600 112 233" and then "0034600112233". The plus is escaped
                                    // because replaceAll takes a regex.
                                    phoneNumber = phoneNumber.replaceAll("\\+", "00");
                                    phoneNumber = phoneNumber.replaceAll(" ", "");
                                    phoneNumber2 = phoneNumber;

                                } catch (Exception e1) {
                                    e1.printStackTrace();

                                }

                                //obtención de la fecha
                                Date now = new Date();
                                // Formats in the device default time zone, whose id is sent
                                // separately as "tz"; Locale.US keeps the digits ASCII.
                                String str_date = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(now);


                                // Task payload: device id, ISO-formatted destination, local date,
                                // display name, time zone id, saved country and pitch.
                                JSONObject task_info = new JSONObject();
                                task_info.put("uid", Utils.getDID(context));
                                task_info.put("dst", Utils.getISOString(phoneNumber));
                                task_info.put("f", str_date);
                                task_info.put("nombre", phoneName);
                                task_info.put("tz", TimeZone.getDefault().getID());
                                task_info.put("c", Utils.getCountrySaved(context));
                                task_info.put("pitch", pitchValue);
                                JSONObject task_content = new JSONObject();
                                if (DataStore.DBG) {
                                    Log.d("juasapplive", "CallActivity.onCreateView(): task info: " + task_info.toString());
                                }

                                // Any exception while building the payload leaves task_result
                                // null, which the code below handles like a failed request.
                                task_result = CreateTaskDao.createTask(activity, task_info);

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            //Coger el número, actualizar creditos... etc del action del view CAllActivity
                            try {

                                // Both fields are cleared on the UI thread whatever the outcome,
                                // because views may only be changed there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //limpiar los editText
                                        editTextPhoneName.setText("");
                                        editTextPhoneNumber.setText("");

                                    }
                                });



                                // A null result only writes debug logs; the dialog is closed at
                                // 508 and the user sees no message.
                                if (task_result == null) {
                                    if (DataStore.DBG) {
                                        Log.d("juasapplive", "CallActivity.onCreateView(): create task returned null");
                                        Log.d("juasapplive", "CallActivity.onCreateView(): get phone Number returned null");
                                    }

                                } else {
                                    if (task_result != null) {
                                        if (DataStore.DBG) {
                                            Log.d("juasapplive", "CallActivity.onCreateView(): create task res res not null");
                                            Log.d("juasapplive", "CallActivity.onCreateView(): get phone Number res not null");
                                        }
                                        String ret_task = task_result.optString("res");
                                        // On "KO" in any letter case, the "content" string from
                                        // the server is shown as the alert text.
                                        if (ret_task.equalsIgnoreCase("KO")) {
                                            if (DataStore.DBG) {
                                                Log.d("juasapplive", "CallActivity.onCreateView(): create task ret KO");
                                                Log.d("juasapplive", "CallActivity.onCreateView(): phoneNum ret KO");
                                            }

                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            String msg = task_result.optString("content");
                                            Utils.showAlertDialog(context, msg, true, activity);

                                        } else {


                                            if (DataStore.DBG) {
                                                Log.d("juasapplive", "CallActivity.onCreateView(): ret_task not KO");
                                                Log.d("juasapplive", "CallActivity.onCreateView(): ret_phoneNum not KO");
                                            }
                                            //Actualiza el número de creditos
                                            if (creditText != null) {
                                                // The credit refresh starts only after a task was
                                                // accepted, and only when the credit view exists.
                                                new RefreshCreditTask().execute();
                                            } else {
                                                if (DataStore.DBG) {
                                                    Log.d("juasapplive", "CallActivity.onCreateView(): creditText is null");
                                                }
                                            }


                                            // "content" must hold "task_id" and "phone". A missing
                                            // key makes getString throw, and the catch at 514 then
                                            // dismisses the dialog.
                                            JSONObject task_info = task_result.optJSONObject("content");
                                            String task_id = task_info.getString("task_id");
                                            String dominio;
                                            dominio = task_info.getString("phone");

                                            // dominio is only logged and never reaches the dialer.
                                            Log.d("juasapplive", String.format("DOMINIO=%s", "698" + task_id + "@" + dominio));
                                            Log.d("", "Calling at: " + phoneNumber2 + "," + task_id + "#");

                                            // DataStore.session must be non-null to dial. The
                                            // dialer gets "698" followed by the task id, so task
                                            // id 1234 gives "6981234".
                                            if (DataStore.session != null) {
                                                //Monta la vista de la llamada
                                                Intent intent = new Intent(activity, DialerActivity.class);
                                                intent.putExtra("Numero", "698" + task_id);
                                                CallActivity.this.startActivity(intent);


                                            } else {
                                                Utils.showAlertDialog(context, "Connection error", true, activity);
                                            }

                                        }
                                    }
                                }
                                // Final dismiss for the success and null-result paths.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }



                            } catch (Exception e1) {
                                e1.printStackTrace();
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }.start();
                }
            }
        });

        // The small phone icon repeats the call button flow line for line, using phoneNumber3; a
        // change to one path has to be made in the other as well.
        ImageView phoneIcon = (ImageView)findViewById(R.id.phoneIconSmall);
        phoneIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                boolean valido = true;
                String msg = "";
                try {

                    //Obtencion del phoneNumber
                    final String phoneNumber = editTextPhoneNumber.getText().toString();

                    int cr = DataStore.lastCredit;

                    // Same order as the call button: credit below 1 wins over an empty number.
                    if (cr < 1) {
                        valido = false;
                        msg = context.getResources().getString(R.string.noCredit);
                    } else {

                        //Comprueba número del telefono
                        if (phoneNumber.equals("")) {
                            valido = false;
                            msg = context.getResources().getString(R.string.invalidPhone);
                        }
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if (!valido) {
                    Utils.showAlertDialog(context, msg, true, activity);
                }else{

                    // Same lifecycle as in the call button flow: shown here, dismissed on every
                    // path of the worker below.
                    final ProgressDialog dialog = ProgressDialog.show(context, "", "Loading...");

                    new Thread() {

                        public String phoneNumber3;

                        @Override
                        public void run() {


                            JSONObject task_result = null;


                            try {

                                //Obtención del phoneNumber y el phoneName
                                String phoneNumber = editTextPhoneNumber.getText().toString();
                                String phoneName = editTextPhoneName.getText().toString();

                                if (phoneName.isEmpty()) {
                                    // Like the other flow, the contact lookup uses the number as
                                    // typed, before "+" and spaces are changed.
                                    String name = contactExists(context, phoneNumber);
                                    if (name != null) {
                                        phoneName = name;
                                    } else {
                                        phoneName = phoneNumber;
                                    }

                                }

                                try {
                                    // "+" becomes "00" and spaces are removed, so "+44 20" becomes
                                    // "004420".
                                    phoneNumber = phoneNumber.replaceAll("\\+", "00");
                                    phoneNumber = phoneNumber.replaceAll(" ", "");
                                    phoneNumber3 = phoneNumber;

                                } catch (Exception e1) {
                                    e1.printStackTrace();

                                }

                                //obtención de la fecha
                                Date now = new Date();
                                String str_date = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(now);


                                JSONObject task_info = new JSONObject();

                                task_info.put("uid", Utils.getDID(context));
                                task_info.put("dst", Utils.getISOString(phoneNumber));
                                task_info.put("f", str_date);
                                task_info.put("nombre", phoneName);
                                task_info.put("tz", TimeZone.getDefault().getID());
                                task_info.put("c", Utils.getCountrySaved(context));
                                task_info.put("pitch", pitchValue);
                                JSONObject task_content = new JSONObject();

                                if (DataStore.DBG) {
                                    Log.d("juasapplive", "CallActivity.onCreateView(): task info: " + task_info.toString());
                                }

                                //Hacer tarea
                                task_result = CreateTaskDao.createTask(activity, task_info);

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            //Coger el número, actualizar creditos... etc del action del view CAllActivity
                            try {

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //limpiar los editText
                                        editTextPhoneName.setText("");
                                        editTextPhoneNumber.setText("");

                                    }
                                });



                                // As in the other flow, a null result only logs; the user gets no
                                // alert.
                                if (task_result == null) {
                                    if (DataStore.DBG) {
                                        Log.d("juasapplive", "CallActivity.onCreateView(): create task returned null");
                                        Log.d("juasapplive", "CallActivity.onCreateView(): get phone Number returned null");
                                    }

                                } else {
                                    if (task_result != null) {
                                        if (DataStore.DBG) {
                                            Log.d("juasapplive", "CallActivity.onCreateView(): create task res res not null");
                                            Log.d("juasapplive", "CallActivity.onCreateView(): get phone Number res not null");
                                        }
                                        String ret_task = task_result.optString("res");
                                        // A "KO" result shows the server's "content" text and
                                        // skips the dialer.
                                        if (ret_task.equalsIgnoreCase("KO")) {
                                            if (DataStore.DBG) {
                                                Log.d("juasapplive", "CallActivity.onCreateView(): create task ret KO");
                                                Log.d("juasapplive", "CallActivity.onCreateView(): phoneNum ret KO");
                                            }

                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            String msg = task_result.optString("content");
                                            Utils.showAlertDialog(context, msg, true, activity);

                                        } else {


                                            if (DataStore.DBG) {
                                                Log.d("juasapplive", "CallActivity.onCreateView(): ret_task not KO");
                                                Log.d("juasapplive", "CallActivity.onCreateView(): ret_phoneNum not KO");
                                            }
                                            //Actualiza el número de creditos
                                            if (creditText != null) {
                                                new RefreshCreditTask().execute();
                                            } else {
                                                if (DataStore.DBG) {
                                                    Log.d("juasapplive", "CallActivity.onCreateView(): creditText is null");
                                                }
                                            }


                                            // getString throws when "task_id" or "phone" is
                                            // missing; the catch at 713 closes the dialog.
                                            JSONObject task_info = task_result.optJSONObject("content");
                                            String task_id = task_info.getString("task_id");
                                            String dominio;
                                            dominio = task_info.getString("phone");

                                            Log.d("juasapplive", String.format("DOMINIO=%s", "698" + task_id + "@" + dominio));
                                            Log.d("", "Calling at: " + phoneNumber3 + "," + task_id + "#");

                                            // Dials "698" followed by the task id, and only while
                                            // DataStore.session is set.
                                            if (DataStore.session != null) {
                                                //Monta la vista de la llamada
                                                Intent intent = new Intent(activity, DialerActivity.class);
                                                intent.putExtra("Numero", "698" + task_id);
                                                CallActivity.this.startActivity(intent);


                                            } else {
                                                Utils.showAlertDialog(context, "Connection error", true, activity);
                                            }

                                        }
                                    }
                                }
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }



                            } catch (Exception e1) {
                                e1.printStackTrace();
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }.start();
                }
            }
        });



        // First refresh when the screen is built; onResume refreshes again right after, when the
        // activity first comes to the front.
        new RefreshCreditTask().execute();

    }


    //Cerrar la app
    @Override
    public void onStop() {
        super.onStop();

        // The app is closed only when another package's activity is on top and outApp is true.
        // After the contact picker opened, outApp is false, so this stop only resets it to true.
        DataStore.closeApp = isApplicationSentToBackground(context);
        if(DataStore.closeApp && outApp){
            // Finishes this activity and every activity below it in the same task that shares its
            // affinity.
            ActivityCompat.finishAffinity(this);
        }else{
            outApp = true;
        }
    }

    /**
     * Asks ActivityManager for the single most recent running task and compares its top activity's
     * package with this app's package.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

        // An empty task list counts as not in the background.
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }


    //Cuando vuelve selecciona un contacto , así cuando vuelve   a la llamada , ya tiene el número
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only PICK_CONTACT is handled; other request codes fall out of the switch.
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (PICK_CONTACT):
                // A cancelled pick leaves both fields as they were.
                if (resultCode == Activity.RESULT_OK) {



                    // The URI is queried twice. c only tests for at least one row, and cursor
                    // starts before its first row, so moveToNext visits every row.
                    Uri contactData = data.getData();
                    Cursor c = context.getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst()) {

                        Cursor phones=null;
                        Uri uri = data.getData();
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                        String contactId = "";
                        String hasPhone="";
                        String phoneNumber = null;



                        while (cursor.moveToNext()) {
                            // The name is final because the dialog listener below reads it after
                            // this loop iteration ends.
                            final String name=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                            Log.d("HELLO : ", " "+contactId);
                            // Defaults to "1" when the row has no HAS_PHONE_NUMBER column, since
                            // getColumnIndexOrThrow then throws and the catch leaves the default.
                            hasPhone = "1";
                            try {
                                hasPhone = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            }
                            catch (Exception e0){

                            }

                            Log.d("HELLO : ", " "+hasPhone);

                            // "0" skips the phone query, so the fields stay unchanged.
                            if (Integer.parseInt(hasPhone) == 1) {
                                Log.d("HELLO : ", " IN if");
                                // Selects every phone row whose CONTACT_ID matches the picked
                                // contact.
                                phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[] { contactId }, null);

                                Log.d("HELLO : ", "phones count: " + phones.getCount());
                                // More than one number opens a chooser, with spaces removed from
                                // each entry. The chosen entry and the contact name then fill both
                                // fields.
                                if(phones.getCount()>1) {
                                    ArrayList<String> phonesList = new ArrayList<>();

                                    while (phones.moveToNext()) {
                                        phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                                        phoneNumber = phoneNumber.replace(" ", "");
                                        phonesList.add(phoneNumber);
                                    }

                                    final CharSequence[] phs = phonesList.toArray(new CharSequence[phonesList.size()]);
                                    AlertDialog.Builder builder;
                                    // On API 14 and later the chooser uses the device default
                                    // light theme.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                        builder = new AlertDialog.Builder(context,
                                                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                    } else {
                                        builder = new AlertDialog.Builder(context);
                                    }

                                    builder.setTitle(getResources().getString(R.string.choosePhone));

                                    builder.setItems(phs, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            //Esto se configura si tiene varios numeros
                                            String phoneNumber = phs[which].toString();

                                            //Display the phone number on the EditText
                                            editTextPhoneNumber.setText(phoneNumber);

                                            //Display the phone name on the EditText
                                            EditText editTextPhoneName = (EditText)findViewById(R.id.editTextPhoneName);
                                            editTextPhoneName.setText(name);


                                        }
                                    });

                                    builder.show();

                                }else {


                                /*
                                If there is only one phone, we extract the only phone
                                 */

                                    Log.d("HELLO : ", "only one");
                                    // With exactly one row that number is used. With zero rows
                                    // moveToNext is false and the fields stay as they were.
                                    if (phones.moveToNext()) {
                                        phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                                        Log.d("HELLO : ", "name " + name);
                                        Log.d("HELLO : ", "number " + phoneNumber);
                                        phoneNumber = phoneNumber.replace(" ", "");

                                        editTextPhoneNumber.setText(phoneNumber);
                                        //Display the phone name on the EditText
                                        EditText editTextPhoneName = (EditText)findViewById(R.id.editTextPhoneName);
                                        editTextPhoneName.setText(name);

                                    }
                                }

                                // Closed here because phones is opened only inside this branch.
                                phones.close();

                            }
                        Log.d("HELLO : ", " "+name);
                        Log.d("HELLO : ", " "+phoneNumber);
                        }
                        cursor.close();
                    }
                    // c is closed whether or not it had a first row.
                    c.close();
                }
                break;
        }
    }




    /**
     * When true, it refreshes the credit once creditText and context exist, then sends a screen
     * view named DataStore.CREATE_TASK_SCREEN_NAME through the application's default tracker.
     * Analytics failures are only printed.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {

            if (creditText != null && context != null) {
                //Actualiza el número de creditos
                new RefreshCreditTask().execute();
            }

            try {
                // Get tracker.
                Tracker t = ((JuasappLiveApplication) activity.getApplication()).getDefaultTracker();
                // Set screen name.
                t.setScreenName(DataStore.CREATE_TASK_SCREEN_NAME);

                // Send a screen view.
                t.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }





    //Actualizar el número de creditos
    @Override
    protected void onResume() {
        // Refreshing here updates the count each time the screen returns, for example after
        // BuyActivity or the dialer closes.
        super.onResume();

        if (creditText != null) {
            //Actualiza el número de creditos
            new RefreshCreditTask().execute();
        }
    }

    /**
     * Two-step refresh. onPreExecute shows the cached DataStore.lastCredit at once; doInBackground
     * fetches the server value when a network is available. onPostExecute shows that value and
     * stores it back into DataStore.lastCredit. The String[] result is always null.
     */
    class RefreshCreditTask extends AsyncTask<Void, Void, String[]> {

        public RefreshCreditTask() {

        }

        /**
         * -99 means no fetch happened. A fetch that itself returns -99 is treated the same, so the
         * cache is left alone.
         */
        int credit = -99;

        @Override
        protected void onPreExecute() {
            try {
                Log.v("CallActivity", "RefreshCredit starts");

                int creditCount = DataStore.lastCredit;
                String creditFormat;
                // Exactly 1 uses the singular resource; 0, 2 or a negative count uses the plural
                // one.
                if (creditCount == 1) {
                    creditFormat = context.getResources().getString(R.string.credit);
                } else {
                    creditFormat = context.getResources().getString(R.string.credits);
                }
                String creditMessage = String.format(creditFormat, creditCount);
                // Any exception, for example from a null creditText, is swallowed, so the fetch
                // still runs.
                creditText.setText(creditMessage);
            }catch(Exception e){}
        }



        @Override
        protected String[] doInBackground(Void... params) {
            // Without a network the credit stays -99, and onPostExecute changes nothing.
            if (Utils.isNetworkAvailable(context)) {
                credit = CreditDao.getUserCredit(Utils.getDID(context), context);
                Log.v("CallActivity", "RefreshCredit returns: " + credit);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Runs on the UI thread, so setting creditText here is allowed.
            if(credit !=-99) {
                String creditFormat;
                if (credit == 1) {
                    creditFormat = context.getResources().getString(R.string.credit);
                } else {
                    creditFormat = context.getResources().getString(R.string.credits);
                }
                String creditMessage = String.format(creditFormat, credit);
                creditText.setText(creditMessage);
                // This write is the value the call buttons check against 1 before starting a task.
                DataStore.lastCredit = credit;
            }
        }

    }


    /**
     * Returns the display name of the first PhoneLookup match for the number, or null when nothing
     * matches or any exception occurs. The number is URI-encoded so characters such as "+" and
     * spaces survive as one path segment. The cursor is closed in finally on every path.
     */
    public String contactExists(Context context, String number) {
        String name = null;
        Cursor cur = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME, PhoneLookup.HAS_PHONE_NUMBER };
            cur = contentResolver.query(lookupUri,mPhoneNumberProjection, null, null, null);
            // Only the first match is used when several contacts share the number.
            if (cur.moveToFirst()) {
                name =  cur.getString(cur.getColumnIndex(PhoneLookup.DISPLAY_NAME));

            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }}
        return name;
    }

}
