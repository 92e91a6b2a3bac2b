/*
 * Runs a named remote service call as a background Task, but only when no other task is executing
 * for the activity. The callback writes an XML parameters document, and the document is sent with
 * the service name. The callback can also edit the parameter map and add extras before the request
 * runs. Its execute result goes to post, and a failure goes to onError.
 */
package net.pellaro.android.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Xml;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;

import org.xmlpull.v1.XmlSerializer;

public class RequestService {
	Activity act;
	/**
	 * -1 means no progress dialog is shown.
	 */
	int progressTitle = -1;
	int progressDelay = 0;
	
	public RequestService(Activity act){
		this.act = act;
	}
	
	public RequestService(Activity act, int progressTitle){
		this.act = act;
		this.progressTitle = progressTitle;
	}
	
	public void setProgressDelay(int delay){progressDelay = delay;}
	
	protected App app(){
		return ((App)act.getApplication());
	}
	
	public void execute(final String serviceName, int requestId, final RequestServiceCallback serviceCallback ){
		/* Controlar que no haya otros servicios en ejecución */
		if(Task.getTaskExecuting(act)<=0){
			/* Definir el callback para cuando termine la tarea */
			Task.TaskListener<Object> callback = new Task.TaskListener<Object>(){

				@Override
				public void onTaskFinished(Task<Object> task) {
					if(task.failed()) serviceCallback.onError(act, task.getError());
					else serviceCallback.post(task);
				}

			}; 
			final Task<Object> task = Task.getOrCreate(act,callback,requestId);
			if(progressTitle!=-1){
				ProgressDialog progress = new ProgressDialog(act);
				progress.setTitle(progressTitle);
				task.setProgressDialog(progress, progressDelay);
			}
			
			task.run(act, new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					// The XML is written to a string that starts with a UTF-8, standalone
					// declaration and is closed after the callback adds its content.
					XmlSerializer serializer = Xml.newSerializer();  
					StringWriter writer = new StringWriter();  
					serializer.setOutput(writer);  
					serializer.startDocument("UTF-8", true);
					serviceCallback.prepare(serializer);
					serializer.endDocument();
					
					Request request = new Request(act, app());
					HashMap<String, String> map = new HashMap<String, String>();
	            	map.put("service", serviceName);
	            	map.put("parameters", writer.toString());
	            	// editParameters runs before the map is added to the request, so its changes
	            	// are sent.
	            	serviceCallback.editParameters(map);
	            	serviceCallback.addExtras(request,task);
	            	request.addParameters(map);
	            	request.run();
	            	
					return serviceCallback.execute(request);
				}
			});
		}
	}
	
}
