/*
 * Sampler editor activity that keeps the bank supplied with a sample. checkSample is the hub: when
 * editing is enabled and the bank has no sample, it clicks the instrument button to open
 * SamplerBrowser; otherwise it refreshes the instrument label and the properties button.
 * Cancelling the browser while the bank still lacks a sample leaves the activity. Recording,
 * importing a file and the sample properties dialog each return to checkSample when they close.
 * Importing is a chain of two activity results, the file chooser and then the crop screen, ending
 * in the properties dialog.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

import net.pellaro.android.App;
import net.pellaro.android.Billing.PellaroPurchaseObserver;
import net.pellaro.android.Models.Bank.ModelBankSampler;
import net.pellaro.android.Models.Bank.ModelBankSamplerSample;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class SamplerAct extends SynthBaseAct implements PellaroPurchaseObserver.OnAfterPurchaseListener {
    /**
     * Looked up only when the editor is enabled, so it can stay null; updateSampler checks for
     * that.
     */
    ImageButton bInstrumentProp;

    @Override
    protected ModelBankSampler bank() {
        return (ModelBankSampler) bank;
    }

    @Override
    public void onAfterPurchase(boolean ok) {
        super.onAfterPurchase(ok);
        // A successful purchase re-runs the sample check, which may open the browser.
        if (ok)
            checkSample();
    }

    @Override
    protected void init() {
        super.init();
        // Without a bank the app is restarted instead of building the sampler controls.
        if (bank == null)
            Util.restartApp(this);
        else if (isEnabled) {
            bInstrumentProp = (ImageButton) findViewById(R.id.ButtonInstrumentProp);
            bInstrumentProp.setVisibility(View.VISIBLE);
            bInstrumentProp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSampleProperties();
                }
            });
            // The instrument button opens the sample browser. Any dismissal refreshes the label; a
            // cancel with no sample present also leaves the editor.
            bInstrument.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SamplerBrowser browser = new SamplerBrowser(SamplerAct.this, bank());
                    browser.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            updateSampler();
                        }
                    });
                    browser.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (!bank().isSamplePresent()) {
                                // The flag is set before finish() is called.
                                isGoingBack = true;
                                finish();
                            }
                        }
                    });
                    browser.show();
                }
            });
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        updateSampler();
    }
    
    @Override
    protected void scrollPianoRoll() {
        // Scrolls to the grid's full height, which puts the view at the bottom of the piano roll.
        scrollGrid.smoothScrollTo(0, viewGrid.getGridHeight());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs here only while billingService is null.
        if (billingService == null)
            checkSample();

    }

    protected void checkSample() {
        // performClick runs the browser listener set in init, so a missing sample opens the
        // browser.
        if (isEnabled && !bank().isSamplePresent())
            bInstrument.performClick();
        else
            updateSampler();
    }

    public void startRecording() {
        // When the recorder closes, checkSample either shows the new sample or reopens the browser
        // if there is still none.
        SamplerRecordDialog dialog = new SamplerRecordDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                checkSample();
            }
        });
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file chooser from startImport; a local file is passed on for cropping
        // to the crop screen.
        if (requestCode == App.ACT_IMPORT_FILE) {
            if (resultCode == RESULT_OK) {

                // The chooser returns the picked content as a URI.
                Uri uri = data.getData();

                // Get the File path from the Uri
                String path = FileUtils.getPath(this, uri);

                // Only a URI that resolves to a local file path goes on to cropping; anything else
                // is dropped without a message.
                if (path != null && FileUtils.isLocal(path)) {
                    File file = new File(path);
                    Context context = getApplicationContext();
                    String mimeType = FileUtils.getMimeType(context, file);
                    if (ModelSettings.debug) {
                        Log.v("uri", uri.toString());
                        Log.v("path", path);
                        Log.v("mimeType", mimeType);
                    }
                    Intent intent = new Intent(SamplerAct.this, FilePickerCropSamplerAct.class);
                    intent.setAction(Intent.ACTION_EDIT);
                    // The crop screen receives the plain file path, parsed as a URI, as its data.
                    intent.setData(Uri.parse(path));
                    startActivityForResult(intent, App.ACT_CROP_FILE);
                }
            }
        }
        // The crop screen: a successful crop opens the properties of the new sample.
        if (requestCode == App.ACT_CROP_FILE) {
            if (resultCode == RESULT_OK) {
                showSampleProperties();
            }
        }
    }

    public void startImport() {
        // Uses the file chooser library's get-content intent, wrapped in a system chooser; the
        // result arrives in onActivityResult as ACT_IMPORT_FILE.
        Intent target = FileUtils.createGetContentIntent();
        // Create the chooser Intent
        Intent intent = Intent.createChooser(target, "Select a file");
        startActivityForResult(intent, App.ACT_IMPORT_FILE);
    }

    public void showSampleProperties() {
        ModelBankSamplerSample sample = bank().getSample();
        // With no sample on the bank, nothing opens.
        if (sample != null) {
            SamplerPropertiesDialog dialog = new SamplerPropertiesDialog(this, sample, bank());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    checkSample();
                }
            });
            dialog.show();
        }
    }

    protected void updateSampler() {
        // The label always shows the bank's sample name; the properties button is visible only
        // when editing is enabled and the sample is owned by me.
        bInstrument.setText(bank().getSampleName());
        if (bInstrumentProp != null) {
            ModelBankSamplerSample sample = bank().getSample();
            if (isEnabled && sample != null && sample.isOwnedByMe())
                bInstrumentProp.setVisibility(View.VISIBLE);
            else
                bInstrumentProp.setVisibility(View.INVISIBLE);
        }
    }

}
