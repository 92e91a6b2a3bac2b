/*
 * Lets the user pick a license for the current song and confirm publishing it. On creation it
 * reads four parallel string arrays of license names, descriptions, effects and URLs, and fills a
 * spinner through the inner LicenseAdapter, preselecting the song's stored license. Each selection
 * writes the new index back to the song in onItemSelected and updates the effect text and the
 * more-info button, which opens the URL at the selected index. Publishing returns RESULT_OK once
 * validate() passes, and tasks tied to the activity are cancelled on pause and destroy.
 */
package net.pellaro.android.Views.Editor;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import net.pellaro.android.App;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.ListsAdapter;

public class SongPublishAct extends Activity implements AdapterView.OnItemSelectedListener
{
	/**
	 * The four arrays are indexed by the same spinner position, so their resources must match in
	 * order and length; getCount uses only the names array.
	 */
	protected String[] licensesNames;
	protected String[] licensesDetails;
	protected String[] licensesEffects;
	protected String[] licensesUrls;
	
	private Button bPublish;
	private TextView textLicense;
	private Spinner spinnerLicenses;
	private Button bMoreInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Util.setFullscreen(this);
        
        // Checked before setContentView so that, without a song, no layout is inflated and the
        // later getCurrentSong() calls are never reached.
        if(app().modelContainer().getCurrentSong() == null)
        {
        	Util.showToast(this, "Current song not found. Restarting app");		
			finish();
			return;
        }

		setContentView(R.layout.song_publish);
		
		licensesNames = getResources().getStringArray(R.array.licenses_names);
		licensesDetails = getResources().getStringArray(R.array.licenses_desc);
		licensesEffects = getResources().getStringArray(R.array.licenses_effects);
		licensesUrls = getResources().getStringArray(R.array.licenses_urls);
		
        ((TextView) findViewById(R.id.Title)).setText(getText(R.string.publish_song)+" \""+app().modelContainer().getCurrentSong().getName()+"\"");
        
		textLicense = (TextView) findViewById(R.id.TextLicense);
		spinnerLicenses = (Spinner) findViewById(R.id.SpinnerLicenses);
		bMoreInfo = (Button) findViewById(R.id.ButtonMoreInfo);
		bMoreInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{		    	
		    	Intent intent = Util.getOpenUrlIntent(SongPublishAct.this, licensesUrls[spinnerLicenses.getSelectedItemPosition()]);
		    	startActivity(intent);	
			}
		});
		// The listener is set before the adapter and selection, so the spinner's initial selection
		// also passes through onItemSelected and fills textLicense; as that position equals the
		// stored license, nothing is written then.
		spinnerLicenses.setOnItemSelectedListener(this);
		spinnerLicenses.setAdapter(new LicenseAdapter(this));		
		spinnerLicenses.setPrompt(getText(R.string.license));
		spinnerLicenses.setSelection(app().modelContainer().getCurrentSong().getLicense());
  	        
        bPublish = (Button) findViewById(R.id.ButtonPublish);
        bPublish.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				if(validate())
				{
					// The result is set before finish() so the starting activity receives
					// RESULT_OK; when validation fails nothing is returned and the screen stays
					// open.
					setResult(Activity.RESULT_OK);
					finish();
				}			
			}        
        });
        
        // The current license is still shown, but the disabled spinner cannot raise onItemSelected
        // to change it.
        if(!app().modelContainer().getCurrentSong().canChangeLicense())
    	{
        	spinnerLicenses.setEnabled(false);	
    	}
    	
    	Util.changeFont((ViewGroup) getWindow().getDecorView());
	}
	
	/**
	 * Always passes here; being protected, a subclass can override it to block publishing.
	 */
	protected boolean validate()
	{
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{	
		// Writes only on a real change, e.g. stored license 2 and position 2 skips setLicense. If
		// setLicense throws, the error is shown and the effect text is still set to the new
		// position.
		if(app().modelContainer().getCurrentSong().getLicense() != position)
		{
			try
			{
				app().modelContainer().getCurrentSong().setLicense(position);
			}
			catch(ExceptionLoopsError e)
			{
				Util.showError(this, e);			
			}
		}
		
		textLicense.setText(licensesEffects[position]);
		
		// Positions 0 to 5 show the more-info button; any higher position hides it.
		if(position < 6)
		{
			bMoreInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			bMoreInfo.setVisibility(View.GONE);
		} 
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
		
	}
	
	protected App app()
	{
		return (App) getApplication();
	}
	
	@Override
	protected void onDestroy()
	{
		Task.cancelAll(this);
		
		super.onDestroy();
	}
		
	@Override
	protected void onPause()
	{
		Task.cancelAll(this);
		
		super.onPause();
	}
	
	/**
	 * Gives the spinner a plain TextView for its closed state and an inflated row with name, icon
	 * and details for each drop-down entry.
	 */
	public class LicenseAdapter extends ListsAdapter implements SpinnerAdapter
	{
		private LayoutInflater inflater;
		private Activity act;

		public LicenseAdapter(Activity context)
		{
			act = context;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new TextView is built on every call; convertView is not reused here.
			TextView text = new TextView(act);
			text.setText(getItem(position));
			return text;
		}

		@Override
		public int getCount() 
		{
			return licensesNames.length;
		}

		@Override
		public String getItem(int position) 
		{
			return licensesNames[position];
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		@Override
		public int getItemViewType(int position) 
		{
			return 0;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
        	// Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
        	// rows skip findViewById.
        	if(convertView == null)
        	{
        		convertView = inflater.inflate(R.layout.row_license, null);
        		
        		holder = new ViewHolder();
        		
        		holder.name = (TextView) convertView.findViewById(R.id.TextName);
        		holder.image = (ImageView) convertView.findViewById(R.id.ImageIcon);
        		holder.details = (TextView) convertView.findViewById(R.id.TextDetails);
        		
        		convertView.setTag(holder);
        	}
        	else holder = (ViewHolder) convertView.getTag();
        	
        	holder.name.setText(getItem(position));
        	// The icon id is lic_0 plus the position, so the license drawables' ids must be
        	// consecutive in list order, e.g. position 3 uses lic_0 + 3.
        	holder.image.setImageDrawable(SongPublishAct.this.getResources().getDrawable(R.drawable.lic_0 + position));
        	holder.details.setText(licensesDetails[position]);
			
			return convertView;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isEmpty()
		{
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer)		
		{
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			
		}
		
		class ViewHolder 
		{
        	TextView name;
        	ImageView image;
        	TextView details;
        }
	}

}
