/*
 * Shows chat messages in a list, placing patient messages on the right and other messages on the
 * left, each with its time. For a message with a file, a Volley request fetches the file's
 * metadata, then either loads a JPEG thumbnail or shows a PDF icon, and stores the content type in
 * the ImageView's tag. Tapping the image reads that tag back and downloads the full attachment
 * into a cache folder on an AsyncTask. When the download finishes, a PDF opens in an external
 * viewer and a JPEG opens in an ImageDailog. Volley requests are tagged with the row's ImageView,
 * so a recycled row can cancel requests left over from its earlier message.
 */
package com.fentadex.nutrifi.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.fentadex.nutrifi.fragments.ImageDailog;
import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.util.AppVolley;
import com.fentadex.nutrifi.util.Log;
import com.fentadex.nutrifi.vo.PatientChat;
import com.fentadex.nutrifi.vo.PatientFileCollection;
import com.fentadex.vipulverma.R;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class ChatAdapter extends BaseAdapter {

    private static final String TAG = ChatAdapter.class.getSimpleName();
    /**
     * May be null; getCount then reports 0 and getItem returns null, so getView is never reached
     * for a null list.
     */
    private final List<PatientChat> patientChatList;
    private AppCompatActivity context;

    public ChatAdapter(AppCompatActivity context, List<PatientChat> patientChatList) {
        this.context = context;
        this.patientChatList = patientChatList;
    }

    @Override
    public int getCount() {
        if (patientChatList != null) return patientChatList.size();
        else return 0;
    }

    @Override
    public PatientChat getItem(int position) {
        if (patientChatList != null) return patientChatList.get(position);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and are not tied to a message.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final PatientChat patientChat = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Inflated with a null parent, so the layout's root layout parameters are not applied.
            convertView = inflater.inflate(R.layout.list_item_chat_message, null);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        setAlignment(holder, patientChat.isPatient());
        holder.txtMessage.setText(patientChat.getMessage());
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        holder.txtInfo.setText(sdf.format(patientChat.getDateCreated()));
        // The cancel, the cleared drawable and the cleared tag must come before any new request;
        // otherwise a reply meant for this row's earlier message could still paint into it or
        // leave a stale content type behind.
        AppVolley.getRequestQueue().cancelAll(holder.image);
        holder.image.setImageDrawable(null);
        holder.image.setTag(null);
        // A file id of 0 means the message has no attachment; the metadata request carries
        // holder.image as its Volley tag, so the cancelAll above covers it on the next bind.
        if (patientChat.getFileId() != 0) {
            AppVolley.getRequestQueue().add(showFile(patientChat.getPatientFileCollectionId(), holder.image).setTag(holder.image));
        } else {
            holder.image.setVisibility(View.GONE);
        }
        final ViewHolder finalHolder = holder;
        // The tag is read at click time, not at bind time: it holds the content type set by
        // showFile, or, before metadata arrives, String.valueOf turns the null tag into the text
        // "null", which createImageRequest handles as a non-PDF.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createImageRequest(patientChat.getFileId(),
                        String.valueOf(AppUtil.getCurrentSelectedPatientId(context)),
                        String.valueOf(finalHolder.image.getTag()));
            }
        });
        return convertView;
    }

    /**
     * Patient messages get the chat_1 background and right gravity, all others chat_2 and left
     * gravity; the casts require content and txtInfo to sit inside a LinearLayout.
     */
    private void setAlignment(ViewHolder holder, boolean isPatient) {
        if (isPatient) {
            holder.content.setBackgroundResource(R.drawable.chat_1);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.content.getLayoutParams();
            lp.gravity = Gravity.RIGHT;
            holder.content.setLayoutParams(lp);
            lp = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            lp.gravity = Gravity.RIGHT;
            holder.txtInfo.setLayoutParams(lp);
        } else {
            holder.content.setBackgroundResource(R.drawable.chat_2);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.content.getLayoutParams();
            lp.gravity = Gravity.LEFT;
            holder.content.setLayoutParams(lp);
            lp = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            lp.gravity = Gravity.LEFT;
            holder.txtInfo.setLayoutParams(lp);
        }
    }

    /**
     * Looks up the row's views once per inflated row; the holder is then kept in the row's tag.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = v.findViewById(R.id.txtMessage);
        holder.content = v.findViewById(R.id.content);
        holder.contentWithBG = v.findViewById(R.id.contentWithBackground);
        holder.txtInfo = v.findViewById(R.id.txtInfo);
        holder.image = v.findViewById(R.id.image);
        return holder;
    }

    /**
     * Builds, but does not queue, a GET for the file's metadata for the currently selected
     * patient; the caller adds it to the queue under its own tag.
     */
    private StringRequest showFile(long fileId, final ImageView image) {
        String url = "https://www.health-portal.example/patientFileCollection/get?id=" + fileId + "&patientId="
                + AppUtil.getCurrentSelectedPatientId(context);
        Log.e("url", url);
        return new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "showfile response : " + response);
                if (response != null) {
                    // Gson maps the JSON body onto PatientFileCollection; getFile must return an
                    // object for the content type check below.
                    PatientFileCollection fileCollection = new Gson().fromJson(response, PatientFileCollection.class);
                    // Only JPEG and PDF are handled; any other type leaves the image with no
                    // drawable and no tag.
                    if (fileCollection.getFile().getContentType() != null) {
                        if (fileCollection.getFile().getContentType().equals("image/jpeg")) {
                            image.setVisibility(View.VISIBLE);
                            // Recorded so the click listener can tell createImageRequest which
                            // kind of download to start.
                            image.setTag("image/jpeg");
                            // Passing 0 for width and height tells Volley to decode the thumbnail
                            // at full size.
                            ImageRequest imageRequest = new ImageRequest("https://www.health-portal.example/" +
                                    "patientWebservices/getImageThumbnail?id=" + fileCollection.getFileId() + "&patientId=" +
                                    AppUtil.getCurrentSelectedPatientId(context),
                                    new Response.Listener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap bitmap) {
                                            Log.e("bitmap", bitmap.toString());
                                            image.setVisibility(View.VISIBLE);
                                            image.setImageBitmap(bitmap);
                                        }
                                    }, 0, 0, null,
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On a thumbnail error the image stays visible and
                                            // keeps its JPEG tag, so a tap can still fetch the
                                            // full attachment.
                                            image.setVisibility(View.VISIBLE);
                                        }
                                    });
                            // Tagged with the same ImageView, so recycling the row cancels this
                            // nested request too.
                            AppVolley.getRequestQueue().add(imageRequest.setTag(image));
                        } else if (fileCollection.getFile().getContentType().equals("application/pdf")) {
                            image.setVisibility(View.VISIBLE);
                            image.setTag("application/pdf");
                            image.setImageResource(R.drawable.pdf_icon);
                        }
                    }
                } else
                    AppUtil.showToast(context, context.getString(R.string.networkError));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Json response : " + error.getMessage());
                AppUtil.showToast(context, context.getString(R.string.networkError));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds the app's own headers on top of Volley's defaults for the metadata request.
                return AppUtil.addHeadersForApp(context, super.getHeaders());
            }

        };
    }

    /**
     * Picks a download path from the env string resource: in QANU, or for any PDF, the file is
     * downloaded at once; in PROD a non-PDF is first requested as an image through Volley and only
     * then downloaded into the cache. Any other env value with a non-PDF starts nothing.
     */
    private void createImageRequest(long fileId, String patientId, final String contentType) {
        final String url = "https://www.health-portal.example/webservices/getPatientAttachment?id=" + fileId + "&patientId="
                + patientId;
        android.util.Log.e("fileid--->", "" + fileId);
        android.util.Log.e("content_type--->", "" + contentType);
        android.util.Log.e("patientId--->", "" + patientId);
        android.util.Log.d("URL", "URL>>>" + url);
        // A pdf can't be decoded as an image, so it is downloaded directly.
        if (context.getString(R.string.env).equals("QANU") || contentType.equals("application/pdf")) {
            if (contentType.equals("application/pdf")) {
                Log.e("content_type1", contentType);
                // Cache names combine the file id and the type, e.g. id 42 becomes Large_42.pdf,
                // so tapping the same attachment again reuses one file name.
                new DownloadFilePdfJpg(contentType).execute(url, "Large_" + fileId + ".pdf");
            } else {
                Log.e("content_type2", contentType);
                new DownloadFilePdfJpg(contentType).execute(url, "Large_" + fileId + ".jpg");
            }
        } else if (context.getString(R.string.env).equals("PROD")) {
            // Only a non-PDF reaches this branch, because every PDF is caught by the first
            // condition above.
            ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    Log.e("bitmap", bitmap.toString());
                    if (contentType.equals("application/pdf")) {
                        Log.e("content_type1", contentType);
                        new DownloadFilePdfJpg(contentType).execute(url, "Large_" + fileId + ".pdf");
                    } else {
                        Log.e("content_type2", contentType);
                        // After a successful image fetch, the same URL is downloaded again so the
                        // full file lands in the cache for ImageDailog.
                        new DownloadFilePdfJpg(contentType).execute(url, "Large_" + fileId + ".jpg");
                    }
                }
            }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // With no HTTP response at all, such as after a timeout or with no
                            // connection, the error is dropped without a message.
                            if (error.networkResponse == null) {
                                return;
                            }
                            int status = error.networkResponse.statusCode;
                            Log.d(TAG, "status: " + status);
                            // the attachment may be served from a redirected location
                            if (HttpURLConnection.HTTP_MOVED_PERM == status || status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER) {
                                String location = error.networkResponse.headers.get("Location");
                                Log.d(TAG, "Location: " + location);
                                // A redirect is followed only when its Location header is an https
                                // URL with a host.
                                if (!isHttpsUrl(location)) {
                                    return;
                                }
                                if (contentType.equals("application/pdf")) {
                                    new DownloadFilePdfJpg(contentType).execute(location, "Large_" + fileId + ".pdf");
                                } else {
                                    new DownloadFilePdfJpg(contentType).execute(location, "Large_" + fileId + ".jpg");
                                }
                            }
                        }
                    });
            AppVolley.getRequestQueue().add(imageRequest);
        }
    }

    /**
     * Returns false for null; otherwise the scheme must equal https in any letter case and a host
     * must be present, so an HTTPS scheme in capitals passes while an http URL or a relative path
     * such as /files/1 fails.
     */
    private static boolean isHttpsUrl(String location) {
        if (location == null) {
            return false;
        }
        Uri uri = Uri.parse(location);
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    }

    /**
     * Downloads the URL given as the first argument into a cache file named by the second, in the
     * background. It then shows the result on the UI thread; downloaded becomes true only after
     * the whole body has been copied.
     */
    private class DownloadFilePdfJpg extends AsyncTask<String, Void, Void> {

        String fileName;
        File folder;
        String contentType;
        boolean downloaded;

        public DownloadFilePdfJpg(String contentType) {
            this.contentType = contentType;
            // The subfolder sits in the app's cache directory, which FileProvider must expose for
            // the PDF intent below.
            folder = new File(context.getCacheDir(), "FentadexWL");
        }

        @Override
        protected Void doInBackground(String... strings) {
            String fileUrl = strings[0];
            Log.e("fileUrl view", fileUrl);
            fileName = strings[1];
            Log.e("fileName view", fileName);

            // mkdir creates only this last folder level, which works because the cache directory
            // itself already exists.
            if (!folder.exists())
                folder.mkdir();

            File pdfFile = new File(folder, fileName);
            if (!pdfFile.exists()) {
                try {
                    pdfFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                URL url = new URL(fileUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                // FileOutputStream overwrites any earlier copy, so every tap downloads the
                // attachment again.
                FileOutputStream fileOutput = new FileOutputStream(pdfFile);
                InputStream inputStream = connection.getInputStream();
                // Copies in 1 MiB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024 * 1024];
                int bufferLength = 0;
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.close();
                inputStream.close();
                connection.disconnect();
                downloaded = true;
                Log.e("done", "done " + fileUrl);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Rebuilds the same File from folder and fileName, which doInBackground set.
            File pdfFile = new File(folder, fileName);
            Log.e("pdfFile", pdfFile.getAbsolutePath());
            if (!downloaded) {
                AppUtil.showToast(context, context.getString(R.string.networkError));
                return;
            }
            if (contentType.equals("application/pdf")) {
                try {
                    // The authority is the package name plus ".fileprovider"; the read grant lets
                    // the external viewer open this private cache file.
                    Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", pdfFile);
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(path, contentType);
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(pdfIntent);
                } catch (ActivityNotFoundException e) {
                    // Raised when no installed app can handle the PDF content type.
                    Toast.makeText(context, "No PDF available", Toast.LENGTH_SHORT).show();
                }
            } else {
                // No dialog is shown if the activity is already finishing.
                if (!context.isFinishing()) {
                    ImageDailog dailog = new ImageDailog(context, pdfFile.getAbsolutePath());
                    dailog.showImageDialog();
                }
            }
        }
    }

    /**
     * Static, so holders keep no reference to the adapter; one holder lives in each row's tag.
     */
    private static class ViewHolder {
        public TextView txtInfo;
        public TextView txtMessage;
        public LinearLayout content;
        public LinearLayout contentWithBG;
        public ImageView image;
    }
}
