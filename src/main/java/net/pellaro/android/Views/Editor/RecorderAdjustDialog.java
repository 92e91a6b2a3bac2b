/*
 * Shows a full-screen dialog for nudging a recording's time shift, with a waveform image of the
 * bank's sample behind a shift marker. A seek bar, minus and plus buttons and a centre button all
 * move the seek bar. Each progress change writes the shift into the record and into ModelSettings,
 * then redraws through updateView. The waveform is read from the activity's file cache, or first
 * downloaded by a request task under the same name and then read. The dialog registers with the
 * activity in onCreate and unregisters in onStop, where the decoded bitmap is also recycled.
 */
package net.pellaro.android.Views.Editor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankRecord;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

public class RecorderAdjustDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    private TextView textShift;
    private SeekBar seekShift;
    private RecorderAct act;
    public ImageView bNoteMinus;
    public ImageView bNotePlus;
    /**
     * Decoded waveform image, kept so onStop can recycle it.
     */
    protected Bitmap bitmap;
    CommonProgressView imageSample;
    private ModelBankRecord record;

    public RecorderAdjustDialog(RecorderAct context, ModelBankRecord record) {
        super(context, R.style.PellaroThemeDialog);
        act = context;
        this.record = record;
        // Touching outside the dialog cancels it.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Window features must be requested before setContentView below, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.record_adjust);
        setTitle(R.string.record_fix_error);
        // Paired with unregisterDialog in onStop.
        act.registerDialog(this);
        textShift = (TextView) this.findViewById(R.id.TextShiftMs);

        seekShift = (SeekBar) this.findViewById(R.id.SeekAudioShift);
        // The starting position comes from the record's shift, e.g. 0.25 s gives 750; the listener
        // is attached only afterwards, so this first setProgress does not write the shift back.
        seekShift.setProgress(toProgress(record.getShift()));
        seekShift.setOnSeekBarChangeListener(this);

        bNoteMinus = (ImageView) this.findViewById(R.id.ButtonMinus);
        bNoteMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int progress = seekShift.getProgress();
                // Clamps at 0. setProgress fires onProgressChanged, so each tap stores the new
                // shift like a drag would.
                if (progress > 0) {
                    seekShift.setProgress(progress - 1);
                }
            }
        });
        bNotePlus = (ImageView) this.findViewById(R.id.ButtonPlus);
        bNotePlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int progress = seekShift.getProgress();
                // Clamps at the bar's maximum.
                if (progress < seekShift.getMax()) {
                    seekShift.setProgress(progress + 1);
                }
            }
        });
        Button bCenter = (Button) this.findViewById(R.id.ButtonCenter);
        bCenter.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // toProgress(0f) is 500, the zero-shift position.
                seekShift.setProgress(toProgress(0f));
            }
        });

        imageSample = (CommonProgressView) findViewById(R.id.ImageSample);
        imageSample.setShowLines(record.getDuration());
        // The waveform is shown only once the bank's sample is loaded; if it is not cached yet,
        // the view stays invisible until downloadImage's callback calls loadImage.
        if (act.bank.isSampleLoaded()) {
            if (act.fileCache.exists(act.bank.id + "_zoom.png"))
                loadImage();
            else {
                imageSample.setVisibility(View.INVISIBLE);
                downloadImage();
            }
        } else {
            imageSample.setVisibility(View.INVISIBLE);
        }

        updateView();
        Util.changeFont((ViewGroup) getWindow().getDecorView());
    }

    private void loadImage() {
        File file = act.fileCache.get(act.bank.id + "_zoom.png");
        if (file != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Marks the decoded bitmap with the default 160 dpi density.
            opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            // A failed decode leaves the view as it was, possibly still invisible.
            if (bitmap != null && imageSample != null) {
                imageSample.setImageBitmap(bitmap);
                imageSample.setVisibility(View.VISIBLE);
            }
        }
    }

    private void downloadImage() {
        Task.TaskListener<Request> callback = new Task.TaskListener<Request>() {
            // Runs after the request task ends: success reads the just-written file and redraws
            // the marker, failure is printed and shown as an error.
            public void onTaskFinished(Task<Request> task) {
                if (!task.failed()) {
                    loadImage();
                    updateView();
                } else {
                    task.getError().printStackTrace();
                    Util.showError(act, task.getError());
                }
            }
        };
        Task<Request> taskRequest = Task.getOrCreate(act, callback, App.TASK_REQUEST_SAMPLE_WAVEFORM);
        taskRequest.run(act, new Callable<Request>() {
            public Request call() throws Exception {
                Request req = new Request(act, act.app());
                HashMap<String, String> map = new HashMap<String, String>();
                // The request asks the "sample_waveform" service for the bank's id at zoom 1.
                map.put("service", "sample_waveform");
                map.put("record_id", new StringBuilder().append(act.bank.getId()).toString());
                map.put("zoom", "1");
                req.addParameters(map);
                req.run();
                // The response is written to the cache file that loadImage reads, named after the
                // bank id.
                req.getContentAsFile(act.fileCache.reserve(act.bank.id + "_zoom.png"));
                return req;
            }
        });
    }

    // Seek bar position 500 is zero shift; each step is one millisecond
    private int toProgress(float shift) {
        // Shift in seconds times 1000 plus the 500 offset, cast toward zero: -0.25 s gives 250,
        // 0.125 s gives 625.
        return (int) (shift * 1000 + 500);
    }

    private float fromProgress(int progress) {
        // Inverse of toProgress: progress 250 gives (250 - 500) / 1000 = -0.25 s.
        return (progress - 500) / 1000f;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Frees the bitmap's pixels; nulling it stops a second onStop from recycling it again.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        act.unregisterDialog(this);
    }

    private void updateView() {
        // The marker takes the shift as a negated fraction of the record length: a 0.5 s shift on
        // a 10 s record gives -0.05.
        float ratio = (record.getShift() * -1) / record.getLengthSeconds();
        if (imageSample != null)
            imageSample.setNegativeShift(ratio);
        // Label in whole milliseconds, with "+" only for positive values: 0.125 s shows "+125 ms",
        // -0.25 s shows "-250 ms", 0 shows "0 ms".
        int ms = (int) (record.getShift() * 1000);
        String output = "";
        if (ms > 0)
            output += "+";
        output += ms + " ms";
        textShift.setText(output);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for drags and for button setProgress calls alike; the shift is applied to the
        // record and also saved as the record shift setting.
        record.setShift(fromProgress(progress));
        ModelSettings.instance().setRecordShift(fromProgress(progress), act);
        updateView();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
