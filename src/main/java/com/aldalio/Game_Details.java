/*
 * Shows one game's details passed in through intent extras, colours the screen by platform, and
 * lets the user mark a favourite, keep a note, subscribe to release notifications, open sites,
 * share, and search news or videos. onCreate reads the extras, reformats the release date, and
 * queries the local prefers, options and notifications tables to seed the three id fields and
 * their flags. The button listeners and ContentSetterTask then change those same fields and
 * tables. finish saves the note and hands the three add/remove flags and element_change back to
 * the caller through setResult. onResume decides between loading an ad and tearing the ad view
 * down, using a stored purchase value.
 */
package com.aldalio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Game_Details extends SherlockActivity {
	/**
	 * Zero means the game is not a favourite; otherwise it holds the game id. The favourite button
	 * branches on this value to choose between insert and delete.
	 */
	int prefer_game_id = 0;
	/**
	 * A nonzero value means a note row already exists, so finish updates that row instead of
	 * inserting a new one.
	 */
	int option_game_id = 0;
	int txt_inileng = 0;
	/**
	 * Zero means the device is not subscribed. ContentSetterTask reads it to pick between register
	 * and unregister, then rewrites it.
	 */
	int notific_game_id = 0;
	/**
	 * These three flags are the state returned to the caller in finish, reflecting the final
	 * favourite, note and notification state.
	 */
	private boolean addremove_pref = false;
	private boolean addremove_note= false;
	private boolean addremove_notific = false;
	/**
	 * Taken from the extras and passed back exactly as received in the result intent.
	 */
	private int element_change;
	private String sid_game;
	private String sgame_name;
	private String sgame_release_date;
	private String sgame_site;
	private String spublisher_site;
	private String splatform_name;
	private String amazon_id;
	private String lang;
	private String device_id;
	private Button btn_publisher_site;
	private Button btn_game_site;
	private Button btn_prefer;
	private Button btn_notific;
	private TextView txt_note;
	private DataBaseHelper db;	
	private Resources res;
	private SharedPreferences sharedPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPref = getSharedPreferences(getString(R.string.sharedPreferencesName), Activity.MODE_PRIVATE);
			
		db = new DataBaseHelper(this);
		
		// Hide keyboard
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Load Image from cache
		ImageLoader imageLoader=new ImageLoader(this.getApplicationContext());
				
		// Get resources
		res = this.getResources();
 
		// XML template
		setContentView(R.layout.game_details_view);
			
		// Recupero extra
		Bundle game_data = getIntent().getExtras();
		ScrollView lbackgroud_detail = (ScrollView) findViewById(R.id.backgroud_game_detail);
			
		// Parsing and re-stringifying normalises the id, so " 007 " becomes "7"; a non-numeric
		// value throws NumberFormatException. This string is concatenated into every lookup,
		// insert and delete below.
		sid_game = String.valueOf(Integer.parseInt(game_data.getString("id_game").trim()));
		sgame_name = game_data.getString("game_name");

		sgame_release_date = game_data.getString("game_release_date");
		sgame_site = game_data.getString("game_site");
		String spublisher_name = game_data.getString("publisher_name");
		spublisher_site = game_data.getString("publisher_site");
		splatform_name = game_data.getString("platform_name");
		String scategory_name = game_data.getString("category_name");
		String srelease_date_color = game_data.getString("release_date_color");
		String sgame_picture = game_data.getString("game_picture");
		element_change = game_data.getInt("element_change");
		amazon_id = game_data.getString("amazon_id");
		lang = game_data.getString("lang");
		
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setTitle("Games Release");		
		actionBar.setSubtitle(sgame_name);
		
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
		getWindow().setWindowAnimations(0);
		
		device_id = game_data.getString("device_id");

		// Format date based on local date format
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			Date date = format.parse(sgame_release_date);
		    sgame_release_date = DateFormat.getDateFormat(getApplicationContext()).format(date);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
			
		// Elements
		ImageView igame_picture = (ImageView) findViewById(R.id.game_picture_detail);
		ImageView iplatform_picture = (ImageView) findViewById(R.id.img_platform);
		btn_publisher_site = (Button) findViewById(R.id.btn_site_publisher);
		btn_game_site = (Button) findViewById(R.id.btn_site_game);
		txt_note = (TextView) findViewById(R.id.txt_note);
		TextView tgame_release_date = (TextView) findViewById(R.id.game_release_date);
		TextView tcategory_name = (TextView) findViewById(R.id.game_category);
		TextView tpublisher_name = (TextView) findViewById(R.id.game_publisher);
		
		// Popolo campi gioco
		tgame_release_date.setText(sgame_release_date);
		tcategory_name.setText(scategory_name);
		tpublisher_name.setText(spublisher_name);
		igame_picture.setTag("http://releases.example/game_release/admin/app/webroot/img/game/superbig/" + sgame_picture);
		imageLoader.DisplayImage("http://releases.example/game_release/admin/app/webroot/img/game/superbig/" + sgame_picture, this, igame_picture);
		
		// Colore data rilascio
		if ("#00FF00".equals(srelease_date_color)) {
			tgame_release_date.setTextColor(Color.GREEN);
		}
		else{
			tgame_release_date.setTextColor(Color.RED);
		}
		
		// Se non ho sito sviluppatore
		if ("".equals(spublisher_site)) {
			btn_publisher_site.setVisibility(View.INVISIBLE);
		} else {
			btn_publisher_site.setVisibility(View.VISIBLE);
		}
		
		// Se non ho sito del gioco
		if ("".equals(sgame_site)) {
			btn_game_site.setVisibility(View.INVISIBLE);
		} else {
			btn_game_site.setVisibility(View.VISIBLE);
		}
		
		// Coloro sfondo e immagine piattaforma
		if ("PC".equals(splatform_name))
		{
			lbackgroud_detail.setBackgroundResource(R.drawable.background_game_details_pc);
			iplatform_picture.setBackgroundResource(R.drawable.pc_on);
		}
		
		if ("PS3".equals(splatform_name))
		{
			lbackgroud_detail.setBackgroundResource(R.drawable.background_game_details_sony);
			iplatform_picture.setBackgroundResource(R.drawable.ps3_on);
		}
		
		if ("XBOX360".equals(splatform_name))
		{
			lbackgroud_detail.setBackgroundResource(R.drawable.background_game_details_microsoft);
			iplatform_picture.setBackgroundResource(R.drawable.xbox360_on);
		}
		
		if ("WII".equals(splatform_name))
		{
			lbackgroud_detail.setBackgroundResource(R.drawable.background_game_details_nintendo);
			iplatform_picture.setBackgroundResource(R.drawable.wii_on);
		}
		
		if ("PSVITA".equals(splatform_name))
		{
			lbackgroud_detail.setBackgroundResource(R.drawable.background_game_details_sony);
			iplatform_picture.setBackgroundResource(R.drawable.psvita_on);
		}
				
		if ("3DS".equals(splatform_name))
		{
			lbackgroud_detail.setBackgroundResource(R.drawable.background_game_details_nintendo);
			iplatform_picture.setBackgroundResource(R.drawable.n3ds_on);
		}
		
		if ("PS4".equals(splatform_name))
		{
			lbackgroud_detail.setBackgroundResource(R.drawable.background_game_details_sony);
			iplatform_picture.setBackgroundResource(R.drawable.ps4_on);
		}
		
		if ("WIIU".equals(splatform_name))
		{
			lbackgroud_detail.setBackgroundResource(R.drawable.background_game_details_nintendo);
			iplatform_picture.setBackgroundResource(R.drawable.wiiu_on);
		}
		
		if ("XBOXONE".equals(splatform_name))
		{
			lbackgroud_detail.setBackgroundResource(R.drawable.background_game_details_microsoft);
			iplatform_picture.setBackgroundResource(R.drawable.xboxone_on);
		}
		
		// Prepara pulsanti
		btn_prefer = (Button) findViewById(R.id.btn_prefer);
		// The button starts in the "add" look; the favourites lookup below switches it to "delete"
		// if a row exists.
		btn_prefer.setBackgroundResource(R.layout.btn_prefer_add);
		btn_notific = (Button) findViewById(R.id.btn_notific);
		
		// Verifico se gioco in preferiti
		String[] fields1 = { "game_id" };		
		// Any matching row sets the favourite state. With one row per game, the loop body runs
		// once.
		Cursor results = db.RsLookup(fields1, "prefers", "game_id=" + sid_game);
		if(results.getCount() > 0){
			do {
				prefer_game_id = results.getInt(results.getColumnIndex("game_id"));
				addremove_pref = true;
				btn_prefer.setBackgroundResource(R.layout.btn_prefer_delete);
			} while (results.moveToNext());
		}
		results.close();
		
		// Verifico se gioco ha note associate
		String[] fields2 = { "game_id", "note" };
		results = db.RsLookup(fields2, "options", "game_id=" + sid_game);		
		if(results.getCount() > 0){
			do {
				option_game_id = results.getInt(results.getColumnIndex("game_id"));
				txt_note.setText(results.getString(results.getColumnIndex("note")));
			} while (results.moveToNext());
		}
		results.close();
		
		// Verifico se gioco ha notifiche attive
		results = db.RsLookup(fields1, "notifications", "game_id=" + sid_game);
		if(results.getCount() > 0){
			notific_game_id = results.getInt(results.getColumnIndex("game_id"));
			addremove_notific = true;
		}
		results.close();
		// The lookups are done here, but the same helper object is used again by the listeners,
		// finish and the task.
		db.close();	
		
		btn_notific.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// test for connection
				if (cm.getActiveNetworkInfo() != null) {
					new ContentSetterTask().execute(new String[] {""});
				} else {
					Toast toast;
		            toast = Toast.makeText(Game_Details.this, res.getString(R.string.no_connection), Toast.LENGTH_LONG);
		            toast.show();
				}
			}
		});
		
		btn_prefer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This acts as a toggle. With zero, it inserts a row, stores the game id, sets the
				// flag and shows the delete look; otherwise it deletes the row and resets
				// everything to zero.
				if (prefer_game_id == 0) {
					db.insert("prefers", "game_id", sid_game);
					prefer_game_id = Integer.parseInt(sid_game);
					Toast toast;
		            toast = Toast.makeText(Game_Details.this, sgame_name + " " + res.getString(R.string.add_prefer), Toast.LENGTH_LONG);
		            toast.show();
		            addremove_pref = true;
		            btn_prefer.setBackgroundResource(R.layout.btn_prefer_delete);
				}
				else{
					// The condition is passed with a leading " AND", the same form used for every
					// delete call in this class.
					db.delete("prefers", " AND game_id=" + sid_game);
					prefer_game_id = 0;
					Toast toast;
		            toast = Toast.makeText(Game_Details.this, sgame_name + " " + res.getString(R.string.remove_prefer), Toast.LENGTH_LONG);
		            toast.show();
		            addremove_pref = false;
		            btn_prefer.setBackgroundResource(R.layout.btn_prefer_add);
				}
			}
		});
		
		btn_publisher_site.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tmp_site = spublisher_site;
				if(!"http".equals(tmp_site.substring(0, 4))){
					tmp_site = "http://" + tmp_site;
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp_site));
        		startActivity(intent);
			}
		});
		
		btn_game_site.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				String tmp_site = sgame_site;
				if(!"http".equals(tmp_site.substring(0, 4))){
					tmp_site = "http://" + tmp_site;
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp_site));
        		startActivity(intent);
			}
		});
		
		// Share
		Button btn_share = (Button) findViewById(R.id.btn_share);
		btn_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The shared text joins two localised fragments with the game name and the release
				// date, which is already reformatted for the locale.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent
						.putExtra(android.content.Intent.EXTRA_SUBJECT,	"Games Release:");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
									 getString(R.string.msg_p1) + " " + sgame_name + " " + 
									 getString(R.string.msg_p2) + " " + sgame_release_date);

				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title_menu)));
			}
		});
		
		// Visualizza in Amazon Store
		Button btn_amazon_store = (Button) findViewById(R.id.btn_amazon_store);
		// The button is hidden when the id is empty. Any other value, including null, wires the
		// listener that passes the id and lang on.
		if(!"".equals(amazon_id)){
			btn_amazon_store.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {			
					Intent amazon_store = new Intent(getApplicationContext(), AmazonStore.class );
					amazon_store.putExtra("amazon_id", amazon_id);
					amazon_store.putExtra("lang", lang);
					startActivity(amazon_store);
				}
			});
		}
		else{
			btn_amazon_store.setVisibility(View.INVISIBLE);
		}

		
		// News
		Button btn_news = (Button) findViewById(R.id.btn_news);
		btn_news.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {				
				// The query is the game name plus the platform, URL-encoded as UTF-8, so spaces
				// become "+". If encoding fails, the raw string is used.
				String search = sgame_name + " " + splatform_name;
				
				try {
					search = URLEncoder.encode(search, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				Uri uri = Uri.parse("http://www.google.it/m/search?tbm=nws&q=" + search);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);				
            }
        });
		
		
		// Video
		Button btn_video = (Button) findViewById(R.id.btn_video);
		btn_video.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Cerco su Youtube nome gioco + piattaforma
				String search = sgame_name + " " + splatform_name;
				
				try {
					search = URLEncoder.encode(search, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// This first tries the YouTube app with the unencoded query. If no activity
				// handles that intent, it falls back to the mobile YouTube results page in a
				// browser, using the encoded query.
				try{	
					Intent intent = new Intent(Intent.ACTION_SEARCH);
					intent.setPackage("com.google.android.youtube");
					intent.putExtra("query", sgame_name + " " + splatform_name);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				catch (ActivityNotFoundException e){
					Uri uri = Uri.parse("http://m.youtube.com/results?q=" + search);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
            }
        });
	}
	
	@Override
    protected void onResume() { 
        super.onResume();
        // The ad state is re-checked on every resume, so a purchase value stored while this screen
        // was hidden takes effect on return.
        controlStateOfPurchase();
	}
	
	/**
	 * Overriding finish means the note is saved and the result is set on every exit path,
	 * including back and the up arrow.
	 */
	public void finish() {
		// Prepare data intent 
		Intent returnIntent = new Intent();
		
		// Salvo note se presenti, altrimenti le cancello
		if(txt_note.getEditableText().toString().trim().length() > 0){
			if(option_game_id == 0)
			{
				db.insert("options", "note, game_id", "'" + txt_note.getEditableText().toString().replace("'", "''") + "'," + sid_game);
			}
			else{
				db.update("options", "note='" + txt_note.getEditableText().toString().replace("'", "''") + "'", " game_id=" + sid_game);
			}
			addremove_note = true;
		}
		else{
			db.delete("options", " AND game_id=" + sid_game);
			addremove_note = false;
		}
		
        // setResult must run before super.finish so that the caller receives these extras.
        returnIntent.putExtra("addremove_pref",addremove_pref);
        returnIntent.putExtra("addremove_note",addremove_note);
        returnIntent.putExtra("addremove_notific",addremove_notific);
        returnIntent.putExtra("element_change",element_change);
        setResult(RESULT_OK,returnIntent);   
        
        super.finish();
    } 
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the currently selected menu XML resource.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.actionbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// This method always returns true, so every item is reported as handled.
		super.onOptionsItemSelected(item);
		
        switch (item.getItemId()) {
	        // The up arrow goes through the overridden finish, so the note is saved and the result
	        // is set before the slide-back animation.
	        case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_leave);
	            break;
			
            case R.id.actionbar_settings:	
    			// Opens the Info screen on top of this one with the forward slide animation; this
    			// activity stays in place.
    			Intent info = new Intent( getApplicationContext(), Info.class);
    			startActivity(info);
    			overridePendingTransition(R.anim.right_to_left_enter, R.anim.right_to_left_leave);
    			break;
            default:
                break;
        }

        return true;
    }
	
	private void controlStateOfPurchase(){
		// Get preferences
		String state_purchase = sharedPref.getString("state_purchase", "");
		
		// Check if purchase unlocked ads
		AdView adView = (AdView)this.findViewById(R.id.adView);
		String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Ads are removed only when the stored purchase value equals this device's ANDROID_ID;
		// otherwise a new ad request is loaded into the view.
		if(android_id.equals(state_purchase)){
			if(adView != null){
				adView.removeAllViews();
				adView.destroy();
			}
		}
		else{
			adView.loadAd(new AdRequest());
		}
	}
	
	@Override
	protected void onStop() {
	   super.onStop();

	   // Google Analytics stop activity
	   EasyTracker.getInstance(this).activityStop(this); 
	}
	
	@Override
    public void onStart() {
      super.onStart();
      EasyTracker.getInstance(this).activityStart(this);
    }
  
	@Override
	public void onDestroy() {
	  // The helper is closed again on destroy, which covers any use after the close in onCreate.
	  db.close();
	  super.onDestroy();
	}
	
	/**
	 * Toggles the notification subscription off the UI thread. notific_game_id is read from the
	 * notifications table in onCreate, so the first tap unregisters a game already registered.
	 */
	private class ContentSetterTask extends AsyncTask<String, Void, Void> {
	    public ProgressDialog prgDlg;
	    
	    @Override
	    protected void onPreExecute() {
	    	// An indeterminate progress dialog is shown on the UI thread before the background
	    	// work starts, and onPostExecute dismisses it.
	    	prgDlg = ProgressDialog.show(Game_Details.this,"", res.getString(R.string.load), true);
	    }
		
		@Override
	    protected Void doInBackground(String... args){
	    	// Se inizialmente game notifiche è 0, procedo ad aggiungere game
	    	if(notific_game_id == 0){		
	    		String registration_id = sharedPref.getString("registration_id", "");
	    		
	    		if(!"".equals(registration_id)){ 
		    	    HttpPost post = new HttpPost("http://www.releases.example/game_release/notifiche_android/register_game.php");
		    	    try {
		    	        // Add your data
		    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		    	        nameValuePairs.add(new BasicNameValuePair("device_id", device_id));
		    	        nameValuePairs.add(new BasicNameValuePair("game_id", sid_game));
		    	        // The form-encoded POST sends device_id and game_id, and its response is
		    	        // not read. The local row and fields change only if execute returns
		    	        // without an IOException, so a network failure leaves the state unchanged.
		    	        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	        new DefaultHttpClient().execute(post);
		
		    	        db.insert("notifications", "game_id", sid_game);
		    	        // These fields are written on the background thread. AsyncTask runs
		    	        // onPostExecute after doInBackground returns, so the UI thread reads the
		    	        // updated values there.
		    	        notific_game_id = Integer.parseInt(sid_game);
		    	        addremove_notific = true;
		    	    } catch (IOException e) {
		    	        e.printStackTrace();
		    	    }
	    		}
	    	}
	    	else{
	    		// This mirrors the register path. The local row is deleted and the fields are
	    		// cleared only after the unregister request completes without an IOException.
	    		HttpPost post = new HttpPost("http://www.releases.example/game_release/notifiche_android/unregister_game.php");
		    	    try {
		    	        // Add your data
		    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		    	        nameValuePairs.add(new BasicNameValuePair("device_id", device_id));
		    	        nameValuePairs.add(new BasicNameValuePair("game_id", sid_game));
		    	        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	        new DefaultHttpClient().execute(post);
		    	        
		    	        db.delete("notifications", " AND game_id=" + sid_game);
		    	        notific_game_id = 0;
		    	        addremove_notific = false;
		    	    } catch (IOException e) {
		    	        e.printStackTrace();
		    	    }
	    	}
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void arg) {
	    	// The message follows the state after the request: a nonzero id reports the game as
	    	// added, and zero reports it as removed.
	    	if(notific_game_id != 0){
	            Toast toast;
	            toast = Toast.makeText(Game_Details.this, sgame_name + " " + res.getString(R.string.add_notific), Toast.LENGTH_LONG);
	            toast.show();
	    	}
	    	else{
	    		Toast toast;
	            toast = Toast.makeText(Game_Details.this, sgame_name + " " + res.getString(R.string.remove_notific), Toast.LENGTH_LONG);
	            toast.show();
	    	}

		    // The dialog is dismissed only while it is still showing.
		    if (prgDlg.isShowing())
		    	prgDlg.dismiss();
        }
    }
}
