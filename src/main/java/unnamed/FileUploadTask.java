/*
 * Uploads a message's local file as a multipart post on an AsyncTask, plus its thumbnail for
 * photos and videos, then finishes the send with the result. doInBackground posts the files and
 * folds the replies into a map with keys r, message, file_url and thumbnail_url, which
 * onPostExecute reads. On success it stores the returned URLs, updates the local messages row and
 * calls ChatRequests.sendChatMessage with the same requestId. On failure it reports through the
 * registered StatusListener and removes the local message.
 */
package unnamed;

import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploadTask extends AsyncTask<Message, Integer, Map> {

    public Message message;
    public int requestId;
    public MilatroClient client;
    public DefaultHttpClient httpClient;
    public HttpPost httpPost;
    public long contentLength = 0L;

    public FileUploadTask(MilatroClient client, int requestId, Message message) {
        this.client = client;
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The varargs are not read; the file comes from the message given to the constructor.
     */
    public final Map doInBackground(Message... messages) {
        StatusListener listener = RequestRegistry.listeners.get(this.requestId);
        HashMap<String, Object> result = new HashMap();

        // The result starts as a failure with r = 100, so an exception, an empty body or an
        // unparsable reply all reach onPostExecute as that failure.
        result.put("r", 100);
        result.put("message", "Failed to upload file");

        String data = null;
        String thumbnailData = null;
        try {
            MultipartEntity multipartEntity;
            HttpEntity httpEntity;
            this.httpClient = new DefaultHttpClient();
            ServerConfig config = ServerConfig.getInstance();
            this.httpPost = new HttpPost(config.baseUrl + "/v1/file/upload?uploadType=multipart");

            this.httpPost.addHeader("X-MILATRO-AUTH", this.client.accessToken);
            // Progress is tracked only for the main file through this entity; the thumbnail upload
            // below uses a plain MultipartEntity.
            ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(new UploadProgressListener(this, listener));

            File myFile = new File(this.message.getFilePath());
            reqEntity.addPart("file", new FileBody(myFile));
            this.httpPost.setEntity(reqEntity);
            this.contentLength = reqEntity.getContentLength();

            HttpResponse response = this.httpClient.execute(this.httpPost);
            httpEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            data = EntityUtils.toString(httpEntity);

            // For a non-200 status the body must itself be JSON, and its message is replaced with
            // the status code: 500 gives Error occurred! Http Status Code: 500. A non-JSON body
            // throws here, which also skips the thumbnail upload.
            if (statusCode != HttpStatus.SC_OK) {
                JSONObject jsonObject = new JSONObject(data);
                jsonObject.put("message", "Error occurred! Http Status Code: " + statusCode);
                data = jsonObject.toString();
            }

            Message.Type type = this.message.getType();
            // Only VIDEO and PHOTO messages with a non-empty thumbnail path make a second request.
            if (type == Message.Type.VIDEO || type == Message.Type.PHOTO) {
                String thumbnail = this.message.getThumbnail();
                if (!StringUtils.isEmpty(thumbnail)) {
                    File thumbnailFile = new File(thumbnail);
                    // The same HttpPost is reused with a new entity, so the URL and the
                    // X-MILATRO-AUTH header carry over.
                    multipartEntity = new MultipartEntity();
                    multipartEntity.addPart("file", new FileBody(thumbnailFile));

                    this.httpPost.setEntity(multipartEntity);
                    HttpResponse thumbnailResponse = this.httpClient.execute(this.httpPost);
                    httpEntity = thumbnailResponse.getEntity();
                    statusCode = thumbnailResponse.getStatusLine().getStatusCode();
                    thumbnailData = EntityUtils.toString(httpEntity);

                    if (statusCode != HttpStatus.SC_OK) {
                        JSONObject jsonObject = new JSONObject(thumbnailData);
                        jsonObject.put("message", "Error occurred! Http Status Code: " + statusCode);
                        thumbnailData = jsonObject.toString();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The connection manager is shut down whether or not the requests succeeded.
            if (this.httpClient != null) {
                this.httpClient.getConnectionManager().shutdown();
            }
        }

        if (!StringUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // The reply's r replaces the default. On r == 0 the server filename becomes
                // file_url; otherwise the server's message replaces the default text.
                int res = jsonObject.getInt("r");
                if (res == 0) {
                    result.put("file_url", jsonObject.getString("filename"));
                } else {
                    result.put("message", jsonObject.getString("message"));
                }
                result.put("r", res);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A thumbnail reply can only add thumbnail_url; its failure never changes r, so the
        // message still sends without a thumbnail URL.
        if (!StringUtils.isEmpty(thumbnailData)) {
            try {
                JSONObject jsonObject = new JSONObject(thumbnailData);
                int res = jsonObject.getInt("r");
                if (res == 0) {
                    result.put("thumbnail_url", jsonObject.getString("filename"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public final void onProgressUpdate(Integer... values) {
    }

    public final void onPostExecute(Map result) {
        // r is always present because doInBackground seeds it, so this unboxing never sees null.
        int r = (Integer) result.get("r");
        String msg = (String) result.get("message");
        if (r == 0) {
            this.message.setFileUrl((String) result.get("file_url"));
            if (result.containsKey("thumbnail_url")) {
                this.message.setThumbnailUrl((String) result.get("thumbnail_url"));
            }

            ChatDatabase db = ChatDatabase.getInstance(this.client.context);
            // The row is matched by local id, with the message's getClientId used as user_id, and
            // it takes the local paths and the new URL.
            db.db.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE local_id = ? AND user_id = ?",
                    new String[]{this.message.getFilePath(), this.message.getThumbnail(), this.message.getFileUrl(), this.message.getLocalId(), this.message.getClientId()});
            // The upload's requestId is passed on into the chat-message payload.
            ChatRequests.sendChatMessage(this.client, this.requestId, this.message);
        } else {
            StatusListener listener = RequestRegistry.listeners.get(this.requestId);
            if (listener != null) {
                CallbackErrorHelper.notifyError(r, msg, listener);
            }

            // The failed message is removed locally and a DELETE change is sent so listeners drop
            // it.
            ChatDatabase.getInstance(this.client.context).deleteLocalMessages(this.message.getConversationId(), this.client.getUserId(), new String[]{this.message.getLocalId()});
            if (this.client.changeEventListener != null) {
                this.client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, message));
            }
        }
    }
}
