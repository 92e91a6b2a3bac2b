/*
 * Shows a themed, full-screen, untitled alert with a title and an HTML-rendered message, and a set
 * of buttons chosen by fields set before the dialog is created. The message comes either from a
 * string resource or from a plain string. OK and Cancel record the choice in confirmed and dismiss
 * the dialog. setBugReport enables a Report button that builds a report from the stored exception
 * through a Task and posts it to the server, and opens an email chooser when the post does not
 * succeed. setDownloadMarket swaps OK for a button that opens the store link. onCreate reads the
 * fields once, so the setters must be called before the dialog is shown.
 */
package net.pellaro.android.Views.Common;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BugReport;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class DialogAlert extends Dialog{

	TextView textMessage;
	String title;
	/**
	 * -1 means no resource was given; onCreate then renders the message string instead.
	 */
	int messageRes = -1;
	String message;
	/**
	 * An empty string hides the Cancel button; only its length is checked, and its text is never
	 * displayed.
	 */
	String confirm = "";
	Button bOk, bCancel, bReport, bMarket;
	public boolean bugReport = false;
	public boolean marketDownload = false;
	/**
	 * Set by OK and cleared by Cancel, so after dismissal callers can read it to learn which
	 * button closed the dialog.
	 */
	public boolean confirmed = false;
	public boolean changeFont = true;
	/**
	 * Filled with the server's response body when the bug report post succeeds, then shown in the
	 * toast once the task finishes.
	 */
	public String bugNumber = null;
	
	private String cancelButtonText;
	private String okButtonText;
	
	protected Application app;
	protected Exception bugReportException;
	
	CheckBox checkBox;


	public DialogAlert(Context context, String title, int messageRes, boolean changeFont) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.messageRes = messageRes;
		this.changeFont = changeFont;
	}


	/**
	 * Only this constructor makes the dialog close on a touch outside it.
	 */
	public DialogAlert(Context context, String title, String message) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.message = message;
		setCanceledOnTouchOutside(true);
	}

	public DialogAlert(Context context, String title, String message, String confirm) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.message = message;
		this.confirm = confirm;
	}

	public DialogAlert(Context context, String title, String message, boolean changeFont) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.message = message;
		this.changeFont = changeFont;
	}
	
	public DialogAlert(Context context, String title, String message, String confirm, boolean changeFont) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.message = message;
		this.confirm = confirm;
		this.changeFont = changeFont;
	}
	
	public void setBugReport(Exception exception, Application app) {
		this.bugReport = true;
		this.bugReportException = exception;
		this.app = app;
	}
	
	public void setDownloadMarket() {
		this.marketDownload = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.dialog_alert);
		((TextView)findViewById(R.id.alertTitle)).setText(title);
		textMessage = (TextView)findViewById(R.id.message);	
		// Resource text is plain, so line breaks become <br> and tabs become four non-breaking
		// spaces, which keeps both after HTML rendering.
		if (messageRes != -1) {
			message = getContext().getString(messageRes);
			message = message.replaceAll("\n", "<br>");
			message = message.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		// If HTML parsing throws, the raw message is shown instead; LinkMovementMethod makes links
		// in the rendered message clickable.
		try {
			textMessage.setText(Html.fromHtml(message));
			textMessage.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
			textMessage.setText(message);
		}

		bOk = (Button)findViewById(R.id.ButtonOk);
		bOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmed = true;
				DialogAlert.this.dismiss();
			}
		});
		if (okButtonText != null)bOk.setText(okButtonText);

		bCancel = (Button)findViewById(R.id.ButtonCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmed = false;
				DialogAlert.this.dismiss();
			}
		});
		if (cancelButtonText != null)bCancel.setText(cancelButtonText);
		
		bMarket = (Button)findViewById(R.id.ButtonMarket);
		bMarket.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse(ModelSettings.instance().getMarketLink()); 
				intent.setData(data);  
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		if (ModelSettings.instance().isAmazonVersion()) bMarket.setText(getContext().getString(R.string.download_market_amazon));

		// Cancel is hidden unless a confirm text was given, but the market branch below makes it
		// visible again.
		if (this.confirm.length() == 0) bCancel.setVisibility(View.GONE);

		bReport = (Button)findViewById(R.id.ButtonReport);
		
		if (!this.bugReport) {
			bReport.setVisibility(View.GONE);
		} else {
			bReport.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					generateBugReport();
				}
		
			});
		}
		
		// In market mode the dialog offers the store button and Cancel, plus Report when a bug
		// report is enabled.
		if (!this.marketDownload) {
			bMarket.setVisibility(View.GONE);
		} else {
			bCancel.setVisibility(View.VISIBLE);
			bOk.setVisibility(View.GONE);
		}

		if (changeFont) Util.changeFont((ViewGroup) getWindow().getDecorView());

	}
	
	public void setCancelButtonText(String cancelButtonText) {
		this.cancelButtonText = cancelButtonText;
	}
	
	public void setOkButtonText(String okButtonText) {
		this.okButtonText = okButtonText;
	}
	
	/**
	 * The Task shows the progress dialog while the callable builds the report body from the stored
	 * exception and application and hands it to sendBugReport. The callback logs a failure; on
	 * success it toasts the bug number only when the server returned one. In both cases it then
	 * dismisses the alert.
	 */
	protected void generateBugReport() {
		ProgressDialog progress = new ProgressDialog(getContext());
		progress.setTitle(getContext().getString(R.string.processing));
		Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>() {
			
			@Override
			public void onTaskFinished(Task<Boolean> task) {
				if (task.failed()) {
					task.getError().printStackTrace();
				} else {
					if (bugNumber != null){
						Util.showLongToast(getContext(), "Bug #"+bugNumber+" "+getContext().getString(R.string.bug_filled));
					}
				}
				DialogAlert.this.dismiss();
			}
		};
		Task<Boolean> reportTask = Task.getOrCreate(getContext(), callback, 0);
		
		reportTask.setProgressDialog(progress);
		reportTask.run(getContext(), new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				BugReport bugReport = new BugReport(bugReportException, (App) app);
				sendBugReport(bugReport.getReportBody());
				return new Boolean(true);
			}
		});
	}
	
	/**
	 * Posts the report as a UTF-8 form field named text to bug.php on the configured server. Only
	 * an HTTP 200 counts as success: the response body becomes bugNumber and the method returns.
	 * Any other status, or any exception, falls through to an email chooser that carries the
	 * report as its text.
	 */
	public void sendBugReport(String report){
		try{
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(ModelSettings.instance().getServerUrl() + "/bug.php");
			// Add your data
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("text", report));
			httppost.setEntity(new UrlEncodedFormEntity(nvp, HTTP.UTF_8));
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			int code = statusLine.getStatusCode();
			if(code == HttpStatus.SC_OK){
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = null;
				StringBuilder builder = new StringBuilder();
				// readLine drops the line terminators, so a multi-line response is joined into one
				// string.
				while ((line = reader.readLine()) != null) {
				  builder.append(line);
				}
				bugNumber = builder.toString();
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Build and start the email intent
		try{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[pellaro] Bug report");
			emailIntent.putExtra(Intent.EXTRA_TEXT, report);
			// createChooser lets the user pick a mail app; if no activity can start, the exception
			// is only logged.
			getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.bug_report)));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
