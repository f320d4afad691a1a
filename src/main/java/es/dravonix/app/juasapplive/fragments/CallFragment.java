/*
 * Drives a screen that places a call for one phone number, charged against the user's credit.
 * Number and name come from typing or from the contact picker, which returns through
 * onActivityResult. The call button and the small phone icon run the same flow. It checks the
 * cached credit and the number, then sends a task on a worker thread through
 * CreateTaskDao.createTask. If the reply is not KO, it refreshes the credit and opens
 * DialerActivity. The credit label is a static TextView shared by every instance, so newInstance
 * must supply it before onCreateView, which always starts a RefreshCreditTask that writes to it.
 */
package es.dravonix.app.juasapplive.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.dravonix.app.juasapplive.DialerActivity;
import es.dravonix.app.juasapplive.JuasappLiveApplication;
import es.dravonix.app.juasapplive.R;
import es.dravonix.app.juasapplive.dao.CreateTaskDao;
import es.dravonix.app.juasapplive.dao.CreditDao;
import es.dravonix.app.juasapplive.pageradapter.ViewPagerAdapterBot;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;
import es.dravonix.app.juasapplive.view.SlidingTabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CallFragment extends Fragment {
	Context context;
	
	private ViewPager mViewPager;
	private SlidingTabLayout mSlidingTabLayout;
	
	TextView mainTitle;
	TextView secondTitle;
	EditText editTextPhoneNumber;
	EditText editTextPhoneName;
	
	/**
	 * Shared by every CallFragment and replaced on each newInstance call; RefreshCreditTask writes
	 * the formatted credit into it.
	 */
	static TextView creditText;
	
	LinearLayout buttonCall;
	ImageView buttonContacts;
	
	/**
	 * Lower-cased copy of DataStore.country, taken each time the view is created.
	 */
	String Idioma;
	
	View view;
	
	/**
	 * Built in onCreateView as a non-cancelable dialog showing the downloading text; the call
	 * flows create their own ProgressDialog instead.
	 */
	ProgressDialog loading;
	Activity activity;
	
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int PICK_CONTACT = 1;	
	/**
	 * Sent unchanged as the "pitch" field of every task payload.
	 */
	private double pitchValue = 1.5;
	
    /**
     * The label goes into the static field rather than the fragment arguments, so every existing
     * instance writes to the most recently passed label.
     */
    public static CallFragment newInstance(TextView credit) {
    	CallFragment myFragment = new CallFragment();
    	creditText = credit;
        return myFragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public CallFragment() {        	
    }
    
    /**
     * Both context and activity are taken from getActivity() here and are read later by listeners,
     * worker threads, onActivityResult and setUserVisibleHint, so they stay null until the view
     * has been created.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The last two arguments ensure LayoutParams are inflated
    	// properly.
        view  = inflater.inflate(R.layout.call_screen, container, false);
        
        // Get application's context:
        context=getActivity();		
		activity = getActivity();

        //----------------------------Tab For efects and Categories in the audio.----------------------------------------
  		// Get the ViewPager and set it's PagerAdapter so that it can display items
          mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
  		
          // The title order decides the tab order, and the 2 passed to the adapter must match the
          // number of titles.
          CharSequence Titles[]={getResources().getString(R.string.efects),getResources().getString(R.string.category)};
         
          mViewPager.setAdapter(new ViewPagerAdapterBot (getChildFragmentManager(), Titles, 2, context,"audio"));
          
          // With only two pages, a limit of 2 keeps both pages alive while the user switches tabs.
          mViewPager.setOffscreenPageLimit(2);

  		// Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
  		// it's PagerAdapter set.
          mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);   
          // Colour of the underline drawn under the selected tab.
          mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.menu_element_selected));

          this.mSlidingTabLayout.setDistributeEvenly(true);
          this.mSlidingTabLayout.setViewPager(mViewPager);
  		//----------------------------------------------------------------------------------------------------------
                  

      	//Retrieve the saved country
  		Idioma = DataStore.country.toLowerCase();	
		
		// The derived value is density times 160, so a density of 1.5 gives 240; the switch below
		// reads metrics.densityDpi directly.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int densityDpi = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);
		
		Log.v("", "Density: " + metrics.density);
		// Only logs the density bucket name; no layout choice is made from it.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			Log.v("", "Density: ldpi");
			break;
		
		case DisplayMetrics.DENSITY_MEDIUM:
			Log.v("", "Density: mdpi");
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
		
		case DisplayMetrics.DENSITY_TV:
			Log.v("", "Density: tvdpi");
		break;
		
		default:
			Log.v("", "Density: none");
		}
		
		
		//Initialize the loading dialog
		loading 			= new ProgressDialog(context);
		// Non-cancelable, so the back key cannot dismiss it while work is running.
		loading.setCancelable(false);
		loading.setMessage(context.getResources().getString(R.string.downloading));
		
		//Set common font for most of the display texts
	    Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/Lato-Regular.ttf");	    
		mainTitle = (TextView) view.findViewById(R.id.mainTitle);
		secondTitle = (TextView) view.findViewById(R.id.secondTitle);
		mainTitle.setTypeface(tf);
		secondTitle.setTypeface(tf);
		
		editTextPhoneNumber = (EditText) view.findViewById(R.id.editTextPhoneNumber);
		editTextPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		editTextPhoneName = (EditText) view.findViewById(R.id.editTextPhoneName);
		// An empty name makes the call flow fall back to a contact lookup or to the raw number.
		editTextPhoneName.setText("");
		
		buttonContacts = (ImageView) view.findViewById(R.id.buttonContacts);
		buttonContacts.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					// Both fields are cleared before the picker opens, so a cancelled pick leaves
					// them empty.
					editTextPhoneNumber.setText("");
					EditText editTextPhoneName = (EditText) view.findViewById(R.id.editTextPhoneName);
					editTextPhoneName.setText("");
					Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
					// The picked contact is handled by onActivityResult under PICK_CONTACT.
					startActivityForResult(contactPickerIntent, PICK_CONTACT);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		buttonCall = (LinearLayout) view.findViewById(R.id.buttonCall);
		buttonCall.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {		
				
				// Credit is checked before the number, so with 0 credit and an empty field the
				// user sees the no-credit message, not the invalid-phone one.
				boolean valido = true;
				String msg = "";
				
				try {
					// Get the phone number
					String number;
					number = editTextPhoneNumber.getText().toString();
					// This is the cached credit from DataStore, last written by RefreshCreditTask,
					// not a fresh server value.
					int cr = DataStore.lastCredit;
					
					if (cr < 1) {
						valido = false;
						msg = context.getResources().getString(R.string.noCredit);
					} else {
						//Check if string is empty
						if(number.equals("")){
							valido = false;
							msg = context.getResources().getString(R.string.invalidPhone);
						}
					}
					
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
				
				if(!valido){
					Utils.showAlertDialog(context, msg, true, activity);
				}else{
					// Shown on the UI thread before the worker starts; every path through the
					// second try block below dismisses it.
					final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Loading...");
					
					// The contact lookup and the task request run on this thread, off the UI
					// thread; calledNumber is kept only for the log line.
					Thread t = new Thread() {
						String calledNumber;
						
					      public void run() {	
					    	
					    	  JSONObject task_result = null;
								try {
									String phoneNumber = editTextPhoneNumber.getText().toString();
									String phoneName = editTextPhoneName.getText().toString();
									
									// The name falls back from the typed name to the contact's
									// display name, then to the number itself.
									if (phoneName.isEmpty()) {
										String name = contactExists(context, phoneNumber);
										if (name != null)
											phoneName = name;
										else
											phoneName = phoneNumber;
									}
									
									try {
										// Normalises the number: "+1 555 0100" becomes
										// "0015550100". The plus must be escaped because
										// replaceAll takes a regular expression.
										phoneNumber = phoneNumber.replaceAll("\\+", "00");
										phoneNumber = phoneNumber.replaceAll(" ", "");
										calledNumber = phoneNumber;
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									Date d = new Date();
									// The timestamp uses the device's default time zone, and that
									// zone's ID goes in "tz". The US locale keeps the digits ASCII
									// whatever the device language.
									String str_date = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(d);
									
									JSONObject result = new JSONObject();
									JSONObject task_info = new JSONObject();
									
									// The payload keys are uid, dst, f, nombre, tz, c and pitch;
									// dst is the normalised number passed through
									// Utils.getISOString.
									task_info.put("uid", Utils.getDID(context));
									task_info.put("dst", Utils.getISOString(phoneNumber));
									task_info.put("f", str_date);
									task_info.put("nombre", phoneName);
									task_info.put("tz", TimeZone.getDefault().getID());
									task_info.put("c", Utils.getCountrySaved(context));
									task_info.put("pitch", pitchValue);
																	
									if(DataStore.DBG) {
										Log.d("juasapplive","CallFragment.onCreateView(): task info: " + task_info.toString());
									}
									
									// Any exception raised while building or sending the task
									// leaves task_result null, which the next block handles as the
									// null case.
									task_result = CreateTaskDao.createTask(activity, task_info);		
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								//code runs in a thread
								try {
									 // The fields are cleared on every outcome. The clear is
									 // posted to the UI thread because views may only be changed
									 // there.
									 activity.runOnUiThread(new Runnable() {
										   @Override
										   public void run() {
												editTextPhoneName.setText("");
												editTextPhoneNumber.setText("");
										   }
										});		
										
									 // A null result is only logged; the dialog is dismissed after
									 // this if/else.
									 if (task_result == null) {
										if(DataStore.DBG) {
											Log.d("juasapplive","CallFragment.onCreateView(): create task returned null");
											Log.d("juasapplive","CallFragment.onCreateView(): get phone Number returned null");
										}
									 } else if(task_result != null) {
										 	if(DataStore.DBG) {
												Log.d("juasapplive","CallFragment.onCreateView(): create task res res not null");
												Log.d("juasapplive","CallFragment.onCreateView(): get phone Number res not null");
											}
											// optString gives an empty string when "res" is
											// missing, so a reply without "res" takes the success
											// branch.
											String ret_task = task_result.optString("res");
											
											if (ret_task.equalsIgnoreCase("KO")){
												if(DataStore.DBG) {
													Log.d("juasapplive","CallFragment.onCreateView(): create task ret KO");
													Log.d("juasapplive","CallFragment.onCreateView(): phoneNum ret KO");
												}
												// The dialog is dismissed before the alert so the
												// alert is not shown under the spinner.
												if (progressDialog != null && progressDialog.isShowing()) {
													progressDialog.dismiss();
												}
												// On KO, the server's "content" text is shown as the
												// alert message.
												String msg=task_result.optString("content");
												Utils.showAlertDialog(context, msg, true, activity);									
											} else {
												if(DataStore.DBG) {
													Log.d("juasapplive","CallFragment.onCreateView(): ret_task not KO");
													Log.d("juasapplive","CallFragment.onCreateView(): ret_phoneNum not KO");
												}
												// The credit is only refreshed when a label was
												// supplied through newInstance.
												if(creditText != null) {
													new RefreshCreditTask().execute();
												} else {
													if(DataStore.DBG) Log.d("juasapplive","CallFragment.onCreateView(): creditText is null");
												}
												// On success, "content" must hold "task_id" and
												// "phone". If either is missing, getString throws,
												// the outer catch dismisses the dialog and no dialer
												// opens.
												JSONObject task_info = task_result.optJSONObject("content");
												String task_id = task_info.getString("task_id");
												String dominio = task_info.getString("phone");
												Log.d("juasapplive",String.format("DOMINIO=%s", "695"+task_id + "@" + dominio));
												Log.d("","Calling at: " + calledNumber + "," + task_id + "#");
												
												Intent i = new Intent(activity, DialerActivity.class);
												// The extra joins the fixed prefix, the task id and
												// the phone value; task_id "42" with phone "host"
												// gives "69542@host".
												i.putExtra("Numero", "695"+task_id + "@" + dominio);
									    		startActivity(i);
											}										
									 }

									 // Dismissing again after the KO branch does nothing, because
									 // isShowing is checked first.
									 if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
									 }
								} catch (Exception e) {
									e.printStackTrace();
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
								
					    	  }
					}; 
					t.start();
				}
			}
		});
		
		

		// The icon runs a copy of the call button's flow, so a change to either flow must be made
		// in both.
		ImageView phoneIcon = (ImageView) view.findViewById(R.id.phoneIconSmall);
		
		phoneIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {	
							
				// Credit is checked before the number, as in the call button's flow, so the
				// no-credit message wins when both checks fail.
				boolean valido = true;
				String msg = "";
				
				try {
					// Get the phone number
					String number;
					number = editTextPhoneNumber.getText().toString();
					int cr = DataStore.lastCredit;
					
					if (cr < 1) {
						valido = false;
						msg = context.getResources().getString(R.string.noCredit);
					} else {
						//Check if string is empty
						if(number.equals("")){
							valido = false;
							msg = context.getResources().getString(R.string.invalidPhone);
						}
					}
					
				} catch (Exception e1) {
					e1.printStackTrace();
					return;
				}
				
				if(!valido){
					Utils.showAlertDialog(context, msg, true, activity);
				}else{
					final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Loading...");
					
					Thread t = new Thread() {
						String calledNumber;
						
					      public void run() {	
					    	
					    	  JSONObject task_result = null;
								try {
									String phoneNumber = editTextPhoneNumber.getText().toString();
									String phoneName = editTextPhoneName.getText().toString();
									
									if (phoneName.isEmpty()) {
										// The contact lookup runs on the worker thread; if it
										// finds nothing, the number itself becomes the name.
										String name = contactExists(context, phoneNumber);
										if (name != null)
											phoneName = name;
										else
											phoneName = phoneNumber;
									}
									
									try {
										// Converts a leading plus to 00 and strips spaces, the
										// same way as the call button's flow.
										phoneNumber = phoneNumber.replaceAll("\\+", "00");
										phoneNumber = phoneNumber.replaceAll(" ", "");
										calledNumber = phoneNumber;
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									Date d = new Date();
									String str_date = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(d);
									
									JSONObject result = new JSONObject();
									JSONObject task_info = new JSONObject();
									
									task_info.put("uid", Utils.getDID(context));
									task_info.put("dst", Utils.getISOString(phoneNumber));
									task_info.put("f", str_date);
									task_info.put("nombre", phoneName);
									task_info.put("tz", TimeZone.getDefault().getID());
									task_info.put("c", Utils.getCountrySaved(context));
									task_info.put("pitch", pitchValue);
																	
									if(DataStore.DBG) {
										Log.d("juasapplive","CallFragment.onCreateView(): task info: " + task_info.toString());
									}
									
									// A failure here leaves task_result null, so only the field
									// clearing and the dialog dismissal follow.
									task_result = CreateTaskDao.createTask(activity, task_info);		
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								//code runs in a thread
								try {
									 activity.runOnUiThread(new Runnable() {
										   @Override
										   public void run() {
												editTextPhoneName.setText("");
												editTextPhoneNumber.setText("");
										   }
										});		
										
									 if (task_result == null) {
										if(DataStore.DBG) {
											Log.d("juasapplive","CallFragment.onCreateView(): create task returned null");
											Log.d("juasapplive","CallFragment.onCreateView(): get phone Number returned null");
										}
									 } else if(task_result != null) {
										 	if(DataStore.DBG) {
												Log.d("juasapplive","CallFragment.onCreateView(): create task res res not null");
												Log.d("juasapplive","CallFragment.onCreateView(): get phone Number res not null");
											}
											String ret_task = task_result.optString("res");
											
											// A KO reply shows the server's "content" text, and no
											// dialer is opened.
											if (ret_task.equalsIgnoreCase("KO")){
												if(DataStore.DBG) {
													Log.d("juasapplive","CallFragment.onCreateView(): create task ret KO");
													Log.d("juasapplive","CallFragment.onCreateView(): phoneNum ret KO");
												}
												if (progressDialog != null && progressDialog.isShowing()) {
													progressDialog.dismiss();
												}
												String msg=task_result.optString("content");
												Utils.showAlertDialog(context, msg, true, activity);									
											} else {
												if(DataStore.DBG) {
													Log.d("juasapplive","CallFragment.onCreateView(): ret_task not KO");
													Log.d("juasapplive","CallFragment.onCreateView(): ret_phoneNum not KO");
												}
												if(creditText != null) {
													new RefreshCreditTask().execute();
												} else {
													if(DataStore.DBG) Log.d("juasapplive","CallFragment.onCreateView(): creditText is null");
												}
												JSONObject task_info = task_result.optJSONObject("content");
												String task_id = task_info.getString("task_id");
												String dominio = task_info.getString("phone");
												Log.d("juasapplive",String.format("DOMINIO=%s", "695"+task_id + "@" + dominio));
												Log.d("","Calling at: " + calledNumber + "," + task_id + "#");
												
												Intent i = new Intent(activity, DialerActivity.class);
												// Opens the dialer with the same "Numero" format as
												// the call button's flow.
												i.putExtra("Numero", "695"+task_id + "@" + dominio);
									    		startActivity(i);
											}										
									 }

									 if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
									 }
								} catch (Exception e) {
									e.printStackTrace();
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
								
					    	  }
					}; 
					t.start();
				}
			}
		});
		
		//Refresh the state of the credit widget
		new RefreshCreditTask().execute();
        
        return view;
	}

    /**
     * Handles only PICK_CONTACT. Each picked row's contact id is used to list its phone numbers,
     * and then one number and the display name are put into the fields.
     */
    @Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	  super.onActivityResult(reqCode, resultCode, data);
	  String phoneNumber = null;
	  switch (reqCode) {
	    case (PICK_CONTACT) :
	      // A cancelled pick changes nothing, so the fields stay as the contact button cleared
	      // them.
	      if (resultCode == Activity.RESULT_OK) {
	    	Uri contactData = data.getData();
	    	String name;
	    	// This first cursor only checks that the picked URI has at least one row; the rows are
	    	// then read from a second query on the same URI.
	    	Cursor c =  context.getContentResolver().query(contactData, null, null, null, null);
	    	if (c.moveToFirst()) {
	    		Uri uri = data.getData();
	    		// Get the contacts name
	    		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
	    		// The cursor starts before the first row, so moveToNext visits every row, starting
	    		// with the first.
	    		while(cursor.moveToNext()) { 
	    	        name	= cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
	    	        String id    = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)); 
	    	        Log.d("HELLO : ", " " + id);
	    	        // If the HAS_PHONE_NUMBER column is missing, the default of "1" still lets the
	    	        // phone query run.
	    	        String hasNumber = "1";
	    	        try {
	    	        	hasNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER)); 
	    	        }
	    	        catch(Exception e) { }
	    	        Log.d("HELLO : ", " " + hasNumber);
	    	        
	    	        if (Integer.parseInt(hasNumber) == 1) {
	    	        	Log.d("HELLO : ", " IN if");
	    	        	// Lists every phone row whose CONTACT_ID equals the picked contact's id.
	    	        	Cursor numbers = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null); 
		    	    	Log.d("HELLO : ", "phones count: " + numbers.getCount());
		    	    	// More than one number opens a choice dialog. The name is copied into a
		    	    	// final variable so the click listener can use it after this method
		    	    	// returns.
		    	    	if (numbers.getCount() > 1) {
		    	    		final String numberName = name;
		    	    		ArrayList<String> phonesList = new ArrayList<String>();
		    	    		while (numbers.moveToNext()) { 
		    	    			phoneNumber  = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
			    	    		// Only spaces are removed here; a leading plus is kept until the
			    	    		// call flow turns it into 00.
			    	    		phoneNumber = phoneNumber.replace(" ", "");
			    	    		phonesList.add(phoneNumber);
		    	            }
		    	    		
		    	    		final String phs[] = phonesList.toArray(new String[phonesList.size()]);
		    	    		AlertDialog.Builder builder ;
		    	    		// The device-default light theme is used from API 14 on; older
		    	    		// versions use the builder's default theme.
		    	    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    	    			builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		    	    		} else {
		    	    			builder = new AlertDialog.Builder(context);
		    	    		}
		    				builder.setTitle(getResources().getString(R.string.choosePhone));
		    				builder.setItems(phs, new DialogInterface.OnClickListener() {
		    				    public void onClick(DialogInterface dialog, int which) {
		    				    	String phoneNumber = phs[which].toString();
		    	    				editTextPhoneNumber.setText(phoneNumber);
		    	    				EditText editTextPhoneName = (EditText) view.findViewById(R.id.editTextPhoneName);
		    	    				editTextPhoneName.setText(numberName);
		    				    }
		    				});
		    				builder.show();
		    	    	} else {	    	    		
		    	    		Log.d("HELLO : ", "only one");
		    	        	if (numbers.moveToNext()) { 
				    	        phoneNumber  = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); 
				    	        Log.d("HELLO : ", "name " + name);
				    	        Log.d("HELLO : ", "number " + phoneNumber);
				    	        phoneNumber = phoneNumber.replace(" ", "");
				    	        editTextPhoneNumber.setText(phoneNumber);
				    	        EditText editTextPhoneName = (EditText) view.findViewById(R.id.editTextPhoneName);
				    	        editTextPhoneName.setText(name);
			                }
		    	    	} 
		    	    	// Closed on both branches; the choice dialog keeps its own array of
		    	    	// numbers, not the cursor.
		    	    	numbers.close();
	    	        }
	    	        Log.d("HELLO : ", " " + name);
	    	        Log.d("HELLO : ", " " + phoneNumber);
	            }
	    		cursor.close();
	    	}
	    	c.close();
	      }
	      break;
	  }
	}
    
    /**
     * The refresh has two stages. onPreExecute shows the cached DataStore.lastCredit at once.
     * doInBackground then fetches the server value, and onPostExecute shows it and caches it. A
     * credit still at -99 means no fetch happened, for example with no network, so the cached
     * value stays on screen.
     */
    class  RefreshCreditTask extends AsyncTask<Void, Void, String[]> {
    	int credit = -99;
    	
    	@Override
		protected void onPreExecute() {
    		try{
    			Log.v("CallFragment", "RefreshCredit starts");
    			String creditMessage = "";
    			int creditCount = DataStore.lastCredit;
				String creditFormat;
				// Exactly 1 uses the singular string; 0 and every other count use the plural one.
				// The count is passed to String.format with the chosen string.
				if(creditCount == 1){
					creditFormat = context.getResources().getString(R.string.credit);
				}else{
					creditFormat = context.getResources().getString(R.string.credits);
				}
				creditMessage = String.format(creditFormat, creditCount);
				
				//Actualize the creditText
				creditText.setText(creditMessage);
    			
    		}catch(Exception e){}
		}
		
		@Override
		protected String[] doInBackground(Void... params) {

			if (Utils.isNetworkAvailable(context)) {
				// Runs off the UI thread, so the network call does not block the screen.
				credit = CreditDao.getUserCredit(Utils.getDID(context), context);
				Log.v("CallFragment", "RefreshCredit returns: " + credit);
			}
			
			// The result travels through the credit field, not through the return value.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// If the fetch returned -99 itself, it is treated the same as no fetch.
			if(credit != -99){
				String creditMessage = "";
				String creditFormat;
				if(credit == 1){
					creditFormat = context.getResources().getString(R.string.credit);
				}else{
					creditFormat = context.getResources().getString(R.string.credits);
				}
				
				creditMessage = String.format(creditFormat, credit);
				
				//Actualize the creditText
				
				creditText.setText(creditMessage);
				// The cache is updated here so the next call attempt checks credit against this
				// value.
				DataStore.lastCredit = credit;
			}
		}
    }
    
    /**
     * When the page becomes visible, refreshes the credit if the view already exists (context is
     * set in onCreateView) and sends an analytics screen view. Before onCreateView, activity is
     * null, so the tracker call throws and the exception is caught and printed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
       	super.setUserVisibleHint(isVisibleToUser);
       	if (isVisibleToUser) {
		    if(creditText != null && context  != null) {
		    	new RefreshCreditTask().execute();
		    }
            
           	try{
           		Tracker t = ((JuasappLiveApplication) activity.getApplication()).getDefaultTracker();
      			t.setScreenName(DataStore.CREATE_TASK_SCREEN_NAME);
      			t.send(new HitBuilders.ScreenViewBuilder().build());
           	}catch(Exception e){
           		e.printStackTrace();
           	}
       	}
	}

    /**
     * Looks up the number through the PhoneLookup filter URI, with the number URI-encoded. Returns
     * the first match's display name, or null when there is no match or the query fails. The
     * finally block closes the cursor on every path.
     */
    public String contactExists(Context context, String number) {
		// number is the phone number
		Uri lookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.HAS_PHONE_NUMBER, };
		Cursor cur = null;
		
		try {
			cur = context.getContentResolver().query(lookupUri,
					mPhoneNumberProjection, null, null, null);
			String name = null;
			// When several contacts share the number, only the first row's name is used.
			if (cur.moveToFirst()) {
				name = cur.getString(cur
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			
			return name;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {	
			if (cur != null) {
				cur.close();
			}	
		}
		
		return null;
    }
}
