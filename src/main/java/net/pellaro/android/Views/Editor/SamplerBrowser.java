/*
 * Dialog that lists the app-wide samples cache so the user can pick a sample for the bank, preview
 * it, edit it, or switch to recording or importing. Each time the window gains focus, loadSamples
 * attaches the list adapter, first fetching the list from the "samples" service's "browse" action
 * if the cache is not loaded yet, with a loading animation shown meanwhile. A play tap stops the
 * sample that is playing, or plays one from the file cache, downloading it first through the
 * "play" action when it is not cached. Two id strings, currentLoadingSample and
 * currentPlayingSample, hold the preview state; each change calls notifyDataSetChanged so the
 * adapter redraws the row icons. Only one MediaPlayer exists at a time.
 */
package net.pellaro.android.Views.Editor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankSampler;
import net.pellaro.android.Models.Bank.ModelBankSamplerSample;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelXmlService;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.RequestService;
import net.pellaro.android.Utils.RequestServiceCallback;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.ListsAdapter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SamplerBrowser extends Dialog {

    Button bImport;
    Button bRecord;
    CommonProgressView imageSample;
    ListView listSamples;
    ListSamplesAdapter listSamplesAdapter;
    /**
     * The single preview player; playSample releases any existing one before creating the next.
     */
    MediaPlayer mPlayer;
    ImageView progress;
    AnimationDrawable progressAnimation;
    TextView textEmpty;
    /**
     * Id of the sample being previewed, or "" when none; the adapter shows a stop icon for it.
     */
    String currentPlayingSample = "";
    /**
     * Id of the sample being downloaded for preview, or ""; further taps on that row are ignored
     * until it clears.
     */
    String currentLoadingSample = "";
    SamplerAct act;
    ModelBankSampler bank;

    public SamplerBrowser(SamplerAct act, ModelBankSampler bank) {
        super(act, R.style.PellaroThemeDialog);
        this.act = act;
        this.bank = bank;
        // Touching outside the dialog cancels it, which fires any cancel listener the caller set.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.sampler_browser);
        progress = (ImageView) findViewById(R.id.ImageProgress);
        progress.setBackgroundResource(R.anim.loading_animation);
        // The cast relies on loading_animation being a frame animation drawable.
        progressAnimation = (AnimationDrawable) progress.getBackground();
        textEmpty = (TextView) findViewById(R.id.TextEmpty);

        bRecord = (Button) findViewById(R.id.ButtonRecord);
        bRecord.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recording starts only if the "restrictions" feature check passes; the browser
                // then closes.
                if (ModelFeatures.instance().controlFeature(act, "restrictions")) {
                    act.startRecording();
                    dismiss();
                }
            }
        });
        bImport = (Button) findViewById(R.id.ButtonImport);
        bImport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ModelFeatures.instance().controlFeature(act, "restrictions")) {
                    act.startImport();
                    dismiss();
                }
            }
        });

        listSamples = (ListView) findViewById(R.id.ListSamples);
        listSamples.setCacheColorHint(Color.TRANSPARENT);
        listSamples.setVerticalFadingEdgeEnabled(false);
        // The adapter is created here but attached only in loadSamples, once the cache can be
        // read.
        listSamplesAdapter = new ListSamplesAdapter(getContext());
        listSamples.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Positions index the shared cache directly; choosing a sample sets it on the bank
                // and dismisses, which runs the caller's dismiss listener.
                bank.setSample(getSamplesCache().get(position));
                dismiss();
            }
        });
        registerForContextMenu(listSamples);
        // updateUI runs between the bank's startInit and stopInit calls.
        bank.startInit();
        updateUI();
        bank.stopInit();
        Util.changeFont((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, including when a dialog opened from here closes; a loaded
        // cache only re-attaches the adapter.
        if (hasFocus) {
            loadSamples();
        }
    }

    protected ArrayList<ModelBankSamplerSample> getSamplesCache() {
        // The cache lives in the app's model container, so it outlives this dialog and later
        // openings skip the browse request.
        return act.app().modelContainer().getSamplesCache();
    }

    protected void startProgress() {
        // LinearEmpty is the panel that holds both the loading animation and the empty-list text.
        findViewById(R.id.LinearEmpty).setVisibility(View.VISIBLE);
        textEmpty.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        progressAnimation.start();
    }

    protected void stopProgress() {
        progress.setVisibility(View.GONE);
        progressAnimation.stop();
        // After loading, an empty cache keeps the panel up with the empty text; otherwise the
        // whole panel is hidden so the list shows.
        if (getSamplesCache().size() == 0)
            textEmpty.setVisibility(View.VISIBLE);
        else {
            textEmpty.setVisibility(View.GONE);
            findViewById(R.id.LinearEmpty).setVisibility(View.GONE);
        }
    }

    private void loadSamples() {
        if (!act.app().modelContainer().sampleCacheIsLoaded()) {
            RequestService request = new RequestService(act);
            startProgress();
            request.execute("samples", App.TASK_SAMPLER_GET_SAMPLES, new RequestServiceCallback() {

                @Override
                public void prepare(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
                    // The request body names the "samples" service with a "browse" action and no
                    // parameters.
                    ModelXmlService service = new ModelXmlService(serializer, "samples");
                    HashMap<String, String> params = new HashMap<String, String>();
                    service.addAction("browse", params);
                    service.close();
                }

                @Override
                public Object execute(Request request) throws XmlPullParserException, IOException {
                    // The XML reply fills the shared cache that getCount and getView read.
                    act.app().modelContainer().loadSamplesFromXml(request.getContentAsXml());
                    return null;
                }

                @Override
                public void post(Task<Object> task) {
                    // The adapter is attached only after the cache is filled, so the list appears
                    // at once with all rows.
                    listSamples.setAdapter(listSamplesAdapter);
                    stopProgress();
                }

                @Override
                public void onError(Activity act, Exception e) {
                    // The animation is stopped on failure too, before the default error handling.
                    stopProgress();
                    super.onError(act, e);
                }
            });
        } else {
            listSamples.setAdapter(listSamplesAdapter);
        }
    }

    private void updateUI() {
    }

    protected void editSample(int position) {
        // Guards against a position beyond the current cache size.
        if (position < getSamplesCache().size()) {
            ModelBankSamplerSample sample = getSamplesCache().get(position);
            SamplerPropertiesDialog dialog = new SamplerPropertiesDialog(act, sample, act.bank());
            dialog.setOnDismissListener(new OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    // Redraws the rows so edits such as a new name show up.
                    listSamplesAdapter.notifyDataSetChanged();
                }
            });
            dialog.show();
        }
    }

    protected void downloadAndPlaySample(int position) {
        if (position < getSamplesCache().size()) {
            final String currentSampleId = getSamplesCache().get(position).getId();
            // A tap on the sample already playing acts as stop; if playback has already ended,
            // only the rows are redrawn.
            if (currentSampleId.equals(currentPlayingSample)) {
                try {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;
                        currentPlayingSample = "";
                    }
                    listSamplesAdapter.notifyDataSetChanged();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (!currentSampleId.equals(currentLoadingSample)) {
                try {
                    // A cached file plays at once. An ExceptionLoops from the cache lookup is
                    // printed and the code falls through to downloading.
                    if (act.app().getFileCache().exists("sample_" + currentSampleId + ".ogg")) {
                        playSample(currentSampleId);
                        return;
                    }
                } catch (ExceptionLoops e) {
                    e.printStackTrace();
                }
                // Marked as loading before the request so the row shows the pressed icon and
                // repeat taps are ignored.
                currentLoadingSample = currentSampleId;
                listSamplesAdapter.notifyDataSetChanged();
                RequestService request = new RequestService(act);
                request.execute("samples", App.TASK_SAMPLER_PLAY_SAMPLE, new RequestServiceCallback() {

                    @Override
                    public void prepare(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
                        ModelXmlService service = new ModelXmlService(serializer, "samples");
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("sample", currentSampleId);
                        service.addAction("play", params);
                        service.close();
                    }

                    @Override
                    public Object execute(Request request) throws XmlPullParserException, IOException, ExceptionLoops {
                        // The download goes into the cache file that playSample reads, named
                        // "sample_" plus the id plus ".ogg".
                        File file = act.app().getFileCache().reserve("sample_" + currentSampleId + ".ogg");
                        request.getContentAsFile(file);
                        return null;
                    }

                    @Override
                    public void post(Task<Object> task) {
                        playSample(currentSampleId);
                    }

                    @Override
                    public void onError(Activity act, Exception e) {
                        // A failed download clears the loading state, so the icon resets and the
                        // user can tap again.
                        currentLoadingSample = "";
                        listSamplesAdapter.notifyDataSetChanged();
                        super.onError(act, e);
                    }
                });
            }
        }
    }

    protected void playSample(String id) {
        try {
            // Any earlier preview is stopped and released first, so only one sample plays.
            if (mPlayer != null) {
                if (mPlayer.isPlaying())
                    mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
            File toPlay = act.app().getFileCache().get("sample_" + id + ".ogg");
            // Without a cached file no player is created.
            if (toPlay != null) {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(toPlay.getAbsolutePath());
                // prepare() is synchronous, which suits a local file, and must finish before
                // start().
                mPlayer.prepare();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        // At the end of playback the stop icon goes back to play.
                        currentPlayingSample = "";
                        listSamplesAdapter.notifyDataSetChanged();
                    }
                });
                // The loading state becomes the playing state before playback starts; the rows are
                // redrawn right after.
                currentLoadingSample = "";
                currentPlayingSample = id;
                mPlayer.start();
                listSamplesAdapter.notifyDataSetChanged();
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

    class ListSamplesAdapter extends ListsAdapter {

        private LayoutInflater inflater;

        public ListSamplesAdapter(Context act) {
            inflater = LayoutInflater.from(act);
        }

        @Override
        public int getCount() {
            // The row count follows the shared cache, which is filled before the adapter is
            // attached.
            return getSamplesCache().size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ModelBankSamplerSample current = getSamplesCache().get(position);
            ViewHolder holder;
            // A new row is inflated and its child views are kept in a ViewHolder tag; recycled
            // rows reuse the tag instead of searching again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sampler_browser_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.TextName);
                holder.bPlay = (ImageView) convertView.findViewById(R.id.ButtonPlay);
                holder.bEdit = (ImageView) convertView.findViewById(R.id.ButtonEdit);
                convertView.setTag(holder);
                // Fonts are changed only on newly inflated rows, since recycled rows already have
                // them.
                Util.changeFont((ViewGroup) convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Icon order of priority is loading (pressed icon), then playing (stop icon), then
            // idle (play icon).
            if (currentLoadingSample.equals(current.getId()))
                holder.bPlay.setImageResource(R.drawable.button_play_pressed);
            else if (currentPlayingSample.equals(current.getId()))
                holder.bPlay.setImageResource(R.drawable.button_stop);
            else
                holder.bPlay.setImageResource(R.drawable.button_play);

            // Listeners are set again on every bind because a recycled row may now show a
            // different position.
            holder.bPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    downloadAndPlaySample(position);
                }
            });
            holder.bEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editSample(position);
                }
            });
            holder.name.setText(current.getName());
            return convertView;
        }

        class ViewHolder {
            TextView name;
            ImageView bPlay;
            ImageView bEdit;
        }
    }
}
