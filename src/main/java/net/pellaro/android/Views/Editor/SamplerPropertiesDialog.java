/*
 * Shows one sampler sample in a dialog and edits its name, loop mode, root note, octave and the
 * start/end range picked on its waveform image. Data comes from the "samples" service through
 * RequestService callbacks. loadSample fills the sample, showImage and downloadImage put the
 * waveform PNG in the file cache, and saveSample sends changes back, sometimes also fetching an
 * .ogg rendering that playSample plays. Cache files are named "sample_" plus the sample id plus
 * ".png" or ".ogg", and changing the range drops the cached .ogg. dismiss() saves a dirty sample
 * before closing and retries up to a bounded number of save attempts.
 */
package net.pellaro.android.Views.Editor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankSampler;
import net.pellaro.android.Models.Bank.ModelBankSamplerSample;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Models.ModelXmlService;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsErrorSync;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.MusicPlayerMP;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.RequestService;
import net.pellaro.android.Utils.RequestServiceCallback;
import net.pellaro.android.Utils.SoundPlayer;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogAlert;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SamplerPropertiesDialog extends Dialog {
	
	/**
	 * Counts saveSample calls; dismiss() saves only while this is at most 2, so after a third
	 * attempt a sample that is still dirty no longer keeps the dialog open.
	 */
	int attempts = 0;
	/**
	 * player plays the rendered .ogg of the whole sample, while previewPlayer below plays short
	 * note previews from a bundled clip.
	 */
	MusicPlayerMP player;
	SoundPlayer previewPlayer;
	SamplerAct act;
	ModelBankSamplerSample sample;
	ModelBankSampler bankSampler;
	ImageButton bPlay;
	Button bSave, bDelete;
	ImageView bOctPrev, bOctNext;
	Bitmap bitmapSample;
	CommonKeybView keybView;
	CommonProgressView imageSample;
	EditText editName;
	TextView textOct;
	Spinner spinnerLoopMode;
	
	/**
	 * The preview player is built here rather than in onCreate, so playPreview can work as soon as
	 * the dialog exists.
	 */
	public SamplerPropertiesDialog(SamplerAct activity, ModelBankSamplerSample sample, ModelBankSampler bankSampler) {
		super(activity, R.style.PellaroThemeDialog);		
		this.act = activity;
		this.sample = sample;
		this.bankSampler = bankSampler;
		
		// Touching outside cancels the dialog, and that close still passes through the overridden
		// dismiss() and its save-before-close logic.
		this.setCanceledOnTouchOutside(true);
		
		boolean isMp3 = false;
		int previewOffset = 0;		
		
		// Build.VERSION.SDK is a string, hence parseInt; from GINGERBREAD on, or when debug
		// settings force it, the MP3 clip is used with offset 5, otherwise the OGG clip with
		// offset 0.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD ||
			(ModelSettings.debug && ModelSettings.instance().getForcePreviewMp3()))
		{
			isMp3 = true;
			previewOffset = 5;
		}
		
		// If SoundPlayer throws, previewPlayer stays null and playPreview silently does nothing.
		try {
			previewPlayer = new SoundPlayer(
				MediaPlayer.create(activity, isMp3 ? R.raw.sampler_mp3 : R.raw.sampler_ogg), 
				previewOffset);	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every close path ends here; a dirty sample is saved first, and saveSample's completion calls
	 * dismiss() again, which closes once the sample is clean or attempts exceeds 2.
	 */
	@Override
	public void dismiss() {	
		if (attempts <= 2 && sample.isDirty()) {
			saveSample(false);
		}
		else {
			super.dismiss();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);        
        this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);   
        // requestFeature must run before setContentView below, or the platform rejects it.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.sampler_prop);
        
        // Paired with stopInit in updateUI; while sample.isInit() holds, deleteCache keeps the
        // cached .ogg, so range callbacks fired during setup do not discard it.
        this.sample.startInit();
        
        this.bPlay = (ImageButton)this.findViewById(R.id.ButtonPlay);
        this.bPlay.setImageResource(R.drawable.btn_ico_play);
        // The play button toggles: it stops a running playback or starts one through
        // saveAndPlaySample.
        this.bPlay.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				saveAndPlaySample();
			}
		});
        
        if(Util.isScreenSmall(act))
        	findViewById(R.id.TextName).setVisibility(View.GONE);
        
        this.keybView = (CommonKeybView)this.findViewById(R.id.Keyboard);
        this.keybView.setListener(new CommonKeybView.CommonKeybViewListener() {
        	
			@Override
			public boolean isPressed(int note) {
				return sample.getNote() == note;
			}

			@Override
			public boolean isDetectedNote(int note) {
				// The detected pitch is marked only when its octave equals the octave now shown,
				// because the keyboard shows one octave at a time.
				return (sample.getApitchNote() == note &&
					sample.getApitchOctave() == sample.getOctave());
			}

			@Override
			public void onNoteSelectedlistener(int note) {
				// Picking a key stores the note, sounds a preview of it and redraws the keyboard
				// so the pressed key moves.
				sample.setNote(note);
                playPreview();
				keybView.invalidate();
			}
		});
        
        this.imageSample = (CommonProgressView)this.findViewById(R.id.ImageSample);
        
        this.editName = (EditText)this.findViewById(R.id.EditName);
        this.editName.setText(this.sample.getName());
        this.editName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit is written straight into the sample, so Save and dismiss() always see
				// the current text.
				sample.setName(s.toString());
			}
		});        
                
        this.spinnerLoopMode = (Spinner)findViewById(R.id.SpinnerLoopMode);
        // The loop mode is stored as the spinner position, so the item order in the layout must
        // match the sample's loop mode values.
        this.spinnerLoopMode.setSelection(this.sample.getLoopMode());//Set which item in the list is selected
        this.spinnerLoopMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3) {
				sample.setLoopMode(position);
			}		
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        
        this.bSave = (Button)this.findViewById(R.id.ButtonSave);
        this.bSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
                
				// A dirty sample is saved only if its name is unique; on a duplicate a toast is
				// shown and the dialog stays open. A clean sample just closes.
				if (sample.isDirty()) {
					if (checkSampleName()) {
						saveSample(false);
					}
				}
				else {
					dismiss();
				}
			}
		});
        
        this.bDelete = (Button)this.findViewById(R.id.ButtonDelete);
        this.bDelete.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});
        
        this.textOct = (TextView)this.findViewById(R.id.TextOct);
        
        this.bOctPrev = (ImageView)this.findViewById(R.id.ButtonOctPrev);        
        this.bOctPrev.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Octaves run from 0 to MAX_SAMPLE_OCTAVE; a click at either end changes nothing,
				// but updateOctaves still runs to refresh the arrows.
				int oct = sample.getOctave();
				if(oct > 0) {
					sample.setOctave(oct - 1);
					playPreview();
					keybView.invalidate();
				}
				updateOctaves();
			}
		});
        
        this.bOctNext = (ImageView)this.findViewById(R.id.ButtonOctNext);
        this.bOctNext.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int oct = sample.getOctave();
				if((sample.getOctave() + 1) <= ModelBankSamplerSample.MAX_SAMPLE_OCTAVE) {
					sample.setOctave(oct + 1);
					playPreview();
					keybView.invalidate();
				}
				updateOctaves();
			}
		});
        
        // Created in onCreate, so player is null only before the dialog is first shown; playSample
        // still checks it.
        player = new MusicPlayerMP();

        
        updateUI();
        Util.changeFont((ViewGroup)this.getWindow().getDecorView());
    }

    /**
     * Releases audio and the waveform bitmap once the dialog stops; bitmapSample is nulled so it
     * is not recycled twice.
     */
    @Override
    protected void onStop() {
    	super.onStop();

    	if (previewPlayer != null) previewPlayer.release();
    	if(player != null) player.stop();
    	if (bitmapSample != null) {
    		bitmapSample.recycle();
    		bitmapSample = null;
    	}
    }
    
    /**
     * This is the same shared list that checkSampleName scans and that deleteSample reloads from
     * the server reply.
     */
    protected ArrayList<ModelBankSamplerSample> getSamplesCache() {
    	return act.app().modelContainer().getSamplesCache();
    }
	
	/**
	 * Runs twice on first open: if the sample is not loaded, loadSample fetches it and its post
	 * step calls updateUI again, which then fills the widgets and ends init.
	 */
	private void updateUI() {		
		if(!this.sample.isLoaded())
			loadSample();
		else {			
			this.editName.setText(this.sample.getName());
			this.spinnerLoopMode.setSelection(this.sample.getLoopMode());
			this.keybView.invalidate();
			this.updateOctaves();
			this.showImage();			
			this.sample.stopInit();
		}
	}
	
	/**
	 * The label is 1-based, so octave 0 shows "1". Each arrow is disabled with an off image at its
	 * end of the range.
	 */
	protected void updateOctaves() {
		int oct = this.sample.getOctave();
		this.textOct.setText(oct+1+"");
		
		if(oct < ModelBankSamplerSample.MAX_SAMPLE_OCTAVE)
		{
			this.bOctNext.setEnabled(true);
			this.bOctNext.setImageResource(R.drawable.btn_next_on);
		}
		else{
			this.bOctNext.setEnabled(false);
			this.bOctNext.setImageResource(R.drawable.btn_next_off);
		}
		
		if(oct > 0) {
			this.bOctPrev.setEnabled(true);
			this.bOctPrev.setImageResource(R.drawable.btn_prev_on);
		}
		else {
			this.bOctPrev.setEnabled(false);
			this.bOctPrev.setImageResource(R.drawable.btn_prev_off);
		}
		
		// The detected-pitch label may be absent in some layouts, hence the null check. It shows
		// only when the detected octave is the current one.
		final View textDetectedPitch = this.findViewById(R.id.TextDetectedPitch);
		if(textDetectedPitch != null) {
            
			if(this.sample.getApitchOctave() == this.sample.getOctave()) {
                textDetectedPitch.setVisibility(View.VISIBLE);
            }
            else {
                textDetectedPitch.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * The clip position is (octave*12 + note)*1000 with 400 as the second argument; for example
	 * octave 2, note 5 gives (24+5)*1000 = 29000.
	 */
	public void playPreview() {
		if(previewPlayer != null)
		{
			previewPlayer.play((sample.getOctave()*12 + sample.getNote())*1000, 400);	
		}
	}
	
	/**
	 * Compares names case-insensitively against every cached sample except the one with the same
	 * id, so "Kick" clashes with another sample named "kick". An empty cache always passes.
	 */
	protected boolean checkSampleName() {
		ArrayList<ModelBankSamplerSample> samples = act.app().modelContainer().getSamplesCache();
		for(int i=0; i<samples.size(); i++) {
			if(samples.get(i).getName().equalsIgnoreCase(sample.getName()) &&
			   !samples.get(i).getId().equals( sample.getId()) 
			)
			{
				Util.showToast(act, R.string.sampler_sample_duplicated_name);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sends a "load" action with the sample id and shows a loading message. execute parses the
	 * reply XML into the sample, and post re-enters updateUI to show it.
	 */
	protected void loadSample() {
        RequestService request = new RequestService(act, R.string.loading);
        request.execute("samples", App.TASK_SAMPLER_LOAD_SAMPLE, new RequestServiceCallback() {
   		   	
        	@Override
			public void prepare(XmlSerializer serializer)
					throws IllegalArgumentException, IllegalStateException,
					IOException 
        	{	
        		ModelXmlService service = new ModelXmlService(serializer, "samples");
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("sample", sample.getId());
        		service.addAction("load", params);
        		service.close();
			}
            
            @Override
            public Object execute(Request request) throws XmlPullParserException, IOException {
            	sample.loadFromXml(request.getContentAsXml());
            	return null;
            }
            
            public void post(Task<Object> task) {            	
            	updateUI();
            }

            public void onError(Activity act,Exception e) {
                super.onError(act, e);
            };
        });		
	}
	
	/**
	 * A cached PNG is shown at once. Otherwise the view is hidden until downloadImage finishes; a
	 * cache error leaves the image as it is.
	 */
	private void showImage() {
		try {
			if (act.app().getFileCache().exists("sample_"+sample.getId()+".png")) {
				loadImage();
			}
			else {							
				this.imageSample.setVisibility(View.INVISIBLE);
				downloadImage();
			}
		} catch (ExceptionLoops e) {
			e.printStackTrace();
		}
	}

	
	private void loadImage() {
		try {
			File file = act.app().getFileCache().get("sample_"+sample.getId()+".png");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The file is decoded at the default density, so the platform scales it to the screen.
			opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
			
			// If the cache returns no file, no bitmap is set, but the view is still made visible
			// and given the range selector below.
			if(file != null && imageSample != null) {
				bitmapSample = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				imageSample.setImageBitmap(bitmapSample);
			}
			
			imageSample.setVisibility(View.VISIBLE);

			imageSample.setRangeSelectionEnable(
				new CommonProgressView.RangeSelectionCallback() {
					
					// Each range change stores the new start and end fractions and drops the
					// cached .ogg, so the next play asks the server for a new rendering.
					@Override
					public void onRangeChange(float progressIni, float progressEnd) {
						sample.setSampleIni(progressIni);
						sample.setSampleEnd(progressEnd);
						deleteCache();
					}
				}, sample.getSampleIni(), sample.getSampleEnd());
			
			imageSample.invalidate();
		} catch (ExceptionLoops e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs without a progress message. The reply body is written into a file reserved in the cache
	 * under the PNG name, and post then shows it through loadImage.
	 */
	private void downloadImage() {
        RequestService request = new RequestService(act);
        request.execute("samples", App.TASK_SAMPLER_LOAD_IMG, new  RequestServiceCallback() {
   		   	
        	@Override
			public void prepare(XmlSerializer serializer)
					throws IllegalArgumentException, IllegalStateException,
					IOException 
        	{	
        		ModelXmlService service = new ModelXmlService(serializer, "samples");
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("sample", sample.getId());
        		service.addAction("img", params);
        		service.close();
			}
            
            @Override
            public Object execute(Request request) throws XmlPullParserException, IOException, ExceptionLoops {
				File file = act.app().getFileCache().reserve("sample_"+sample.getId()+".png");					
            	request.getContentAsFile(file);
            	return null;
            }
            
            public void post(Task<Object> task) {            	
            	loadImage();
            }
        });		
	}
	

	/**
	 * Order matters: stop if playing, else play the cached .ogg. With no cached file, a clean
	 * sample is fetched with "play" and a dirty one is saved with play=true, which also returns
	 * the audio. A cache error falls through to the server path.
	 */
	protected void saveAndPlaySample() {

		if(player.isPlaying())
		{
			player.stop();			
		}
		else {
			try {
				if (act.app().getFileCache().exists("sample_"+sample.getId()+".ogg")) {
					playSample();
					return;
				}
			} catch (ExceptionLoops e) {
				e.printStackTrace();
			}
			if (!sample.isDirty())
				downloadSample();
			else
				saveSample(true);
		}
	}
	
	/**
	 * Asks the server to render the saved sample, stores the reply as the cached .ogg, then plays
	 * it.
	 */
	protected void downloadSample() {
        RequestService request = new RequestService(act, R.string.processing);
        request.execute("samples", App.TASK_SAMPLER_PLAY_SAMPLE, new RequestServiceCallback() {
   		   	
        	@Override
			public void prepare(XmlSerializer serializer)
					throws IllegalArgumentException, IllegalStateException,
					IOException 
        	{	
        		ModelXmlService service = new ModelXmlService(serializer, "samples");
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("sample", sample.getId());
        		service.addAction("play", params);
        		service.close();
			}
            
            @Override
            public Object execute(Request request) throws XmlPullParserException, IOException, ExceptionLoops {
				File file = act.app().getFileCache().reserve("sample_"+sample.getId()+".ogg");					
				request.getContentAsFile(file);
            	return null;
            }
            
            public void post(Task<Object> task) {            	
            	playSample();
            }
        });		
	}
	
	
	/**
	 * Stops any current playback, then plays the cached .ogg if it exists. Progress is sent to the
	 * waveform view in 64 points, and the icon switches to stop until the stop listener restores
	 * play.
	 */
	protected void playSample() {
        try {   
            if(player != null && player.isPlaying())
            	player.stop();
            
            File toPlay = act.app().getFileCache().get("sample_"+sample.getId()+".ogg");
            if (toPlay != null) {
	            
            	player.setUsePlayerDuration();
	            player.setSource(toPlay);
	            
	            player.setOnPlayerProgressListener(new MusicPlayer.OnPlayerProgressListener() {					
					@Override
					public void onPlayerProgressChange(float progress) {
						imageSample.onPlayerProgressChange(progress);
					}
					
					@Override
					public int getProgressPoints() {
						return 64;
					}
				});
	            
	            player.setOnPlayerStopListener(new MusicPlayer.OnPlayerStopListener() {					
					@Override
					public void onPlayerStop() {
						bPlay.setImageResource(R.drawable.btn_ico_play);
					}
				});
	            
	            player.setLoop(false);
	            player.play();            
            
	            bPlay.setImageResource(R.drawable.btn_ico_stop);
            }
        } catch (ExceptionLoops e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
        	e.printStackTrace();
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
		}  
    }
        
	/**
	 * The delete runs only if the alert was dismissed in the confirmed state; it is posted to the
	 * UI thread from the dismiss listener.
	 */
	private void confirmDelete() {
		final DialogAlert deleteAlert = new DialogAlert(this.getContext(), act.getResources().getString(R.string.sampler_sample_delete), act.getResources().getString(R.string.sampler_sample_delete_confirm),"confirm");
		deleteAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(deleteAlert.confirmed) {
					act.runOnUiThread(new Runnable() {			
						@Override
						public void run() {
							deleteSample();
						}
					});
				}			
			}
		});		
		deleteAlert.show();

	}
	
	/**
	 * Sends a "delete" action. current_bank is added only when the bank is saved (not new) and its
	 * current sample is this one.
	 */
	protected void deleteSample() {
		RequestService request = new RequestService(act, R.string.deleting);
        request.execute("samples", App.TASK_SAMPLER_DELETE_SAMPLE, new RequestServiceCallback() {
   		   	
        	@Override
			public void prepare(XmlSerializer serializer)
					throws IllegalArgumentException, IllegalStateException,
					IOException 
        	{	
        		ModelXmlService service = new ModelXmlService(serializer, "samples");
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("sample", sample.getId());
        		
        		if(!bankSampler.isNew() && bankSampler.getSample() != null && bankSampler.getSample().getId().equals(sample.getId()))
        			params.put("current_bank", bankSampler.getId()+"");
        		
        		service.addAction("delete", params);
        		service.close();
			}
            
            @Override
            public Object execute(Request request) throws XmlPullParserException, IOException {
				// After the server deletes it, the cached .ogg is dropped, the bank forgets the
				// sample if it held it, and the shared samples list is rebuilt from the reply.
				deleteCache();
				if (bankSampler.getSample() != null && bankSampler.getSample().getId().equals(sample.getId()))
					bankSampler.setSample(null);
            	act.app().modelContainer().loadSamplesFromXml(request.getContentAsXml());
            	return null;
            }
            
            public void post(Task<Object> task) {            	
            	// Calls the base dismiss directly, skipping the save-if-dirty logic, since a
            	// deleted sample must not be saved again.
            	SamplerPropertiesDialog.super.dismiss();
            }
        });		
	}
	
	/**
	 * Removes the cached .ogg so playback re-fetches a rendering that matches the current
	 * settings. It does nothing while the sample is initialising or when no file is cached.
	 */
	protected void deleteCache() {
		try {
			if (!sample.isInit() && act.app().getFileCache().exists("sample_"+sample.getId()+".ogg")) {
				act.app().getFileCache().clear("sample_"+sample.getId()+".ogg");
			}
		} catch (ExceptionLoops e) {		
			e.printStackTrace();
		}		
	}
	
	/**
	 * Clears the bank's loop cache and counts the attempt, then picks a path. With no playback
	 * wanted, a sample that should play its loop and a non-empty bank, the sample is saved
	 * together with the bank. Otherwise only the sample is updated.
	 */
	protected void saveSample(final boolean play) {
		act.bank().clearLoopCache();
		attempts++;		
		
	    if(!play
           && sample.getShouldPlayLoop() == true
           && act.bank().isEmpty() == false
           ) {
	    	
	    	//in this case, we don't need to play, just save sample AND save bank
	    	act.saveBank(new CommonAct.OnSaveBankExtras() {
				
				@Override
				public void postRequest() {
					try {
						sample.setClean();
					} catch (ExceptionLoopsErrorSync e) {
						e.printStackTrace();
					}
					// Both save paths end in dismiss(), which now closes because the sample was
					// marked clean.
					dismiss();
				}
				
				@Override
				public void configureTask(Task<Request> taskRequest) {
					ProgressDialog progress = new ProgressDialog(act);
					progress.setTitle(R.string.saving);			
					taskRequest.setProgressDialog(progress);
				}
				
				@Override
				public void addParameters(Request req)
						throws IllegalArgumentException, IllegalStateException,
						IOException {
					
					// Builds by hand a samples > action name="update" > param document from
					// sample.toXml's map and passes it as one string parameter,
					// "parameters_sample", of the bank save. Param order follows HashMap iteration
					// and is not fixed.
					XmlSerializer serializer = Xml.newSerializer();
					StringWriter writer = new StringWriter();
					serializer.setOutput(writer);
					serializer.startDocument("UTF-8", true);
					
					HashMap<String, String> params = new HashMap<String, String>();
					sample.toXml(params);
					
					serializer.startTag(null, "samples");
					serializer.startTag(null, "action");						
					serializer.attribute(null, "name", "update");
					
					Set<String> keys = params.keySet();
					Iterator<String> i = keys.iterator();
					while(i.hasNext()) {
						String key = i.next();
						serializer.startTag(null, "param");						
						serializer.attribute(null, "name", key);
						serializer.attribute(null, "value", params.get(key));
						serializer.endTag(null, "param");						
					}					
					
					serializer.endTag(null, "action");
					serializer.endTag(null, "samples");
					serializer.endDocument();					
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("parameters_sample", writer.toString());
					req.addParameters(map);
				}
				
				@Override
				public String getServiceName() {
					return "samples_save_bank";
				}
	    	});
	    	
	    }
	    else {	    
	        RequestService request = new RequestService(act, R.string.saving);
	        request.execute("samples", App.TASK_SAMPLER_UPDATE_SAMPLE, new RequestServiceCallback() {
	   		   	
	        	@Override
				public void prepare(XmlSerializer serializer)
						throws IllegalArgumentException, IllegalStateException,
						IOException 
	        	{	
	        		ModelXmlService service = new ModelXmlService(serializer, "samples");
	        		HashMap<String, String> params = new HashMap<String, String>();
	        		sample.toXml(params);
	        		// The play flag tells the server whether to return the rendered audio; "1"
	        		// makes execute store the reply as the cached .ogg.
	        		params.put("play", play?"1":"0");
	        		service.addAction("update", params);
	        		service.close();
				}
	            
	            @Override
	            public Object execute(Request request) throws XmlPullParserException, IOException, ExceptionLoops {
					if (play) {
						File file = act.app().getFileCache().reserve("sample_"+sample.getId()+".ogg");					
		            	request.getContentAsFile(file);
					}
	            	return null;
	            }
	            
	            public void post(Task<Object> task) {
	            	try {
						// If setClean fails, the sample stays dirty, so the dismiss() below calls
						// saveSample again until attempts exceeds 2.
						sample.setClean();
					} catch (ExceptionLoopsErrorSync e) {
						e.printStackTrace();
					}
	            	if (play)
	            		playSample();
	            	else
	            		dismiss();
	            }
	        });
	    }
	}
}
