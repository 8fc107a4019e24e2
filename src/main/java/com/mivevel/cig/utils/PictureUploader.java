/*
 * On a worker thread it builds a JSON body holding the role, name, offer id, mediator code and one
 * entry per photo. It posts the body with the shared OkHttp client and passes the HTTP status to
 * the listener on the main thread. Each photo entry carries its file name, its bytes as a base64
 * data URI and a type label drawn from the saved card types.
 */
package com.mivevel.cig.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64OutputStream;

import com.mivevel.cig.Globals;
import com.mivevel.cig.R;
import com.mivevel.framework.utils.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts all photos as base64 JSON in a single request, to the address in the preference
 * "upload_url". status stays 0 if the call throws, which the listener takes for a failure.
 */
public class PictureUploader extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String userType;
    private String name;
    private String offerId;
    private String mediatorCode;
    private File[] photoFiles;
    private PictureUploaderListener pictureUploaderListener;
    /**
     * Holds the response code as returned, so non-2xx codes reach the listener unchanged.
     */
    private int status;

    public PictureUploader(Context context, String userType, String name, String offerId, String mediatorCode,
                           File[] photoFiles, PictureUploaderListener pictureUploaderListener) {
        this.context = context;
        this.userType = userType;
        this.name = name;
        this.offerId = offerId;
        this.mediatorCode = mediatorCode;
        this.photoFiles = photoFiles;
        this.pictureUploaderListener = pictureUploaderListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The body is built here, off the main thread, because it reads and encodes every photo
        // file.
        Request request = getRequest(userType, name, offerId, photoFiles);
        OkHttpClient client = HttpClient.getInstance();

        try {
            Response response = client.newCall(request).execute();
            status = response.code();
            // Only the status is needed, so the body is left unread and closing the response
            // releases the connection.
            response.close();

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        pictureUploaderListener.onUpload(status);
    }

    private Request getRequest(String userType, String name, String offerId, File[] photoFiles) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("role", userType);
            jsonObject.put("name", name);
            jsonObject.put("offerId", offerId);
            jsonObject.put("mediatorCode", mediatorCode);

            ArrayList<String> imageCardValues = new ArrayList<>();
            // Labels come from the first saved card type. When it is 4 and a second type is set
            // (not -1), an "other" label is added, followed by the second type's labels.
            int cardType = Preferences.getInstance(context).getInt("saved_card_type");
            int cardType2 = Preferences.getInstance(context).getInt("saved_card_type2");
            Globals.getPhotoTypeTexts(cardType, context, imageCardValues);
            if (cardType == 4 && cardType2 != -1) {
                imageCardValues.add(context.getString(R.string.photo_other));
                Globals.getPhotoTypeTexts(cardType2, context, imageCardValues);
            }

            JSONArray imagesArray = new JSONArray();
            for (int i = 0; i < photoFiles.length; i++) {
                File photo = photoFiles[i];

                String fromFile = getStringFile(photo);
                JSONObject attachment = new JSONObject();
                attachment.put("name", photo.getName());
                attachment.put("content", "data:image/jpeg;base64," + fromFile);
                // Photo i takes label i, so the label list must hold at least as many entries as
                // photoFiles.
                attachment.put("type", imageCardValues.get(i));
                imagesArray.put(attachment);

            }
            jsonObject.put("images", imagesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());

        return new okhttp3.Request.Builder()
                .url(Preferences.getInstance(context).getString("upload_url", "https://api.example/prod/cig-email"))
                .post(body)
                .addHeader("Accept", "application/json")
                .build();
    }

    private String getStringFile(File f) {
        InputStream inputStream = null;
        String encodedFile = "";
        try {
            inputStream = new FileInputStream(f.getAbsolutePath());

            byte[] buffer = new byte[10240];//specify the size to allow
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Base64 DEFAULT wraps its output with line breaks. Every 3 input bytes become 4
            // characters, so a 30,000-byte photo gives 40,000 characters plus those breaks.
            Base64OutputStream output64 = new Base64OutputStream(output, android.util.Base64.DEFAULT);
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output64.write(buffer, 0, bytesRead);
            }
            // Closing the encoder flushes its last group and padding, so output is read only after
            // this.
            output64.close();

            encodedFile = output.toString();
        } catch (Throwable t) {
            // On any read error the empty string is returned, so the entry's content is just the
            // data URI prefix.
            t.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return encodedFile;
    }

    public interface PictureUploaderListener {
        void onUpload(int status);
    }

}
