/*
 * Background task that GETs a URL, expects a JSON array and parses each element into a FileObject
 * for a SlideshowFragment. The URL passed to execute replaces any URL given to the constructor.
 * Errors are logged and turn into a null result. The delegate is called on the UI thread only if
 * the task was not cancelled.
 */
package com.synero.report2gov.api.qcontent;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.am.http.ThreadSafeWebServiceClient;
import com.am.http.WebServiceException;
import com.synero.report2gov.api.UserAgentString;
import com.synero.report2gov.api.contracts.FileObject;
import com.synero.report2gov.view.SlideshowFragment;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class GetQContentFiles extends AsyncTask<String, Void, LinkedList<FileObject>> {
  private ThreadSafeWebServiceClient webServiceClient;
  private Context myContext;
  public boolean running = false;
  /**
   * Must be set before execute. onPostExecute calls it with no null check.
   */
  public SlideshowFragment delegate = null;
  public int total;
  public JSONArray photos = new JSONArray();
  public LinkedList<FileObject> photoList = new LinkedList<FileObject>();
  /**
   * Overwritten by params[0] in doInBackground, so the request always uses the execute argument.
   */
  public String apiUrl = "";

  public GetQContentFiles(Context context) {
    myContext = context;
    init();
  }

  public GetQContentFiles(Context context, String url) {
    myContext = context;
    apiUrl = url;
    init();
  }

  /**
   * Both constructors call this, so the client exists before doInBackground runs.
   */
  private void init() {
    String userAgent = UserAgentString.build(myContext);
    webServiceClient = new ThreadSafeWebServiceClient(userAgent);
  }

  @Override
  protected LinkedList<FileObject> doInBackground(String... params) {
    //If requesting - don't bother running
    if (!running && !isCancelled()) {

      // A null URL argument returns null without any request.
      if (params[0] != null) {
        apiUrl = params[0];
        String response = "";
        try {
          response = webServiceClient.get(apiUrl);
          // The response must be a top-level array; a top-level object throws JSONException below.
          JSONArray json = new JSONArray(response);
          try {
            return fromJson(json);
          } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
          }
        } catch (WebServiceException e) {
          Log.e("Error", e.getMessage());
          e.printStackTrace();
        } catch (JSONException e) {
          // Both branches log the original exception, so the outcome is the same whether or not
          // the response parses as an array.
          try {
            new JSONArray(response);
            Log.e("Error", e.getMessage());
            e.printStackTrace();
          } catch (JSONException ex) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
          }
        }
      } else
        return null;
    } else
      return null;
    // Reached only after a logged failure, so the delegate then receives null.
    return null;
  }

  @Override
  protected void onCancelled(LinkedList<FileObject> fileObjects) {
    super.onCancelled(fileObjects);
    // Clears the flag that would otherwise make doInBackground return null at once.
    running = false;
  }

  @Override
  protected void onPostExecute(final LinkedList<FileObject> files) {
    // files is null after any failure, so the delegate must accept null.
    if (!isCancelled()) {
      delegate.onPhotoRequestComplete(files);
    }
  }


  /**
   * Parses each entry of the array into a FileObject.
   *
   * @throws org.json.JSONException
   */
  public LinkedList<FileObject> fromJson(final JSONArray array) throws JSONException {
    // An empty array yields an empty list, not null. A non-object element throws and aborts the
    // parse.
    final LinkedList<FileObject> files = new LinkedList<FileObject>();

    int l = array.length();

    for (int i = 0; i < l; ++i) {

      final FileObject file = FileObject.fromJson(array.getJSONObject(i));
      files.addLast(file);
    }
    return files;
  }

}
