/*
 * Uploads a file's bytes in two steps: an "upload_file" command returns a JSON reply with the
 * final name, url, a post URL and form fields, and then a multipart POST sends those fields and
 * the bytes through RetryingHttpClient. A small state machine tracks progress. A checked save
 * proceeds only from DIRTY, moves to SAVING, ends at DATA_AVAILABLE, and reverts to the earlier
 * state on failure. setState and ensureNotRunning lock on the instance, so a save started while
 * SAVING or FETCHING throws.
 */
package com.parse;

import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseFile {

  private enum State {
    DIRTY, SAVING, AWAITING_FETCH, FETCHING, DATA_AVAILABLE
  }

  /**
   * Holds the state before the last real change so revertState can restore it; because setState
   * ignores a repeat of the current state, a repeat leaves this untouched.
   */
  private State state;
  private State previousState;
  
  private String name = null;
  private String url = null;

  private byte[] data;

  private ParseTask<?> currentTask = null;
  private ParseCommand currentCommand = null;

  /**
   * Built once and reused: sendUpload calls prepareUpload only while this is null.
   */
  private HttpPost postRequest = null;

  private ArrayList<Object> pendingCallbacks = new ArrayList<Object>();

  ParseFile(String name, String url) {
    this.name = name;
    this.url = url;
    setState(State.AWAITING_FETCH);
  }

  private ParseCommand createUploadCommand() {
    currentCommand = new ParseCommand("upload_file");
    currentCommand.setUpload();
    if (name != null) {
      currentCommand.put("name", name);
    }

    return currentCommand;
  }

  private void sendUpload(JSONObject result, final ProgressCallback callback) {
    // Sends nothing unless the file is SAVING; after the POST returns, DATA_AVAILABLE also clears
    // currentTask and currentCommand.
    if (state != State.SAVING) {
      return;
    }
    if (postRequest == null) {
      prepareUpload(result, callback);
    }
    new RetryingHttpClient(postRequest, 1000L, 5).execute(null);
    setState(State.DATA_AVAILABLE);
  }

  private void prepareUpload(JSONObject result, final ProgressCallback callback) {
    try {
      // Name and url are replaced by the reply's values before the request is built, so the type
      // lookup below uses the returned name. A missing field becomes a RuntimeException, which
      // saveInternal catches to revert the state.
      name = result.getString("name");
      url = result.getString("url");
    } catch (JSONException e) {
      throw new RuntimeException(e.getMessage());
    }

    JSONObject params;
    try {
      params = result.getJSONObject("post_params");
    } catch (JSONException e) {
      throw new RuntimeException(e.getMessage());
    }

    MultipartEntity multipartEntity = new CountingMultipartEntity(
        HttpMultipartMode.BROWSER_COMPATIBLE, callback);
    String fileType = null;
    // For "photo.jpg" the extension is "jpg"; lastIndexOf makes "a.tar.gz" give "gz". A name with
    // no dot, or with an extension MimeTypeMap does not know, falls back to
    // application/octet-stream.
    if (name.lastIndexOf(".") != -1) {
      String extension = name.substring(name.lastIndexOf(".") + 1);
      MimeTypeMap typeMap = MimeTypeMap.getSingleton();
      fileType = typeMap.getMimeTypeFromExtension(extension);

    }
    if (fileType == null) {
      fileType = "application/octet-stream";
    }
    try {
      // The type goes in as its own form field ahead of the post_params fields, and the bytes are
      // added last as part "file".
      multipartEntity.addPart("Content-Type", new StringBody(fileType));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.getMessage());
    }

    @SuppressWarnings("unchecked")
    Iterator<String> i = params.keys();
    while (i.hasNext()) {
      String key = i.next();
      try {
        multipartEntity.addPart(key,
            new StringBody(params.getString(key)));
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e.getMessage());
      } catch (JSONException e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    ByteArrayBody fileBody = new ByteArrayBody(data, fileType, "file");
    multipartEntity.addPart("file", fileBody);

    String url;
    try {
      // The POST goes to post_url from the reply, not to the url kept on the file.
      url = result.getString("post_url");
    } catch (JSONException e) {
      throw new RuntimeException(e.getMessage());
    }
    postRequest = new HttpPost(url);
    postRequest.setEntity(multipartEntity);

  }

  /**
   * Internal method used for saving.
   * 
   * @param checkDirty
   *          True if a check for dirty state of the object should be performed.
   *          False otherwise.
   * @throws com.parse.WebRequest.WebRequestException
   */
  private void saveInternal(boolean checkDirty, ProgressCallback callback)
      throws WebRequest.WebRequestException {
    // With checkDirty false, the running and dirty checks and the move to SAVING are skipped, so
    // sendUpload posts only if the caller already set SAVING.
    if (checkDirty) {
      ensureNotRunning();
      if (state != State.DIRTY) {
        return;
      }
      setState(State.SAVING);
    }

    JSONObject result;
    try {
      ParseCommand command = createUploadCommand();
      result = (JSONObject) command.execute();
      sendUpload(result, callback);
    } catch (WebRequest.WebRequestException e) {
      // A failed request, or a reply that lacks a field, restores the earlier state.
      revertState();
      throw e;
    } catch (RuntimeException e) {
      revertState();
      throw e;
    }
  }

  private void setState(State newState) {
    synchronized (this) {
      // Leaving SAVING or FETCHING drops the in-flight task and command; entering either state
      // keeps them.
      if (newState != State.SAVING && newState != State.FETCHING) {
        currentTask = null;
        currentCommand = null;
      }
      if (state != newState) {
        previousState = state;
        state = newState;
      }
    }
  }

  protected void ensureNotRunning() {
    synchronized (this) {
      if (state == State.SAVING || state == State.FETCHING) {
        throw new RuntimeException(
            "This query has an outstanding network connection. You have to wait until it's done.");
      }
    }
  }

  private void revertState() {
    setState(previousState);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
  
  /**
   * Returns true if the file is in the dirty state.
   */
  public boolean isDirty() {
    return state == State.DIRTY;
  }

  /**
   * Saves this file synchronously.
   * 
   * @throws com.parse.WebRequest.WebRequestException
   */
  public void save() throws WebRequest.WebRequestException {
    // No progress callback is given, so the counting entity gets null.
    saveInternal(true, null);
  }

}
