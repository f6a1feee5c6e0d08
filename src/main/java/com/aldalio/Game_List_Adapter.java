/*
 * Supplies the rows of a game list view, each row built from one map of string fields. getView
 * inflates a row once, caches its child views in a ViewHolder kept as the row's tag, and refills
 * that holder on every call. Rows whose "num_game" field is "1" show the game's details, its
 * picture fetched through ImageLoader and a background chosen by platform name. Any other row
 * shows an apology message with a background chosen by the plat field. Both kinds of row then set
 * the favourite and note icons.
 */
package com.aldalio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Game_List_Adapter extends BaseAdapter {
	
    /**
     * Built once in the constructor from the application context and shared by every row this
     * adapter draws.
     */
    public ImageLoader imageLoader;

    private Activity activity;
	/**
	 * Holds one map per row, keyed by the field names read in getView; the constructor replaces
	 * this empty list with the caller's list.
	 */
	private ArrayList<HashMap<String,String>> lista=new ArrayList<HashMap<String,String>>();
	private LayoutInflater inflater=null;
	
	/**
	 * Picks the background of apology rows in getView; at its default of zero no case matches, so
	 * the row keeps its current background.
	 */
	int plat;
    
    /**
     * The list is cast to ArrayList, so callers must pass one; the adapter keeps that same list
     * object rather than a copy.
     */
    public Game_List_Adapter(Activity a,List<HashMap<String,String>> lista) {
    	activity = a;
        this.lista = (ArrayList<HashMap<String, String>>) lista;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
 
    public int getCount() {
        return lista.size();
    }
 
    public Object getItem(int position) {
        return lista.get(position);
    }
 
    /**
     * The id is just the position, so ids change whenever rows are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	
        ViewHolder holder;
        
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // children are looked up only this once.
        if (convertView == null) {
        	holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.games_view, null);
            
            holder.game_name = (TextView) convertView.findViewById(R.id.game_name);
            holder.game_release_date = (TextView) convertView.findViewById(R.id.game_release_date);
            holder.publisher_name = (TextView) convertView.findViewById(R.id.publisher_name);
            holder.category_name = (TextView) convertView.findViewById(R.id.category_name);
            holder.title_game_release_date = (TextView) convertView.findViewById(R.id.title_game_release_date);
            holder.title_category = (TextView) convertView.findViewById(R.id.title_category);
            holder.title_publisher = (TextView) convertView.findViewById(R.id.title_publisher);
            holder.game_picture = (ImageView) convertView.findViewById(R.id.game_picture);
            
            holder.img_game_prefer = (ImageView) convertView.findViewById(R.id.img_game_prefer);
            holder.img_game_note = (ImageView) convertView.findViewById(R.id.img_game_note);
            holder.img_game_notific = (ImageView) convertView.findViewById(R.id.img_game_notific);
            
        	// Storing the holder as the tag lets recycled rows skip findViewById on later calls.
        	convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
        
        // Only the exact string "1" counts as a real game; a missing key or any other value falls
        // through to the apology row.
        if ("1".equals(lista.get(position).get("num_game"))) {
			holder.game_name.setText(lista.get(position).get("game_name"));
			holder.title_game_release_date.setText(R.string.title_game_release_date);
			holder.title_publisher.setText(R.string.title_publisher);
			holder.title_category.setText(R.string.title_category);
			
			String release_date = lista.get(position).get("game_release_date");

			Date date = null;

			// The raw text is shown first so that, if parsing fails, the row still displays the
			// server's string.
			holder.game_release_date.setText(release_date);
			// The string is read as day/month/year and then shown again in the device's own date
			// format.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

			try {
				date = df.parse(release_date);

				DateFormat dateFormat = android.text.format.DateFormat
						.getDateFormat(activity.getApplicationContext());

				holder.game_release_date.setText(dateFormat.format(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			holder.publisher_name.setText(lista.get(position).get("publisher_name"));
			holder.category_name.setText(lista.get(position).get("category_name"));
			
			// Only the exact value "#00FF00" turns the date green; any other value, or none, makes
			// it red.
			if ("#00FF00".equals(lista.get(position).get("release_date_color"))) {
				holder.game_release_date.setTextColor(Color.GREEN);
			} else {
				holder.game_release_date.setTextColor(Color.RED);
			}
			
			// The tag and the image request both use the same URL, built from the row's picture
			// name.
			holder.game_picture.setTag(
					"http://games.example/game_release/admin/app/webroot/img/game/superbig/"
							+ lista.get(position).get("game_picture"));

			imageLoader
					.DisplayImage(
							"http://games.example/game_release/admin/app/webroot/img/game/superbig/"
									+ lista.get(position).get("game_picture"),
							activity, holder.game_picture);
			
			// Sony, Microsoft and Nintendo platforms share one background per vendor; a name not
			// listed here leaves whatever background the recycled row already had.
			if ("PC".equals(lista.get(position).get("platform_name"))) {
				convertView.setBackgroundResource(R.drawable.background_game_pc);
				
			} else if ("PS3".equals(lista.get(position).get("platform_name"))) {
				convertView.setBackgroundResource(R.drawable.background_game_sony);
				 
			} else if ("XBOX360".equals(lista.get(position).get("platform_name"))) {
				convertView.setBackgroundResource(R.drawable.background_game_microsoft);	
				 
			} else if ("WII".equals(lista.get(position).get("platform_name"))) {
				convertView.setBackgroundResource(R.drawable.background_game_nintendo);	
				 
			} else if ("PSVITA".equals(lista.get(position).get("platform_name"))) {
				convertView.setBackgroundResource(R.drawable.background_game_sony);
				 
			} else if ("3DS".equals(lista.get(position).get("platform_name"))) {
				convertView.setBackgroundResource(R.drawable.background_game_nintendo);	
				 
			} else if ("PS4".equals(lista.get(position).get("platform_name"))) {
				convertView.setBackgroundResource(R.drawable.background_game_sony);
				
			} else if ("WIIU".equals(lista.get(position).get("platform_name"))) {
				convertView.setBackgroundResource(R.drawable.background_game_nintendo);	
				 
			} else if ("XBOXONE".equals(lista.get(position).get("platform_name"))) {
				convertView.setBackgroundResource(R.drawable.background_game_microsoft);	
			} 
		} else {
			// Every detail field is blanked so a recycled row does not keep the previous game's
			// text.
			holder.game_name.setText(R.string.sorry);
			holder.title_game_release_date.setText(R.string.sorry_msg);
			holder.game_picture.setImageResource(R.drawable.nogame);
			
			holder.game_release_date.setText("");
			holder.category_name.setText("");
			holder.title_publisher.setText("");
			holder.title_category.setText("");
			holder.publisher_name.setText("");
			
			// Codes 1 give the PC background, 2, 9 and 10 Sony, 3 and 12 Microsoft, and 7, 8 and
			// 11 Nintendo; any other code leaves the background unchanged.
			switch (plat) {
			
			case 1:
				convertView.setBackgroundResource(R.drawable.background_game_pc);
				break;
				
			case 2:
				convertView.setBackgroundResource(R.drawable.background_game_sony);
				break;
				
			case 3:
				convertView.setBackgroundResource(R.drawable.background_game_microsoft);
				break;
				
			case 7:
				convertView.setBackgroundResource(R.drawable.background_game_nintendo);
				break;
				
			case 8:
				convertView.setBackgroundResource(R.drawable.background_game_nintendo);
				break;
				
			case 9:
				convertView.setBackgroundResource(R.drawable.background_game_sony);
				break;
				
			case 10:
				convertView.setBackgroundResource(R.drawable.background_game_sony);
				break;
				
			case 11:
				convertView.setBackgroundResource(R.drawable.background_game_nintendo);
				break;
			
			case 12:
				convertView.setBackgroundResource(R.drawable.background_game_microsoft);
				break;

			default:
				break;
			}
			
		}
        
        // Both icons are set on every call, using the "none" drawable when the flag is not exactly
        // "si", so recycled rows never show stale icons.
        if ("si".equals(lista.get(position).get("in_prefer"))) {
            holder.img_game_prefer.setBackgroundResource(R.drawable.mini_prefer);
        } else {
            holder.img_game_prefer.setBackgroundResource(R.drawable.none);
		}
        
        if ("si".equals(lista.get(position).get("in_note"))) {
            holder.img_game_note.setBackgroundResource(R.drawable.mini_notes);
        } else {
        	holder.img_game_note.setBackgroundResource(R.drawable.none);
		}

        return convertView;
    }
    
    /**
     * Holds the child views of one inflated row; getView stores it as that row's tag.
     */
    static class ViewHolder {
    	
    	TextView game_name;
		TextView game_release_date;
		TextView publisher_name;
		TextView title_game_release_date;
		TextView title_publisher;
		TextView title_category;
		TextView category_name;
		TextView publisher_site;
		TextView platform_name;
		
		ImageView game_picture;
		
		ImageView img_game_prefer;
		ImageView img_game_note;
		ImageView img_game_notific;
    }
}
